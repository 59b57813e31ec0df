/*
 * Base player that moves player events onto a dedicated looper thread and turns them into listener
 * notifications, error handling and tracing. startLooperThread must run before the send helpers
 * can deliver anything, because they log and drop messages until that thread sets eventHandler. A
 * 100 ms scheduled tick drives progress updates, subtitle hiding, debug checks and periodic trace
 * events. A delayed BUFCHK_MSG works as a buffering watchdog and becomes an error if it fires.
 * Once playbackState records an error, handleMessage ignores every later message except the exit
 * message, which stopPlayer posts last to quit the loop.
 */
package com.huawei.playerinterface;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.huawei.PEPlayerInterface.PEBWSwitchInfo;
import com.huawei.PEPlayerInterface.PECdnInfo;
import com.huawei.PEPlayerInterface.PEHttpDownInfo;
import com.huawei.PEPlayerInterface.PESegDownInfo;
import com.huawei.PEPlayerInterface.PESubtitle;
import com.huawei.player.dmpbase.CallerLogger;
import com.huawei.player.dmpbase.DmpBase;
import com.huawei.player.dmpbase.PlaceholderHolder;
import com.huawei.playerinterface.config.InfoKey;
import com.huawei.playerinterface.config.PlaybackState;
import com.huawei.playerinterface.router.MediaRouterMonitor;
import com.huawei.playerinterface.router.RouterCallback;
import com.huawei.so.OttProxyListener;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class PlayerLogic extends PlayerBase implements OttProxyListener {

    static final String TAG = "HAPlayer_PlayerLogic";

    /**
     * Delay in milliseconds before an armed BUFCHK_MSG fires.
     */
    private static final int BUFFER_TICK_INTERVAL = 60000; // ms

    /**
     * Stored by setLastError when a 110 error is handled, and later carried in the error trace
     * event.
     */
    private static final long BUFFER_LOW_ERROR = 20005000L;

    /**
     * A single pending BUFCHK_MSG acts as the buffering watchdog; if it fires after
     * BUFFER_TICK_INTERVAL, handleMessage turns it into error 100/200.
     */
    private static final int BUFCHK_MSG = 16; // buffer check message for error process

    private Surface surface;

    protected Rect videoRect = null;

    protected StreamType streamType = StreamType.HLS;

    protected PlayUrl source = null;

    protected String instanceId = null;

    protected PlaybackState playbackState = new PlaybackState();

    protected PlaylistState playlistState = null;

    /**
     * Shared by all instances and used only to number the looper threads' names.
     */
    private static int instanceCounter = 0;

    private int bandwidthIndex = 0;

    private RouterCallback routerCallback = null;

    private MediaRouterMonitor mediaRouter = null;

    private static int nextThreadId()
    {
        return instanceCounter++;
    }

    protected boolean buffering = false;
    protected boolean outputEnabled = false;
    protected boolean running = false;

    /**
     * Monitor for buffering, so that reads and writes made on different threads see each other's
     * values.
     */
    private PlaceholderHolder lock = new PlaceholderHolder();

    /**
     * Cleared by stopPlayer so that later ticks skip the debug check.
     */
    private boolean tickEnabled = true;
    /**
     * Starts at 100 so the first tick runs the debug check at once, and then every 100 ticks after
     * that.
     */
    private int tickCounter = 100;

    /**
     * Set on the looper thread by LooperThread. It stays null until that thread has run, so sends
     * made before then are dropped.
     */
    Handler eventHandler = null;
    /**
     * Negative codes keep these internal messages apart from the non-negative player event codes
     * in handleMessage.
     */
    final static int PLAYER_MSG_EXIT = -100;
    final static int HW_TRANS_DATA = -101;
    final static int HW_SET_DATA = -102;

    /**
     * Null means the tick is stopped, which lets startTimeTick and stopTimeTick be called more
     * than once.
     */
    private ScheduledExecutorService tickExecutor = null;
    /**
     * While this is set, each tick calls onSeekPendingTick.
     */
    private boolean seekPending = false;
    /**
     * Counts ticks up to 10 to trigger the periodic trace events.
     */
    private int tickCount = 0;
    
    protected int currentIndex = 0;
    protected PECdnInfo cdnInfo = null;
    private Context context = null;

    private long lastError = 0L;
    protected boolean errorHandled = false;
    protected TraceReporter traceReporter = null;
    
    public PlayerLogic()
    {
        super();

        // The looper handler, checkUrl and the tick all check this flag until stopPlayer clears
        // it.
        running = true;
        instanceId = UUID.randomUUID().toString();
        traceReporter = new TraceReporter(this, playbackState, instanceId);
    }


    /**
     * Called on each tick while tickEnabled is set. The counter reaches 100 once every 100 ticks,
     * so at 100 ms per tick the check runs about every 10 s. If DmpBase reports debugging and
     * debug errors are enabled, it posts error 100 with arg1 111.
     */
    private void checkDmpDebug() {
        tickCounter++;
        if (tickCounter >= 100) {
            tickCounter = 0;
            if (DmpBase.isUnderDebug() && playbackState.isDebugErrorEnabled()) {
                CallerLogger.info(TAG, "InstanceId:" + playerInstanceId + " DmpBase.isUnderDebug():" + DmpBase.isUnderDebug());
                sendEventMessage(100, 111, 0, null); //Message to report error
            }
        }
    }
    
    /**
     * Runs on the looper thread. Returning false lets the Handler go on to its own handleMessage,
     * which does nothing for the plain Handler built in LooperThread.
     */
    boolean handleMessage(Message message) {
        // The exit check comes before the error guard so that a player that has already failed can
        // still quit its looper.
        if (message.what == PLAYER_MSG_EXIT) {
            Looper.myLooper().quit();
            return true;
        }

        // After the first recorded error, every other message is dropped. Events posted during
        // teardown therefore cause no further notifications and no second error report.
        if (this.playbackState != null) {
            if (this.playbackState.getErrorCount() > 0) {
                CallerLogger.info(TAG, "handleMessage but errcnt > 0 so needn't send msg.what:"
                        + message.what + " arg1:" + message.arg1 + "arg2: " + message.arg2);
                return false;
            }
        }

        // stopPlayer clears running before it posts the exit message, so messages still in the
        // queue are discarded.
        if (!running) {
            return false;
        }

        switch (message.what) {
            case 0:
                CallerLogger.debug(TAG, "InstanceId:" + playerInstanceId + " handleMessage HAInternalMessage.HA_MESSAGE_PREPARING");
                notifyPreparing(this);
                break;
            case 1:
                // The prepared flag makes the prepared notification happen at most once per
                // playbackState.
                if (this.playbackState != null && !this.playbackState.isPrepared()) {
                    CallerLogger.debug(TAG, "InstanceId:" + playerInstanceId + " handleMessage HAInternalMessage.HA_MESSAGE_PREPARED");
                    notifyPrepared(this);
                    this.playbackState.setPrepared(true);
                } else {
                    CallerLogger.debug(TAG, "handleMessage HAInternalMessage.HA_MESSAGE_PREPARED but internal state, needn't send msg");
                }
                break;
            case 2:
                notifyCompletion(this);
                CallerLogger.debug(TAG, "InstanceId:" + playerInstanceId + " handleMessage HAInternalMessage.HA_MESSAGE_PLAYBACK_COMPLETE");
                break;
            case 3:
                CallerLogger.info(TAG, "InstanceId:" + playerInstanceId + " handleMessage HAInternalMessage.HA_MESSAGE_BUFFERING_UPDATE, buffering:" + message.arg1);
                handleBuffering(message.arg1);
                break;
            case 4:
                notifySeekComplete(this);
                CallerLogger.debug(TAG, "InstanceId:" + playerInstanceId + " handleMessage seek complete");
                break;
            case 5:
                CallerLogger.debug(TAG, "InstanceId:" + playerInstanceId + " videoSizeChange width = " + message.arg1 + ", height = " + message.arg2);
                notifyVideoSizeChanged(this, message.arg1, message.arg2);
                break;
            case 6:
                // Only positive positions are stored; a 0 or negative value from getPosition
                // leaves the last play time in place.
                if (this.running) {
                    long curtPlaytime = getPosition();
                    if (curtPlaytime > 0L) {
                        this.playbackState.setPlayTime(curtPlaytime);
                    }
                }
                break;
            case 9:
                CallerLogger.debug(TAG, "InstanceId:" + playerInstanceId + " handleMessage HAInternalMessage.HA_MESSAGE_SEGMENT_DOWN_INFO before");
                notifySegmentDownInfo(this, 809, message.arg2, (PESegDownInfo) message.obj);
                CallerLogger.debug(TAG, "InstanceId:" + playerInstanceId + " handleMessage HAInternalMessage.HA_MESSAGE_SEGMENT_DOWN_INFO end");
                break;
            case 8:
                CallerLogger.debug(TAG, "InstanceId:" + playerInstanceId + " handleMessage HAInternalMessage.HA_MESSAGE_BWSWITCH_INFO before");
                notifyBandwidthSwitchInfo(this, 810, message.arg2, (PEBWSwitchInfo) message.obj);
                CallerLogger.debug(TAG, "InstanceId:" + playerInstanceId + " handleMessage HAInternalMessage.HA_MESSAGE_BWSWITCH_INFO end");
                break;
            case 7:
                CallerLogger.debug(TAG, "InstanceId:" + playerInstanceId + " handleMessage HAInternalMessage.HA_MESSAGE_PLAYBACK_COMPLETE before");
                notifyHttpDownInfo(this, 808, message.arg2, (PEHttpDownInfo) message.obj);
                CallerLogger.debug(TAG, "InstanceId:" + playerInstanceId + " handleMessage HAInternalMessage.HA_MESSAGE_PLAYBACK_COMPLETE end");
                break;
            // arg1 carries an InfoKey value and obj carries the property value, which is applied
            // here on the looper thread.
            case HW_SET_DATA:
                setProperty(InfoKey.fromValue(message.arg1), message.obj);
                break;
            case 14:
                notifySubtitle(this, (PESubtitle) message.obj);
                break;
            case 200:
                CallerLogger.debug(TAG, "handleMessage HAInternalMessage.HA_MESSAGE_INFO, InfoType = "
                        + message.arg1 + ", InfoCode = " + message.arg2);
                notifyInfo(this, message.arg1, message.arg2, message.obj);
                break;
            case 15:
                notifyPrevious(this);
                break;
            // The watchdog fired without being cancelled by a buffering update of 100 or more or
            // by a 1102 info message. It becomes error 100 with arg1 200 and passes on arg2, which
            // startBufferCheck sets to 0.
            case BUFCHK_MSG:
                sendEventMessage(100, 200, message.arg2, null);
                break;
            case 300:
                if (null != this.traceReporter) {
                    this.traceReporter.traceEvent(TraceEvent.TRACE_EVENT_NETWORK_CHANGE, new Object[]{Integer.valueOf(message.arg1)});
                }
                break;
            case 100:
                handlePlaybackError(message);
                break;
            case 13:
                setErrorState(message.arg1);
                break;
            // Stops the player on the looper thread.
            case HW_TRANS_DATA:
                onStopPlayer();
                break;
            case 17:
                // obj must be a PowerPlayer; its bandwidth info is sent as info type 11.
                notifyInfo(this, 11, message.arg2, ((PowerPlayer)(message.obj)).getBandwidthInfo());
                break;

            default:
                break;
        }

        return false;
    }


    /**
     * Handles only the first error. The cause starts as "Media Start Error", becomes "Media
     * Interruption" if buffering was active when the error arrived, and is replaced by "DRM Error"
     * for 107.
     */
    private void handlePlaybackError(Message message) {
        String streamCause = "Media Start Error";
        
        // An error that arrives after one is already recorded is not reported again.
        if (playbackState.getErrorCount() != 0) {
            errorHandled = false;
            return;
        }


        if (isBuffering()) {
            streamCause = "Media Interruption";
        }

        // For example, arg1 200 calls onStreamInterrupt and records the error. arg1 110 stores
        // BUFFER_LOW_ERROR and falls into default. arg1 111 leaves the error count at 0, so later
        // messages are still handled.
        switch (message.arg1) {
        case 107:
            this.playbackState.setErrorCount(1);
            streamCause = "DRM Error";
            break;
        case 111:
        	break;
        case 128:
            // Before prepare there is no playlist state, and so no TSTV pause.
            if (playlistState == null || !playlistState.isTstvPaused()) {
                this.playbackState.setErrorCount(1);
            }
            break;
        case 200:
        	onStreamInterrupt();
            this.playbackState.setErrorCount(1);
            break;
        case 110:
        	setLastError(BUFFER_LOW_ERROR);
        	// falls through
        default:
            CallerLogger.debug(TAG, "InstanceId:" + playerInstanceId + " onError:" + message.arg1);
            this.playbackState.setErrorCount(1);
            break;
        }

        // Codes 0 and 128 keep the player running. Any other code releases and stops it after the
        // error count is set, so events posted during teardown are dropped.
        if (message.arg1 != 0 &&message.arg1 != 128) {
            CallerLogger.debug(TAG, "stopPEPlayer InstanceId:" + playerInstanceId + " onError:" + message.arg1);
            onRelease();
            onStop();
        }
        // Traces lastError together with arg2 before the error is logged and passed to listeners.
        traceReporter.traceEvent(TraceEvent.TRACE_EVENT_ON_EERROR, new Object[]{Integer.valueOf(Integer.parseInt(getLastError() + "")), Integer.valueOf(message.arg2)});

        describeError(message.arg1, message.arg2, this.playbackState.getErrorCount(), streamCause);


        // Listeners are told only after prepare has created playlistState and while no TSTV pause
        // is active, and never for 128; every other case only logs the cancel message.
        if ((message.arg1 != 128) && (this.playlistState != null) && (!this.playlistState.isTstvPaused())) {
            notifyError(this, message.arg1, message.arg2, streamCause);
        } else {
            CallerLogger.info(TAG, "InstanceId:" + playerInstanceId + " onError: INVALID_STREAM_PLAYLIST_NOT_UPDATE is canceld by TSTV pause");
        }
        errorHandled = false;
    }

    /**
     * Scans ErrorType in order for the first entry whose code equals errorType and logs the full
     * line with reportNum and streamCause. It returns that entry's description, or "unsupported
     * error" when no code matches; for example, an unmatched type returns "unsupported error" and
     * logs it as the cause.
     */
    public static String describeError(int errorType, int errorCode, int reportNum, Object streamCause) {
    	String errorCause = "unsupported error";
        String message = "Error type is:" + errorType + ", error code is:" + errorCode + " ,report number is:" + reportNum + " ,The cause of the error is :";
        
        for (ErrorType type : ErrorType.values()) {
            if (type.getCode() == errorType) {
            	errorCause = type.getDescription();
                break;
            }
        }
        if (errorCause.equals("")) {
            CallerLogger.error(TAG, "Unknown error");
        } else {
            CallerLogger.error(TAG, message + errorCause + ",error type is :" + streamCause);
        }

        return errorCause;
    }


    /**
     * Returns per-stream fields to their defaults and stops the router and tick executor. running,
     * instanceId and playbackState are left as they are.
     */
    protected void resetState() {
        surface = null;
        videoRect = null;
        streamType = StreamType.HLS;
        currentIndex = 0;
        // The monitor is stopped before its reference is dropped, so it does not keep running
        // unseen.
        stopMediaRouter();
        mediaRouter = null;
        routerCallback = null;

        buffering = false;
        // Set back to 100 so that the first tick after a restart runs the debug check at once.
        tickCounter = 100;
        seekPending = false;
        tickCount = 0;
        cdnInfo = null;
        // Shuts down the executor, so the next startTimeTick creates a new one.
        stopTimeTick();
        lastError = 0L;
    }

    protected abstract void updateProgress();

    public boolean isRunning() {
        return running;
    }

    public Surface getSurface() {
        return surface;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    protected abstract long getPosition();

    protected abstract long getDuration();

    public boolean isOutputEnabled() {
        return outputEnabled;
    }

    public void setOutputEnabled(boolean enabled) {
        this.outputEnabled = enabled;
    }

    protected boolean isBuffering() {
        synchronized(lock) {
            return buffering;
        }
    }

    protected void setBuffering(boolean b) {
        synchronized(lock) {
            buffering = b;
        }
    }

    /**
     * A URL containing '|' holds two alternatives. The part after the first '|' is used only for
     * DASH with more == 2 and buddypass set; otherwise the part before it is used. For example,
     * "a|b" gives "b" for DASH, 2 and true, and "a" for HLS. A URL without '|' is returned
     * unchanged; t_url must be non-null.
     */
    protected String dealUrl(String t_url, int more, boolean buddypass) {
    	String dest_url;
    	
        if (t_url.indexOf('|') != -1) {
        	if (StreamType.DASH == streamType
        			&& 2 == more
        			&& buddypass) {
        		dest_url = t_url.substring(t_url.indexOf('|') + 1);
        	} else {
        		dest_url = t_url.substring(0, t_url.indexOf('|'));
        	}
        	CallerLogger.info(TAG, "InstanceId:" + playerInstanceId + " deal url_src:" + t_url + " dest_url:" + dest_url);
        } else {
        	dest_url = t_url;
        }
        return dest_url;
    }

    /**
     * The result depends only on running; the arguments are not examined.
     */
    protected boolean checkUrl(String t_url, String type) {
        if (!running)
        {
            return false;
        }
        return true;
    }

    public int setProperties(InfoKey key, Object opt) {
        CallerLogger.debug(TAG, "InstanceId:" + playerInstanceId + " super setProperties() : key = " + key + ",value :" + opt);
        return 0;
    }

    /**
     * Delegates to the RouterCallback made by initMediaRouter and returns false before that call.
     */
    public boolean hasOutputDisplay() {
        if (routerCallback != null) {
            return routerCallback.hasOutputDisplay();
        }
        CallerLogger.info(TAG, "outputCtrl no routerCallback, nomal play,hasOutputDisplay");
        return false;
    }

    /**
     * Creates and starts the monitor once. It posts to eventHandler, so the looper thread should
     * already be running. Later calls do nothing until resetState clears the reference.
     */
    public void startMediaRouter() {
        if (this.mediaRouter == null) {
            this.mediaRouter = new MediaRouterMonitor(getContext(), eventHandler);
            this.mediaRouter.start();
        }
    }

    protected void stopMediaRouter() {
        if (this.mediaRouter != null) {
            this.mediaRouter.stop();
        }
    }

    /**
     * The first RouterCallback is kept; later calls only log.
     */
    protected void initMediaRouter(Context context, Handler mainHandler) {
        if (routerCallback == null) {
            routerCallback = new RouterCallback(context, mainHandler);
        } else {
            CallerLogger.info(TAG, "InstanceId:" + playerInstanceId + " the  MediaRouterCallback dont is null");
        }
    }

    /**
     * Each call starts a new looper thread named with the next counter value, for example
     * "PlayerLogic :0" and then "PlayerLogic :1". eventHandler is set later, when that thread
     * runs.
     */
    protected void startLooperThread() {
        new Thread(new LooperThread(this), "PlayerLogic :" + nextThreadId()).start();
    }

    /**
     * Arms the watchdog with buffering 0, so playback that reaches no buffering update of 100 or
     * more and no 1102 info within BUFFER_TICK_INTERVAL becomes error 100/200.
     */
    protected void startPlayback() {
        startTimeTick();
        startBufferCheck(0);
    }

    protected void resetBufferCheck() {
        endBufferCheck();
    }

    protected void onPrepareStart() {
    }

    protected abstract void onStopPlayer();

    public abstract int setProperty(InfoKey key, Object opt);

    protected abstract void onStop();

    /**
     * Flags are cleared first so the tick thread stops progress and seek work. resetState then
     * stops the executor and the router. The exit message goes last, so the looper quits after the
     * messages already queued, which are discarded because running is false.
     */
    protected void stopPlayer() {
        running = false;
        seekPending = false;
        tickEnabled = false;

        super.release();
        resetState();
        sendEventMessage(PLAYER_MSG_EXIT, 0, 0, null);
    }

    protected abstract void onRelease();

    protected abstract void onStreamInterrupt();

    /**
     * The router is set up only when SDK_INT is at least 17, and it uses the looper's eventHandler
     * as its handler.
     */
    protected void initRouter(Context context) {
        int version = Build.VERSION.SDK_INT;

        if (version >= 17) {
            initMediaRouter(context, eventHandler);
        } else {
            CallerLogger.info(TAG, "InstanceId:" + playerInstanceId + " the sdk version small to 17,the sdk version code is :" + version);
        }
    }

    protected void setReportBlackOut(boolean blackOutEnabled) {
        CallerLogger.info(TAG, "InstanceId:" + playerInstanceId + " set report black out switch stat is :" + blackOutEnabled);
    }

    protected void onSeekPendingTick() {
    }

    /**
     * An index other than -1 names the subtitle at the current position. If it is showing and a
     * listener is set, a hidden copy is sent and showing is cleared so the hide happens only once;
     * without a listener, showing stays set.
     */
    protected void checkSubtitle() {
        int index;

        if ((index = findSubtitleIndex(getPosition())) != -1) {
            if (subtitles[index].showing) {
                if (subtitleListener != null) {
                    subtitles[index].subtitle.isShow = false;
                    subtitleListener.onUpdateSubtitle(this, subtitles[index].id, subtitles[index].subtitle);
                    subtitles[index].showing = false;
                }
            } else {
                CallerLogger.info(TAG, "subtitleDuration:" + subtitles[index].duration);
            }
        }
    }

    /**
     * Does nothing if a tick is already running. Otherwise one background thread runs the task
     * every 100 ms, starting after 100 ms.
     */
    protected void startTimeTick() {
        CallerLogger.info(TAG, "InstanceId:" + playerInstanceId + " player start time tick");

        if (tickExecutor != null) {
            return;
        }

        CallerLogger.debug("PlayerPara", "startPlayTime:" + 0);
        tickExecutor = Executors.newSingleThreadScheduledExecutor();
        tickExecutor.scheduleAtFixedRate( new Runnable(){
            public void run() {
                // A ScheduledExecutorService stops all future runs of a task that throws, so
                // catching here keeps the tick alive after a failure.
                try {
                    if (PlayerLogic.this.running) {
                        PlayerLogic.this.updateProgress();
                    }
                    if (PlayerLogic.this.seekPending) {
                        PlayerLogic.this.onSeekPendingTick();
                    }
                    
                    if (PlayerLogic.this.tickEnabled) {
                        PlayerLogic.this.checkDmpDebug();
                    }

                    PlayerLogic.this.checkSubtitle();

                    // Every 10 ticks, about once a second, trace events for buffering and
                    // CPU/memory are recorded.
                    if (++PlayerLogic.this.tickCount >= 10) {
                        PlayerLogic.this.tickCount = 0;
                        PlayerLogic.this.traceReporter.traceEvent(TraceEvent.TRACE_EVENT_TYPE_BUFFER, new Object[]{Integer.valueOf(0)});
                        PlayerLogic.this.traceReporter.traceEvent(TraceEvent.TRACE_EVENT_CPU_MEM, new Object[]{Integer.valueOf(0)});
                    }
                } catch (Exception e) {
                    CallerLogger.logException(PlayerLogic.TAG, e);
                }
            }
        }, 100L, 100L, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdown stops future runs but lets a run already in progress finish. Resetting the field to
     * null lets startTimeTick start a new tick.
     */
    protected void stopTimeTick() {
        if (tickExecutor != null) {
            CallerLogger.info(TAG, "InstanceId:" + playerInstanceId + " stop time tick");
            tickExecutor.shutdown();
            tickExecutor = null;
            CallerLogger.debug("PlayerPara", "stopPlayTime:" + 0);
        }
    }

    /**
     * Posts after period ms, but only if no message of this type is already queued. Repeated calls
     * therefore coalesce into one message and do not restart its delay.
     */
    protected void sendMessageAtPeriod(int messageType, int arg1, int arg2, Object obj, int period) {
        if (eventHandler == null) {
            CallerLogger.error(TAG, "InstanceId:" + playerInstanceId + " sendMessageAtPeriod fail eventHandler is null");
            return;
        }

        Message msg = eventHandler.obtainMessage(messageType, arg1, arg2, obj);

        // Any message whose arg1 equals the DRM error code has obj replaced with "DRM Error",
        // whatever its type.
        if (msg.arg1 == ErrorType.DRM_ERROR.getCode()) {
            msg.obj = "DRM Error";
        }
        
        if (!eventHandler.hasMessages(messageType)) {
            eventHandler.sendMessageDelayed(msg, period);
        }
    }
    

    /**
     * Posts at once with no coalescing, unlike sendMessageAtPeriod.
     */
    protected void sendEventMessage(int messageType, int arg1, int arg2, Object obj) {
        if(eventHandler == null) {
            CallerLogger.error(TAG, "InstanceId:" + playerInstanceId + " handleSendMessage fail eventHandler is null");
            return;
        }

        Message msg = eventHandler.obtainMessage(messageType, arg1, arg2, obj);

        if (msg.arg1 == ErrorType.DRM_ERROR.getCode()) {
            msg.obj = "DRM Error";
        }

        eventHandler.sendMessage(msg);
    }

    protected void sendMessage(int messageType, Object obj) {
        if (eventHandler == null) {
            CallerLogger.error(TAG, "InstanceId:" + playerInstanceId + " handleSendMessage fail eventHandler is null");
            return;
        }

        Message msg = eventHandler.obtainMessage();
        msg.what = messageType;
        msg.obj = obj;

        eventHandler.sendMessage(msg);
    }

    /**
     * Info 1102 also cancels the watchdog and drops pending buffering updates (what 3) before the
     * info is sent as what 200.
     */
    protected void sendInfoMessage(int infoType, int infoCode, Object obj) {
        if (eventHandler != null && 1102 == infoType) {
            endBufferCheck();
            eventHandler.removeMessages(3);
        }

        sendEventMessage(200, infoType, infoCode, obj);
    }


    /**
     * Requires eventHandler to be set. An armed watchdog is left alone, so the delay counts from
     * the first arming. arg1 carries the buffering value and arg2 is 0.
     */
    public void startBufferCheck(int buffering) {
        if (eventHandler.hasMessages(BUFCHK_MSG)) {
            return;
        } else {
            CallerLogger.info(TAG, "InstanceId:" + playerInstanceId + " startBufferCheck has no message send:" + buffering);
            eventHandler.sendMessageDelayed(eventHandler.obtainMessage(BUFCHK_MSG, buffering, 0),
                    BUFFER_TICK_INTERVAL);
        }
    }


    public void endBufferCheck() {
        CallerLogger.info(TAG, "InstanceId:" + playerInstanceId + " endBufferCheck");
        eventHandler.removeMessages(BUFCHK_MSG);
    }

    /**
     * Unlike handleBuffering, this restarts the delay on every report below 100. For example,
     * reports of 10 and then 50, thirty seconds apart, move the firing to BUFFER_TICK_INTERVAL
     * after the 50.
     */
    public void onBufferingUpdate(int buffering) {
        endBufferCheck();
        if (buffering < 100) {
            startBufferCheck(buffering);
        }
    }

    /**
     * Runs on the looper thread for what 3. A value below 100 arms the watchdog only if it is not
     * already armed, and 100 or more cancels it. Listeners are told in both cases.
     */
    protected void handleBuffering(int buffering) {
        if (buffering < 100) {
            startBufferCheck(buffering);
        } else if (buffering >= 100) {
            endBufferCheck();

        }
        super.notifyBufferingUpdate(this, buffering);
    }

    public void setLastError(long errCode) {
        CallerLogger.info(TAG, "InstanceId:" + playerInstanceId + " setLastError:" + errCode);
        this.lastError = errCode;
    }

    public long getLastError() {
        CallerLogger.info(TAG, "InstanceId:" + playerInstanceId + " getLastError:" + lastError);
        return lastError;
    }

    protected abstract void setErrorState(int arg1);

    /**
     * Returns 0 until playbackState has bitrates.
     */
    public int getBandwidthIndex() {

        return this.playbackState.getBitrates() == null ? 0 : bandwidthIndex;
    }

    public void setBandwidthIndex(int bandwidthIndex) {
        this.bandwidthIndex = bandwidthIndex;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
