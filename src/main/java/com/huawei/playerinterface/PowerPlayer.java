/*
 * Drives one native engine instance through the PlayerLogic base: the constructor starts the
 * looper thread, waits for its handler, opens an OTTProxy session and creates the engine on it.
 * Engine callbacks arrive in onEvent on the engine's threads, which updates playbackState and
 * turns each event into a numbered message for the looper. Control calls go straight to the engine
 * and add trace records. setProperty and getProperty map keys, through PlayerEnumSwitchMap, onto
 * engine calls or session extras. release closes tracing, frees the engine and then the proxy
 * session.
 */
package com.huawei.playerinterface;

import android.content.Context;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.huawei.PEPlayerInterface.PECoordinate;
import com.huawei.PEPlayerInterface.PEPlayer;
import com.huawei.PEPlayerInterface.PEVolume;
import com.huawei.player.dmpbase.CallerLogger;
import com.huawei.playerinterface.config.InfoKey;
import com.huawei.playerinterface.config.PlayerAttribute;
import com.huawei.so.OTTProxy;
import com.huawei.vr.VRInterface;

/**
 * The player over the media engine. The engine downloads through an OTTProxy session opened for
 * this player; its events become PlayerLogic's messages, handled on the player's looper thread.
 */
public class PowerPlayer extends PlayerLogic implements PEPlayer.EventListener {
    /**
     * Proxy session opened in the constructor and freed in release; the engine is created on it.
     */
    private long proxyHandle;
    /**
     * Engine handle from nativeCreate; onRelease sets it back to 0.
     */
    private long engine;
    /**
     * Last code passed to setErrorState; 0 until then.
     */
    private long errorCode = 0;
    /**
     * Set once SET_FOV_WINDOW creates the VR view; release destroys that view only when this is
     * true.
     */
    private boolean vr = false;
    /**
     * Kept so restoreSurface can take the holder's current surface and frame; null until
     * setSurfaceHolder.
     */
    private SurfaceHolder surfaceHolder = null;

    public PowerPlayer(Context context) {
        setContext(context);
        startLooperThread();
        // Messages and the buffer check need the looper's handler.
        while (eventHandler == null) {
            // Sleeps one millisecond per check; an interrupt breaks out of the loop.
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                break;
            }
        }
        initRouter(context);
        // The proxy session must exist before nativeCreate receives its handle, and the listener
        // is set on OTTProxy before the engine is created.
        proxyHandle = OTTProxy.initProxy();
        OTTProxy.setListener(this);
        // Passes this, so the engine's events arrive in onEvent.
        engine = PEPlayer.nativeCreate(this, proxyHandle);
    }

    @Override
    public void onEvent(int event, int arg1, int arg2, Object obj) {
        // Runs on the engine's threads; it updates playbackState and queues messages, leaving
        // listener calls to the looper.
        switch (event) {
            case PEPlayer.PE_EVENT_PREPARED:
                // arg1 is 1 for a live stream.
                playbackState.setLive(arg1 == 1);
                playbackState.setDuration((int) getDuration());
                playbackState.setBitrates(PEPlayer.nativeGetBitrates(engine));
                traceReporter.traceEvent(TraceEvent.TRACE_EVENT_MEDIA_INFO, new Object[]{streamType});
                // Reads the HISTORY_PLAY_POINT extra that setProperty stored; only a positive
                // Integer seeks, so 0, null or a Long value start from the beginning, while 30000
                // seeks to 30000 before message 1 is queued.
                Object bookmark = playbackState.getExtra(InfoKey.HISTORY_PLAY_POINT);
                if (bookmark instanceof Integer && (Integer) bookmark > 0) {
                    PEPlayer.nativeSeekTo(engine, (Integer) bookmark);
                }
                sendEventMessage(1, 0, 0, null);
                break;
            case PEPlayer.PE_EVENT_BUFFERING:
                // The buffered percent in arg1 becomes message 3's first argument.
                sendEventMessage(3, arg1, 0, null);
                break;
            case PEPlayer.PE_EVENT_VIDEO_SIZE:
                sendEventMessage(5, arg1, arg2, null);
                break;
            case PEPlayer.PE_EVENT_COMPLETED:
                // Completion is recorded in playbackState before message 2 is queued, so it is set
                // by the time the looper handles it.
                playbackState.setCompleted(true);
                sendEventMessage(2, 0, 0, null);
                break;
            case PEPlayer.PE_EVENT_SEEK_DONE:
                sendEventMessage(4, 0, 0, null);
                break;
            case PEPlayer.PE_EVENT_SUBTITLE:
                // The PESubtitle object rides along untouched in message 14.
                sendEventMessage(14, 0, 0, obj);
                break;
            case PEPlayer.PE_EVENT_INFO:
                // Info type, code and object pass to sendInfoMessage as they are.
                sendInfoMessage(arg1, arg2, obj);
                break;
            case PEPlayer.PE_EVENT_ERROR:
                // The engine's code becomes the player's error code before the error is handled.
                sendEventMessage(13, arg1, 0, null);
                // Then a MEDIA_OPEN_FAILED error (code 1) is queued with the engine's code as
                // detail: engine code 7 yields message 13 with 7, then message 100 with 1 and 7.
                sendEventMessage(100, ErrorType.MEDIA_OPEN_FAILED.getCode(), arg1, null);
                break;
            // Other event numbers are dropped.
            default:
                break;
        }
    }

    public void setDataSource(String url) {
        // Records the URL in three places: source, playbackState and the engine.
        source = new PlayUrl(url);
        playbackState.setUrl(url);
        PEPlayer.nativeSetDataSource(engine, url);
    }

    public void setHardwareDecoder(boolean hardware) {
        PEPlayer.nativeSetHardwareDecoder(engine, hardware);
    }

    public void prepare() {
        // A fresh PlaylistState per prepare, so a paused flag from an earlier session does not
        // carry over.
        playlistState = new PlaylistState();
        startMediaRouter();
        traceReporter.traceEvent(TraceEvent.TRACE_EVENT_TYPE_BEGIN, null);
        // Message 0 is queued before the engine is asked to prepare.
        sendEventMessage(0, 0, 0, null);
        // The buffer check runs until the engine first reports it has buffered in full.
        startPlayback();
        PEPlayer.nativePrepare(engine);
    }

    public void start() {
        PEPlayer.nativeStart(engine);
        // playlistState is null until the first prepare, hence the null checks here and in pause.
        if (playlistState != null) {
            playlistState.setTstvPaused(false);
        }
        setOutputEnabled(hasOutputDisplay());
        traceReporter.traceEvent(TraceEvent.TRACE_EVENT_PLAY, null);
        // The start is reported to the prepared listener right after the engine call, not on an
        // engine event.
        notifyStartPlaying(this);
    }

    public void pause() {
        PEPlayer.nativePause(engine);
        if (playlistState != null) {
            // Only a live stream is marked as time-shift paused; pausing on-demand content leaves
            // the flag false.
            playlistState.setTstvPaused(playbackState.isLive());
        }
        traceReporter.traceEvent(TraceEvent.TRACE_EVENT_PAUSE, null);
    }

    public void seekTo(int msec, int mode) {
        // Seek start is reported before the engine call; completion comes back later as
        // PE_EVENT_SEEK_DONE, queued as message 4.
        notifySeekStart(this);
        PEPlayer.nativeSeekTo(engine, msec);
        traceReporter.traceEvent(TraceEvent.TRACE_EVENT_SEEK, null);
    }

    public void replay() {
        // Rewinds to 0 and starts again with no trace record and no seek notifications.
        PEPlayer.nativeSeekTo(engine, 0);
        PEPlayer.nativeStart(engine);
    }

    public void stop() {
        // Stops the engine first, then the position tick and the buffer check.
        PEPlayer.nativeStop(engine);
        stopTimeTick();
        resetBufferCheck();
    }

    @Override
    public void release() {
        // The END record is written before tracing stops, so it is the last one in the trace.
        traceReporter.traceEvent(TraceEvent.TRACE_EVENT_TYPE_END, null);
        traceReporter.stopTrace();
        if (vr) {
            VRInterface.destroy();
        }
        // onRelease frees the engine before the proxy session it was created on is released.
        onRelease();
        OTTProxy.releaseProxy(proxyHandle);
        stopPlayer();
    }

    public boolean isPlaying() {
        return PEPlayer.nativeIsPlaying(engine);
    }

    public boolean isVr() {
        return vr;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public long getTotalDownloadByteNum() {
        // The proxy session, not the engine, supplies the byte total.
        return OTTProxy.native_proxy_get_total_download_byte_num(proxyHandle);
    }

    public void setSurface(Surface surface, Rect rect) {
        // The base class keeps the surface too; the rect is stored and the engine gets the same
        // surface.
        super.setSurface(surface);
        videoRect = rect;
        PEPlayer.nativeSetSurface(engine, surface);
    }

    public void setSurfaceHolder(SurfaceHolder holder) {
        surfaceHolder = holder;
    }

    /**
     * Renders again into the holder's new surface.
     */
    public void restoreSurface(int position) {
        // Needs setSurfaceHolder first; without a holder this throws NullPointerException.
        setSurface(surfaceHolder.getSurface(), surfaceHolder.getSurfaceFrame());
    }

    public void releaseSurface() {
        // Clears the surface on the base and the engine alike; videoRect keeps its last value.
        super.setSurface(null);
        PEPlayer.nativeSetSurface(engine, null);
    }

    public long getVrFovMask(long fov) {
        return PEPlayer.nativeGetFovMask(engine, fov);
    }

    public byte[] getVrFovTileArray(long fov) {
        return PEPlayer.nativeGetFovTileArray(engine, fov);
    }

    public Object getBandwidthInfo() {
        // Returns the bitrate list cached at PE_EVENT_PREPARED, not a fresh engine query.
        return playbackState.getBitrates();
    }

    @Override
    public int setProperty(InfoKey key, Object opt) {
        // Every key is logged with its value at debug level before it is applied.
        CallerLogger.debug(TAG, "InstanceId:" + playerInstanceId + " setProperty " + key + ":" + opt);
        // The key's ordinal indexes PlayerEnumSwitchMap's table, and the case numbers below are
        // that table's values.
        switch (PlayerEnumSwitchMap.infoKeySwitchMap[key.ordinal()]) {
            case 12: // SET_VOLUME
                // opt must be a PEVolume or the cast throws ClassCastException; each cast below
                // has the same rule for its own type.
                PEPlayer.nativeSetVolume(engine, (PEVolume) opt);
                break;
            case 23: // SET_LONGI_LATI_RAD
                PECoordinate coordinate = (PECoordinate) opt;
                // The VR view and the engine get the same angles; the view takes floats, so the
                // doubles are narrowed.
                VRInterface.setRotate((float) coordinate.getLongitude(), (float) coordinate.getLatitude());
                PEPlayer.nativeSetOrientation(engine, coordinate);
                break;
            case 24: // SET_FOV_WINDOW
                // Marks the player as VR so release destroys the view later.
                vr = true;
                VRInterface.create((Surface) opt);
                break;
            case 37: // SCALE_MODE
                PEPlayer.nativeSetScaleMode(engine, (Integer) opt);
                break;
            case 38: // DESIGNATED_BITRATE
                // The chosen bitrate is also kept as an extra: opt 2000000 is stored and set on
                // the engine without smooth switching.
                playbackState.putExtra(key, opt);
                PEPlayer.nativeSetBitrate(engine, (Integer) opt, false);
                traceReporter.traceEvent(TraceEvent.TRACE_EVENT_SWITCH_BANDWIDTH, null);
                break;
            case 39: // SWITCH_BANDWIDTH_SMOOTH
                // The same engine call with smooth set; this bitrate is traced but not stored.
                PEPlayer.nativeSetBitrate(engine, (Integer) opt, true);
                traceReporter.traceEvent(TraceEvent.TRACE_EVENT_SMOOTH_SWITCH_BANDWIDTH, new Object[]{opt});
                break;
            case 41: // SWITCH_SUBTITLES_TRACK
                PEPlayer.nativeSetSubtitle(engine, (String) opt);
                break;
            case 72: // SET_SURFACE_SIZE
                // Only stores the rect; the engine is not told.
                videoRect = (Rect) opt;
                break;
            default:
                // Kept for the session: HISTORY_PLAY_POINT, VIDEO_TYPE, the content code and name.
                playbackState.putExtra(key, opt);
                break;
        }
        // Returns 0 whatever the key.
        return 0;
    }

    public Object getProperty(PlayerAttribute attribute) {
        // Attributes with no case here return null rather than failing.
        switch (PlayerEnumSwitchMap.attributeSwitchMap[attribute.ordinal()]) {
            case 1: // BUFFER_LENTH
                return PEPlayer.nativeGetBufferedLength(engine);
            case 2: // PLAY_BITRATE
                return PEPlayer.nativeGetBitrate(engine);
            case 21: // PRESENT_SUBTITLE
                return PEPlayer.nativeGetSubtitle(engine);
            case 22: // SUBTITLES_TRACK_INFO
                return PEPlayer.nativeGetSubtitles(engine);
            case 29: // MEDIA_BITRATES
                return PEPlayer.nativeGetBitrates(engine);
            default:
                return null;
        }
    }

    @Override
    public Object getAttribute(PlayerAttribute attribute) {
        // The same lookup as getProperty, for callers holding a PlayerBase.
        return getProperty(attribute);
    }

    @Override
    protected void updateProgress() {
        // Each progress tick becomes message 6 instead of touching the engine here.
        sendEventMessage(6, 0, 0, null);
    }

    @Override
    protected long getPosition() {
        // Asks the engine each time; getCurrentPosition and the subtitle start times both come
        // from here.
        return PEPlayer.nativeGetPosition(engine);
    }

    @Override
    public long getCurrentPosition() {
        return getPosition();
    }

    @Override
    public long getDuration() {
        return PEPlayer.nativeGetDuration(engine);
    }

    @Override
    protected void onStopPlayer() {
        // Both stop hooks run the full stop, engine call included.
        stop();
    }

    @Override
    protected void onStop() {
        stop();
    }

    @Override
    protected void onRelease() {
        PEPlayer.nativeRelease(engine);
        // The handle is zeroed once the engine is freed.
        engine = 0;
    }

    @Override
    protected void onStreamInterrupt() {
        // An interrupted stream is recorded as error code 200 through setErrorState.
        setErrorState(ErrorType.STREAM_INTERRUPT.getCode());
    }

    /**
     * The error code the player reports, which also marks how playback ended.
     */
    @Override
    protected void setErrorState(int code) {
        errorCode = code;
        // The same code is kept as errorCode and passed to playbackState as the end type.
        playbackState.setEndType(code);
    }
}
