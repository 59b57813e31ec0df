/*
 * Adapts a PowerPlayer engine to the cloud-player API that this class extends. Client calls are
 * forwarded to the engine under the adapter's lock. The engine's callbacks become Messages posted
 * to a main-looper Handler, and its handleMessage runs dispatchMessage to reach the client's
 * listeners. initPlayer must run first, because it creates both the engine and the Handler; before
 * that, most calls only log and return. Rendering targets (a SurfaceView, a TextureView or VR
 * surfaces) are remembered and attached again by prepareForUrl, and a shared surfaceLost flag
 * carries a surface loss over to the next surface creation. When the config selects the DRM agent,
 * URLs are swapped for local ones before reaching the engine, and destroy stops that local source.
 */
package com.huawei.playerinterface;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.huawei.PEPlayerInterface.PECoordinate;
import com.huawei.PEPlayerInterface.PEVolume;
import com.huawei.cloudplayer.sdk.HCPConfig;
import com.huawei.cloudplayer.sdk.HCPMediaType;
import com.huawei.cloudplayer.sdk.HCPScalingMode;
import com.huawei.cloudplayer.sdk.HCPSubtitle;
import com.huawei.cloudplayer.sdk.HCPSubtitleTrackInfo;
import com.huawei.cloudplayer.sdk.HCPVideoTrackInfo;
import com.huawei.cloudplayer.sdk.HuaweiCloudPlayer;
import com.huawei.player.dmpbase.CallerLogger;
import com.huawei.player.dmpbase.DmpBase;
import com.huawei.playerinterface.config.InfoKey;
import com.huawei.playerinterface.config.PlayerAttribute;
import com.selnonex.drm.ProDRMAgent;
import com.selnonex.drm.Result;
import com.selnonex.util.Logger;

/**
 * The adapter implements every PlayerBase listener interface itself, so this one instance is what
 * gets registered with the engine. Which callbacks actually arrive depends on which add...Listener
 * calls have run: initPlayer adds preparing and seek, and the client-facing setters add the rest.
 */
public class HAPlayerAdapter extends HuaweiCloudPlayer implements PlayerBase.OnPreparedListener,
    PlayerBase.OnCompletionListener, PlayerBase.OnBufferingUpdateListener, PlayerBase.OnErrorListener,
    PlayerBase.OnInfoListener, PlayerBase.OnSeekListener, PlayerBase.OnVideoSizeChangedListener,
    PlayerBase.OnPreparingListener, PlayerBase.OnUpdateSubtitleListener {
    // TAG for CallerLogger
    private static final String TAG = "HAPlayer_Adapt";

    // Handler for the event transfer, message send from mediaplayer will be dealed in mainthread
    private Handler eventHandler = null;

    // was set loop by the user
    private boolean loop = false;
    /* Novel DRM data */
    // was Novel DRM ready?
    private boolean drmReady = false;
    // Novel DRM param
    private String drmParam = null;
    // Novel DRM local-url
    private String drmLocalUrl = null;

    // config
    private HCPConfig config = new HCPConfig();
    // VR orientation.
    private PECoordinate coordinate = new PECoordinate();

    /**
     * The engine that every call is forwarded to. initPlayer creates it and destroy sets it to
     * null; the guarded methods check for null and return early while it is missing.
     */
    private PowerPlayer powerPlayer;
    /**
     * Kept from initPlayer so initNovelDrm can look up the external files directory for the DRM
     * agent's storage.
     */
    private Context context = null;
    // surface has bee destroyed,new surface had been created
    private boolean surfaceLost = false;
    // playview, surfaceview or textureview
    private View displayView = null;
    // surfaceview callback
    private SurfaceHolder.Callback surfaceCallback = null;
    // set volume
    private int volume = 5000;
    // whether mute
    private boolean mute = false;
    // vr display
    // vr fov window
    private Surface vrSurface = null;
    /**
     * Stored by setVrDisplay together with vrSurface so that prepareForUrl can apply the VR
     * surfaces again when no display view is set.
     */
    private Surface vrFovSurface = null;

    /* Listener */
    HuaweiCloudPlayer.OnPreparedListener preparedListener;
    /**
     * These client listeners are each stored by their setter, which also registers this adapter
     * with the engine. They are read only by dispatchMessage, on the main looper.
     */
    HuaweiCloudPlayer.OnCompletionListener completionListener;
    HuaweiCloudPlayer.OnBufferingUpdateListener bufferingUpdateListener;
    HuaweiCloudPlayer.OnVideoSizeChangedListener videoSizeChangedListener;
    HuaweiCloudPlayer.OnErrorListener errorListener;
    HuaweiCloudPlayer.OnInfoListener infoListener;
    HuaweiCloudPlayer.OnUpdateSubtitleListener updateSubtitleListener;

    /**
     * Posts a message carrying both int arguments; it is used for size changes (width, height) and
     * errors (type, code). A null handler means initPlayer has not run yet, so the event is logged
     * and dropped.
     */
    private void postMessage(Handler handler, int cmd, int arg1, int arg2) {
        if (handler == null) {
            CallerLogger.error(TAG, "handleSendMessage fail eventHandler is null");
            return;
        }
        handler.sendMessage(handler.obtainMessage(cmd, arg1, arg2));
    }

    /**
     * Variant for events that need only arg1, such as a buffering percentage.
     */
    private void postMessageWithArg(Handler handler, int cmd, int arg) {
        if (handler == null) {
            CallerLogger.error(TAG, "handleSendMessage fail eventHandler is null");
            return;
        }
        Message msg = handler.obtainMessage(cmd);
        msg.arg1 = arg;
        handler.sendMessage(msg);
    }

    /**
     * Variant that also carries an object: either the info payload or an HCPSubtitle, which
     * dispatchMessage reads back from msg.obj.
     */
    private void postMessageWithObj(Handler handler, int cmd, int arg, Object obj) {
        if (handler == null) {
            CallerLogger.error(TAG, "handleSendMessage fail eventHandler is null");
            return;
        }
        Message msg = handler.obtainMessage(cmd);
        msg.arg1 = arg;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    /**
     * Posts a bare command: prepared (1), completion (2) or the -100 purge sent by destroy.
     */
    private void postEmptyMessage(Handler handler, int cmd) {
        if (handler == null) {
            CallerLogger.error(TAG, "handleSendMessage fail eventHandler is null");
            return;
        }

        handler.sendMessage(handler.obtainMessage(cmd));
    }

    /**
     * Index 0 of the config's DRM parameters is the server address, and index 2 is the parameter
     * later passed to authContent and getDataSource. With fewer than three entries drmReady stays
     * false, so prepareForUrl keeps using the plain URL.
     */
    private void initNovelDrm(String[] drmParamStr) {
        // check parameter
        if (drmParamStr.length < 3) {
            CallerLogger.error(TAG, "Novel DRM drmParam is insufficent!");
            return;
        }

        ProDRMAgent.getInstance().setLogLevel(Logger.DEBUG);

        String serverIP = drmParamStr[0];
        drmParam = drmParamStr[2];

        // init Novel DRM
        try {
            // The agent's working folder is a "novel" subdirectory of the app's external files
            // directory, and the device id comes from DmpBase.
            String rootFolder = context.getExternalFilesDir("novel").getAbsolutePath();
            String deviceID = DmpBase.getDevUid();
            CallerLogger.info(TAG, "Novel DRM " + ProDRMAgent.getInstance().getVersion());
            CallerLogger.info(TAG, "Novel DRM init using server " + serverIP + " ...");

            // init Novel DRM
            Result result = ProDRMAgent.getInstance().init(serverIP, deviceID, rootFolder);
            CallerLogger.info(TAG, "Novel DRM init result is " + result.result);
        } catch (Exception exception) {
            CallerLogger.error(TAG, "Novel DRM init failed! exception: " + exception.getMessage());
        }

        // From here on, prepareForUrl routes every URL through authContent and getDataSource.
        drmReady = true;
    }

    /**
     * Binds the view's surface to the engine, either immediately when the surface already exists
     * or later from the surface callbacks. The callbacks lock the same adapter object as this
     * method, so surface changes cannot run concurrently with the synchronized playback calls.
     * Views that are neither SurfaceView nor TextureView are logged and ignored.
     */
    private synchronized void attachDisplay(View view) {
        CallerLogger.debug(TAG, "setDisplay view:" + view + " id:" + view.getId());

        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "setDisplayForPlayer powerPlayer is null");
            return;
        }
        if (view instanceof SurfaceView) {
            CallerLogger.debug(TAG, "setDisplay SurfaceView");
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            // release the previous callback
            if (surfaceCallback != null) {
                // setDisplay has already removed it from an earlier view's holder.
                holder.removeCallback(surfaceCallback);
            }
            // register new callback
            surfaceCallback = new SurfaceHolder.Callback() {
                // On a first creation the engine gets the surface and its frame. After a loss
                // (surfaceLost set by surfaceDestroyed), the engine is given the whole holder,
                // restoreSurface(-1) is called, and the flag is cleared so the next creation takes
                // the normal path.
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    synchronized (HAPlayerAdapter.this) {
                        CallerLogger.debug(TAG,
                            "surfaceview surfaceCreated");
                        // Once the engine is gone, the callback unregisters itself so later
                        // surface events stop reaching this adapter.
                        if (powerPlayer == null) {
                            CallerLogger.debug(TAG, "powerPlayer is null");
                            if (surfaceCallback != null) {
                                surfaceHolder.removeCallback(surfaceCallback);
                            }
                            return;
                        }

                        if (surfaceLost) {
                            powerPlayer.setSurfaceHolder(
                                surfaceHolder);
                            powerPlayer.restoreSurface(-1);
                            surfaceLost = false;
                        } else {
                            powerPlayer.setSurface(
                                surfaceHolder.getSurface(), surfaceHolder.getSurfaceFrame());
                        }
                    }
                }

                // A resize only forwards the new frame. It is skipped for VR playback, where
                // setVrDisplay passes a fixed rectangle instead.
                public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int x, int y) {
                    CallerLogger.debug(TAG, "surfaceview changed");
                    synchronized (HAPlayerAdapter.this) {
                        if (powerPlayer == null) {
                            CallerLogger.debug(TAG, "powerPlayer is null");
                            if (surfaceCallback != null) {
                                surfaceHolder.removeCallback(surfaceCallback);
                            }
                            return;
                        }
                        // not set surface size if VR
                        if (!powerPlayer.isVr()) {
                            // send surface size
                            powerPlayer.setProperty(
                                InfoKey.SET_SURFACE_SIZE,
                                surfaceHolder.getSurfaceFrame());
                        }
                    }
                }

                // The engine gives up the surface, and surfaceLost is set so that the next
                // surfaceCreated restores playback on the new surface instead of setting it as a
                // first one.
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    CallerLogger.debug(TAG, "surfaceveiw destroyed");
                    synchronized (HAPlayerAdapter.this) {
                        if (powerPlayer == null) {
                            CallerLogger.debug(TAG, "powerPlayer is null");
                            if (surfaceCallback != null) {
                                surfaceHolder.removeCallback(surfaceCallback);
                            }
                            return;
                        }

                        powerPlayer.releaseSurface();
                        surfaceLost = true;
                    }
                }
            };
            // Registered before the validity check, so a surface created after this point is still
            // reported.
            holder.addCallback(surfaceCallback);
            // if surface is valid ,send directly
            if (holder.getSurface().isValid()) {
                powerPlayer
                    .setSurface(holder.getSurface(), holder.getSurfaceFrame());
            } else {
                CallerLogger.debug(TAG,
                    "setDisplay surface is not valid, wait surface created to set");
            }
        } else if (view instanceof TextureView) {
            CallerLogger.debug(TAG, "setDisplay TextureView");
            final TextureView textureView = (TextureView) view;
            // This replaces any earlier listener on this TextureView. A TextureView holds a single
            // listener, unlike the callback list of a SurfaceHolder.
            textureView.setSurfaceTextureListener(
                new TextureView.SurfaceTextureListener() {
                    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                        CallerLogger.debug(TAG,
                            "textureview avalilable");
                        // The rectangle is built from the reported size; for example, 1920x1080
                        // gives Rect(0, 0, 1920, 1080).
                        Rect surfaceRect = new Rect(0, 0, width, height);
                        synchronized (HAPlayerAdapter.this) {
                            if (powerPlayer == null) {
                                CallerLogger.debug(TAG, "powerPlayer is null");
                                return;
                            }

                            // Unlike the SurfaceView path, a new Surface is always set first, and
                            // restoreSurface(-1) follows only after a loss.
                            powerPlayer.setSurface(new Surface(surfaceTexture), surfaceRect);
                            if (surfaceLost) {
                                powerPlayer.restoreSurface(-1);
                                surfaceLost = false;
                            }
                        }
                    }

                    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                        CallerLogger.debug(TAG,
                            "textureview size changed");
                        synchronized (HAPlayerAdapter.this) {
                            if (powerPlayer == null) {
                                CallerLogger.debug(TAG, "powerPlayer is null");
                                return;
                            }
                            // not set surface size if VR
                            if (!powerPlayer.isVr()) {
                                Rect surfaceRect = new Rect(0, 0, width, height);
                                powerPlayer.setProperty(InfoKey.SET_SURFACE_SIZE, surfaceRect);
                            }
                        }
                    }

                    // Returning false tells TextureView not to release the SurfaceTexture itself.
                    // Here the engine's releaseSurface is called and surfaceLost is set, as on the
                    // SurfaceView path.
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                        CallerLogger.debug(TAG, "textureview destroyed");
                        synchronized (HAPlayerAdapter.this) {
                            if (powerPlayer == null) {
                                CallerLogger.debug(TAG, "powerPlayer is null");
                                return false;
                            }

                            powerPlayer.releaseSurface();
                            surfaceLost = true;
                            return false;
                        }
                    }

                    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                    }
                });
            // A texture that already exists is set at once using the view's current width and
            // height; otherwise onSurfaceTextureAvailable does it later.
            if (textureView.getSurfaceTexture() != null) {
                CallerLogger.debug(TAG, "textureview is valid");
                Rect surfaceRect = new Rect(0, 0, textureView.getWidth(), textureView.getHeight());
                powerPlayer.setSurface(new Surface(
                    textureView.getSurfaceTexture()), surfaceRect);
            } else {
                CallerLogger.debug(TAG, "textureview is not valid, wait when it's created");
            }
        } else {
            CallerLogger.error(TAG, "invalid view type");
        }
    }

    // add lock because event handler in other thread,ensure handleMessage fun and seek/start invoke non-concurrent
    private synchronized void dispatchMessage(Message msg) {
        // Runs on the main looper for every posted event. Messages queued ahead of the -100 purge
        // are still delivered, but destroy has already nulled powerPlayer under the lock, so they
        // stop at the null check below. The purge removes whatever is still queued behind it.
        CallerLogger.debug(TAG, "dealMsg type:" + msg.what);

        // -100 clears all pending messages
        if (msg.what == -100) {
            eventHandler.removeCallbacksAndMessages(null);
            return;
        }

        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "dealMessage powerPlayer is null");
            return;
        }

        // The codes match the senders below: 1 prepared, 2 completion, 3 buffering (also sent as 0
        // by onPreparing), 5 size change, 18 subtitle, 200 info and 100 error. Any other code is
        // ignored.
        switch (msg.what) {
            case 1: // prepared
                if (preparedListener != null) {
                    preparedListener.onPrepared(this);
                }

                // Auto start comes from the last config passed to setConfig, or from the default
                // HCPConfig if none was passed.
                if (config.getAutoStart()) {
                    CallerLogger.debug(TAG, "into auto play");
                    powerPlayer.start();
                }
                break;
            case 2: // completion
                if (completionListener != null) {
                    CallerLogger.debug(TAG, "onCompletion");

                    // With loop set, the engine replays and the client is not told about this
                    // completion.
                    if (loop) {
                        // loop
                        powerPlayer.replay();

                        CallerLogger.debug(TAG, "into loop player");
                    } else {
                        completionListener.onCompletion(this);
                    }
                }
                break;
            case 3: // buffering update
                if (bufferingUpdateListener != null) {
                    CallerLogger.debug(TAG,
                        "onBufferingUpdate tosend:" + msg.arg1);
                    bufferingUpdateListener.onBufferingUpdate(this, msg.arg1);
                }
                break;
            case 5: // video size changed
                if (videoSizeChangedListener != null) {
                    CallerLogger.debug(TAG,
                        "onVideoSizeChanged:" + msg.arg1 + " " + msg.arg2);
                    videoSizeChangedListener.onVideoSizeChanged(this, msg.arg1, msg.arg2);
                }
                break;
            case 100: // error
                if (errorListener != null) {
                    CallerLogger.debug(TAG,
                        "onError:" + powerPlayer.getErrorCode() + " " + msg.arg1 + " " + msg.arg2);
                    // The client gets the engine's current error code, not the posted arguments,
                    // which are only logged. prepareForUrl relies on this by calling setErrorState
                    // before it calls onError.
                    errorListener.onError(this, (int) powerPlayer.getErrorCode(), "");
                }
                break;
            case 18: // subtitle update
                if (updateSubtitleListener != null) {
                    CallerLogger.debug(TAG,
                        "onUpdateSubtitle tosend:" + msg.arg1);
                    // msg.obj is the HCPSubtitle that the engine passed to onUpdateSubtitle.
                    HCPSubtitle subObj = (HCPSubtitle) msg.obj;

                    // msg.arg1 holds the subtitle id passed to onUpdateSubtitle.
                    updateSubtitleListener.onUpdateSubtitle(this, subObj, msg.arg1);
                }
                break;
            case 200: // info
                if (infoListener != null) {
                    infoListener.onInfo(this, msg.arg1, msg.obj);
                }
                break;
            default:
                break;
        }
    }

    // init player
    public int initPlayer(Context context) {
        // Later methods need both the Handler and the engine, so this call must come first. It
        // returns -1 when the factory gives no engine and 0 otherwise; the Handler is created in
        // both cases.
        CallerLogger.debug(TAG, "initPlayer");

        this.context = context;

        // event handler for send message that from the msgs from player to main thread
        eventHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Handler's own dispatchMessage would shadow the adapter's and recurse.
                HAPlayerAdapter.this.dispatchMessage(msg);
            }
        };

        // Created after the Handler, so engine callbacks find a Handler to post to.
        powerPlayer =  PowerPlayerFactory.createPlayer(context);
        if (powerPlayer == null) {
            return -1;
        }
        // preparing reaches the client as buffering 0
        powerPlayer.addOnPreparingListener(this);
        // Seek events are only logged, in onSeekStart and onSeekComplete. The other engine
        // callbacks are registered by the client-facing listener setters.
        powerPlayer.addOnSeekListener(this);
        return 0;
    }

    // used for UI configurations
    @Override
    public synchronized void setConfig(HCPConfig config) {
        // Ignored before initPlayer, because the properties below need an engine. The adopted
        // config is also what dispatchMessage reads for auto start and setVideoTrack reads for
        // smooth switching.
        if (config == null || powerPlayer == null) {
            CallerLogger.error(TAG, "setConfig fail, config:" + config + " mplayer" + powerPlayer);
            return;
        }

        this.config = config;

        // set hardware
        powerPlayer.setHardwareDecoder(this.config.getHardwareDecoder());
        // The bookmark is handed over as the history play point, narrowed to int.
        powerPlayer.setProperty(InfoKey.HISTORY_PLAY_POINT, (int) this.config.getBookmark());
        if (this.config.getMediaType() == HCPMediaType.MEDIA_TYPE_LIVE) {
            // 1 means live
            powerPlayer.setProperty(InfoKey.VIDEO_TYPE, 1);
        } else {
            // 0 means vod
            powerPlayer.setProperty(InfoKey.VIDEO_TYPE, 0);
        }

        /* Novel DRM */
        if (HCPConfig.DrmType.DRM_TYPE_SELNONEX == config.getDrmType()) {
            // DRM setup runs again on every setConfig whose DRM type selects the agent, and it
            // re-reads the parameters each time.
            initNovelDrm(config.getDrmParam());
        }
    }

    // used to set the view for render
    @Override
    public void setDisplay(View view) {
        // The view is remembered even when no player exists yet; prepareForUrl attaches it again.
        // An earlier SurfaceView's callback is removed first, so its surface events no longer
        // reach the player.
        if (displayView instanceof SurfaceView && surfaceCallback != null) {
            ((SurfaceView) displayView).getHolder().removeCallback(surfaceCallback);
        }
        this.displayView = view;
        this.attachDisplay(view);
    }

    /**
     * Checks whether the SDK player is currently playing. return true if player is currect playing
     */
    @Override
    public synchronized boolean isPlaying() {
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "isPlaying powerPlayer is null");
            return false;
        }
        return powerPlayer.isPlaying();
    }

    /**
     * get the buffered stream lenth
     */
    @Override
    public synchronized int getBufferedLength() {
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "getBufferedLength powerPlayer is null");
            return 0;
        }
        return (Integer) powerPlayer.getProperty(PlayerAttribute.BUFFER_LENTH);
    }

    /**
     * Get the total duration of the media file.
     */
    @Override
    public synchronized long getDuration() {
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "getDuration powerPlayer is null");
            return 0;
        }
        return powerPlayer.getDuration();
    }

    /**
     * Get the current playback position of the source video stream.
     */
    @Override
    public synchronized long getCurrentPosition() {
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "getCurrentPosition powerPlayer is null");
            return 0;
        }
        return powerPlayer.getCurrentPosition();
    }

    // prepare the player for raw url flow given
    @Override
    public synchronized void prepareForUrl(String url) {
        // The order matters: the data source is set, then the display is attached, then prepare
        // starts. A DRM failure returns before any of these steps and is reported to the client as
        // an error.
        CallerLogger.debug(TAG, "prepareForUrl url:" + url);

        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "prepareForUrl powerPlayer is null");
            return;
        }

        if (drmReady) {
            // create local URL through Novel DRM
            CallerLogger.debug(TAG, "Novel DRM authContent " + url + " ...");
            // A non-zero result from authContent stops preparation; zero goes on to fetch a local
            // URL.
            Result result = ProDRMAgent.getInstance().authContent(url, null, drmParam, 0, null);
            CallerLogger.debug(TAG, "Novel DRM authContent result is " + result.result);
            if (0 != result.result) {
                CallerLogger.error(TAG, "Novel DRM authContent failed!");
                // The client hears of it as a DRM error, since nothing will be prepared.
                powerPlayer.setErrorState(ErrorType.DRM_ERROR.getCode());
                onError(powerPlayer, ErrorType.DRM_ERROR.getCode(), result.result, null);
                return;
            }
            // The local URL is kept so that destroy can stop the agent's data source.
            drmLocalUrl = ProDRMAgent.getInstance().getDataSource(url, "", "", drmParam);
            CallerLogger.debug(TAG, "Novel DRM local url is " + drmLocalUrl);
            powerPlayer
                .setDataSource(drmLocalUrl);
        } else {
            powerPlayer.setDataSource(url);
        }

        // A display view takes precedence over VR surfaces. vrSurface is cleared after use, so the
        // VR surfaces are applied again only if setVrDisplay is called once more.
        if (displayView != null) {
            // attach the display view again
            this.attachDisplay(displayView);
        } else if (vrSurface != null) {
            setVrDisplay(vrSurface, vrFovSurface);
            vrSurface = null;
        }

        powerPlayer.prepare();
    }

    // start or continue to play
    @Override
    public synchronized void start() {
        CallerLogger.debug(TAG, "start");
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "start powerPlayer is null");
            return;
        }
        powerPlayer.start();
    }

    // pause the playing
    @Override
    public synchronized void pause() {
        CallerLogger.debug(TAG, "pause");
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "pause powerPlayer is null");
            return;
        }
        powerPlayer.pause();
    }

    // seek the player
    @Override
    public synchronized void seek(long seekPosition) {
        CallerLogger.debug(TAG, "seek:" + seekPosition);

        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "seek powerPlayer is null");
            return;
        }
        // The position is narrowed to int and passed with -1 as the second argument.
        powerPlayer.seekTo((int) seekPosition, -1);
    }

    // stop current media
    @Override
    public synchronized void stop() {
        CallerLogger.debug(TAG, "stop");
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "stop powerPlayer is null");
            return;
        }
        powerPlayer.stop();
    }

    // destroy current player
    @Override
    public synchronized void destroy() {
        CallerLogger.debug(TAG, "destroy");
        // The purge is queued before the engine is released. Because this method holds the lock
        // and nulls powerPlayer, any event handled afterwards stops at dispatchMessage's null
        // check or is removed by the purge.
        postEmptyMessage(eventHandler, -100);

        /* Novel DRM */
        if (null != drmLocalUrl) {
            // Stops the local data source that prepareForUrl created through the agent.
            ProDRMAgent.getInstance().stopDataSource(drmLocalUrl);
        }

        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "destroy powerPlayer is null");
            return;
        }
        powerPlayer.release();
        // From here on, every guarded method returns early until initPlayer creates a new engine.
        powerPlayer = null;
    }

    // mute or unmute
    @Override
    public synchronized void setMute(boolean mute) {
        // Mute and volume travel together in one PEVolume, so the last volume from setVolume (5000
        // by default) is resent with the flag.
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "setMute powerPlayer is null");
            return;
        }
        PEVolume peVolume = new PEVolume();
        peVolume.setMute(mute);
        // need set volume when set mute
        peVolume.setVolume(volume);

        // Saved so that setVolume keeps the current mute state when it sends a new level.
        this.mute = mute;
        powerPlayer.setProperty(InfoKey.SET_VOLUME, peVolume);
    }

    // set audio volume ,from 0.0 to 1.0
    @Override
    public synchronized void setVolume(float volumetoSet) {
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "setVolume powerPlayer is null");
            return;
        }
        PEVolume peVolume = new PEVolume();
        // Scales 0.0–1.0 to 0–10000 and truncates; for example, 0.5 gives 5000 and 0.33333 gives
        // 3333.
        volume = (int) (volumetoSet * 10000.0F);
        peVolume.setVolume(volume);
        peVolume.setMute(mute);
        powerPlayer.setProperty(InfoKey.SET_VOLUME, peVolume);
    }

    @Override
    public synchronized void setScalingMode(HCPScalingMode scalingMode) {
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "setScalingMode powerPlayer is null");
            return;
        }
        // Only the two listed modes map to engine values; any other mode sends nothing.
        if (scalingMode == HCPScalingMode.SCALING_MODE_KEEP_ASPECT) {
            // 0 means keep aspect
            powerPlayer.setProperty(InfoKey.SCALE_MODE, 0);
        } else if (scalingMode == HCPScalingMode.SCALING_MODE_STRETCH_FILL) {
            // 1 means stretch full
            powerPlayer.setProperty(InfoKey.SCALE_MODE, 1);
        }
    }

    @Override
    public synchronized HCPVideoTrackInfo[] getAllVideoTrackInfo() {
        // Stays null, and is returned as null, when there is no engine or the bitrate list is
        // missing or empty.
        VideoTrackInfo[] trackInfoArray = null;

        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "getAllVideoTrackInfo powerPlayer is null");
            return trackInfoArray;
        }

        // get all bitrate
        int[] bitrates = (int[]) powerPlayer.getProperty(PlayerAttribute.MEDIA_BITRATES);
        if (bitrates == null || bitrates.length <= 0) {
            return trackInfoArray;
        }

        CallerLogger.debug(TAG, "bitrates length" + bitrates.length);
        // bitrates to array
        trackInfoArray = new VideoTrackInfo[bitrates.length];

        int i = 0;
        // Ids are assigned by position on every call. For bitrates [800000, 1500000, 3000000] the
        // tracks are 100, 101 and 102, so an id names a position in the engine's current list.
        int trackId = 100; // video track IDs start at 100

        for (int bitrate : bitrates) {
            trackInfoArray[i] = new VideoTrackInfo();
            trackInfoArray[i].trackId = trackId++;
            trackInfoArray[i].bitrate = bitrate;
            i++;
        }
        return trackInfoArray;
    }

    @Override
    public synchronized HCPVideoTrackInfo getCurrentVideoTrackInfo() {
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "getCurrentVideoTrackInfo powerPlayer is null");
            return null;
        }
        // Matches by bitrate and returns the first equal track. With no list or no match, an empty
        // track (id -1, bitrate 0) is returned; a missing engine gives null.
        HCPVideoTrackInfo[] totalTrack = getAllVideoTrackInfo();
        if (totalTrack == null) {
            return new VideoTrackInfo();
        }
        int currentBitrate = (Integer) powerPlayer.getProperty(PlayerAttribute.PLAY_BITRATE);
        for (HCPVideoTrackInfo track : totalTrack) {
            if (track.getBitrate() == currentBitrate) {
                return track;
            }
        }
        return new VideoTrackInfo();
    }

    @Override
    public synchronized void setVideoTrack(int trackId) {
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "setVideoTrack powerPlayer is null");
            return;
        }

        HCPVideoTrackInfo[] totalTracks = getAllVideoTrackInfo();
        if (totalTracks == null) {
            return;
        }

        // An unknown id sends nothing. For a match, the config decides whether the bitrate is
        // switched smoothly or designated directly.
        for (HCPVideoTrackInfo track : totalTracks) {
            if (track.getTrackId() == trackId) {
                // get the tracks whose id is the some as the choosed
                if (config.getSmoothSwitchVideoTrack()) {
                    powerPlayer
                        .setProperty(InfoKey.SWITCH_BANDWIDTH_SMOOTH, track.getBitrate());
                } else {
                    powerPlayer.setProperty(
                        InfoKey.DESIGNATED_BITRATE, track.getBitrate());
                }
                break;
            }
        }
    }

    @Override
    public synchronized HCPSubtitleTrackInfo[] getAllSubtitleTrackInfo() {
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "getAllSubtitleTrackInfo powerPlayer is null");
            return null;
        }

        // Each subtitle string becomes one track and is used as both its name and its language.
        String[] subTitles = (String[]) powerPlayer.getProperty(PlayerAttribute.SUBTITLES_TRACK_INFO);
        if (subTitles == null) {
            return null;
        }

        SubtitleTrackInfo[] trackInfoArray = new SubtitleTrackInfo[subTitles.length];

        int i = 0;
        // Subtitle ids start at 300 in list order; for example, ["en", "fr"] gives 300 and 301.
        int trackId = 300; // use track ID

        for (String name : subTitles) {
            trackInfoArray[i] = new SubtitleTrackInfo();
            trackInfoArray[i].trackId = trackId++;
            trackInfoArray[i].name = name;
            trackInfoArray[i].language = name;
            i++;
        }

        return trackInfoArray;
    }

    @Override
    public synchronized HCPSubtitleTrackInfo getCurrentSubtitleTrackInfo() {
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "getCurrentSubtitleTrackInfo powerPlayer is null");
            return null;
        }
        HCPSubtitleTrackInfo[] totalTrack = getAllSubtitleTrackInfo();
        if (totalTrack == null) {
            return new SubtitleTrackInfo();
        }
        // The current subtitle is found by name with TextUtils.equals, which also treats two nulls
        // as equal. If nothing matches, an empty track with id -1 is returned.
        String currentTrack = (String) powerPlayer
            .getProperty(PlayerAttribute.PRESENT_SUBTITLE);
        for (HCPSubtitleTrackInfo track : totalTrack) {
            if (TextUtils.equals(track.getName(), currentTrack)) {
                return track;
            }
        }
        return new SubtitleTrackInfo();
    }

    @Override
    public synchronized void setSubtitleTrack(int trackId) {
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "setSubtitleTrack powerPlayer is null");
            return;
        }

        HCPSubtitleTrackInfo[] totalTracks = getAllSubtitleTrackInfo();
        if (totalTracks == null) {
            return;
        }
        for (HCPSubtitleTrackInfo track : totalTracks) {
            // The engine switches subtitles by the track's name, not its id.
            if (track.getTrackId() == trackId) {
                powerPlayer
                    .setProperty(InfoKey.SWITCH_SUBTITLES_TRACK,
                        track.getName());
                break;
            }
        }
    }

    @Override
    public synchronized long getTotalDownloadByteNum() {
        if (powerPlayer == null) {
            return 0;
        }
        return powerPlayer.getTotalDownloadByteNum();
    }

    @Override
    public void setLoop(boolean isLoop) {
        CallerLogger.debug(TAG, "setloop:" + isLoop);
        // Stored even without an engine and without the lock; dispatchMessage reads it when a
        // completion arrives.
        this.loop = isLoop;
    }

    @Override
    public synchronized void setOnPreparedListener(HuaweiCloudPlayer.OnPreparedListener listener) {
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "setOnPreparedListener powerPlayer is null");
            return;
        }
        // The adapter, not the client listener, is registered with the engine. The engine's
        // callback is posted and then delivered to this listener on the main looper; the other
        // setters follow the same pattern.
        preparedListener = listener;
        powerPlayer.addOnPreparedListener(this);
    }

    @Override
    public synchronized void setOnCompletionListener(HuaweiCloudPlayer.OnCompletionListener listener) {
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "setOnCompletionListener powerPlayer is null");
            return;
        }
        completionListener = listener;
        powerPlayer.addOnCompletionListener(this);
    }

    @Override
    public synchronized void setOnBufferingUpdateListener(HuaweiCloudPlayer.OnBufferingUpdateListener listener) {
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "setOnBufferingUpdateListener powerPlayer is null");
            return;
        }
        bufferingUpdateListener = listener;
        powerPlayer
            .addOnBufferingUpdateListener(this);
    }

    @Override
    public synchronized void setOnVideoSizeChangedListener(HuaweiCloudPlayer.OnVideoSizeChangedListener listener) {
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "setOnVideoSizeChangedListener powerPlayer is null");
            return;
        }
        videoSizeChangedListener = listener;
        powerPlayer
            .addOnVideoSizeChangedListener(this);
    }

    @Override
    public synchronized void setOnErrorListener(HuaweiCloudPlayer.OnErrorListener listener) {
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "setOnErrorListener powerPlayer is null");
            return;
        }
        errorListener = listener;
        powerPlayer.addOnErrorListener(this);
    }

    @Override
    public synchronized void setOnUpdateSubtitleListener(HuaweiCloudPlayer.OnUpdateSubtitleListener listener) {
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "setOnErrorListener powerPlayer is null");
            return;
        }
        updateSubtitleListener = listener;
        powerPlayer
            .addOnUpdateSubtitleListener(this);
    }

    @Override
    public synchronized void setOnInfoListener(HuaweiCloudPlayer.OnInfoListener listener) {
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "setOnInfoListener powerPlayer is null");
            return;
        }
        infoListener = listener;
        powerPlayer.addOnInfoListener(this);
    }

    @Override
    public synchronized void setVrDisplay(Surface vrSurface, Surface vrFovSurface) {
        // Stored before the engine check, so VR surfaces given before initPlayer or before prepare
        // are applied later by prepareForUrl.
        this.vrSurface = vrSurface;
        this.vrFovSurface = vrFovSurface;

        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "setVrDisplay powerPlayer is null");
            return;
        }
        // set x, y, width, height
        powerPlayer.setSurface(vrSurface, new Rect(0, 0, 1000, 800));
        if (vrFovSurface != null) {
            powerPlayer
                .setProperty(InfoKey.SET_FOV_WINDOW, vrFovSurface);
        }
    }

    @Override
    public synchronized void setOrientation(double longitude, double latitude) {
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "setOrientation powerPlayer is null");
            return;
        }
        // A change is dropped when both offsets are below 0.5. For example, from (10.0, 20.0) a
        // request for (10.3, 20.4) sends nothing, while (10.6, 20.0) differs by 0.6 in longitude
        // and is sent.
        double longitudeOffset = Math.abs(coordinate.getLongitude() - longitude);
        double latitudeOffset = Math.abs(coordinate.getLatitude() - latitude);
        if (longitudeOffset < 0.5 && latitudeOffset < 0.5) {
            return;
        }
        // The stored coordinate changes only when a value is sent, so small moves add up until one
        // passes the threshold.
        coordinate.setLatitude(latitude);
        coordinate.setLongitude(longitude);
        powerPlayer.setProperty(InfoKey.SET_LONGI_LATI_RAD, coordinate);
    }

    @Override
    public synchronized long getVrFovMask(long fov) {
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "getVrFovMask powerPlayer is null");
            return 0;
        }
        return powerPlayer.getVrFovMask(fov);
    }

    @Override
    public synchronized byte[] getVrFovTileArray(long fov) {
        if (powerPlayer == null) {
            CallerLogger.debug(TAG, "getVrFovTileArray mPlayer is null");
            return null;
        }

        CallerLogger.error(TAG,
            "getVrFovTileArray begin");

        byte[] pTileArray = powerPlayer.getVrFovTileArray(fov);

        CallerLogger.error(TAG,
            "getVrFovTileArray end" + pTileArray);

        return pTileArray;
    }

    @Override
    public void onPreparing(PlayerBase p) {
        CallerLogger.debug(TAG, "onPreparing");
        // Engine callbacks like this one are only posted from here, never delivered directly.
        // Preparing takes the same code 3 path as onBufferingUpdate, with 0 as the value.
        postMessageWithArg(eventHandler, 3, 0);
    }

    @Override
    public void onVideoSizeChanged(PlayerBase p, int width, int height) {
        CallerLogger.debug(TAG, "onVideoSizeChanged: w " + width + " h" + height);
        // Width goes in arg1 and height in arg2, and both reach the client listener unchanged.
        postMessage(eventHandler, 5, width, height);
    }

    @Override
    public void onSeekComplete(PlayerBase p) {
        CallerLogger.debug(TAG, "onSeekComplete");
    }

    @Override
    public void onSeekStart(PlayerBase p) {
        CallerLogger.debug(TAG, "onSeekStart");
    }

    @Override
    public boolean onInfo(PlayerBase p, int info, int extra, Object obj) {
        CallerLogger.debug(TAG, "onInfo what:" + info + " extra:" + extra);
        // The info code goes in arg1 and the object in obj; extra is only logged.
        postMessageWithObj(eventHandler, 200, info, obj);
        return false;
    }

    @Override
    public boolean onError(PlayerBase p, int errorType, int errorCode, Object obj) {
        CallerLogger.debug(TAG, "onError what:" + errorType + " extra:" + errorCode);
        // The posted type and code are only logged later; the client receives the engine's
        // getErrorCode instead.
        postMessage(eventHandler, 100, errorType, errorCode);
        return false;
    }

    @Override
    public void onBufferingUpdate(PlayerBase p, int percent) {
        CallerLogger.debug(TAG, "onBufferingUpdate percent:" + percent);
        // The percentage goes in arg1 and reaches the client unchanged.
        postMessageWithArg(eventHandler, 3, percent);
    }

    @Override
    public void onStartPlaying(PlayerBase p) {
        CallerLogger.debug(TAG, "onStartPlaying");
    }

    @Override
    public void onCompletion(PlayerBase p) {
        CallerLogger.debug(TAG, "onCompletion");
        // Carries no data; dispatchMessage decides on the main looper whether to replay or notify.
        postEmptyMessage(eventHandler, 2);
    }

    @Override
    public void onPrepared(PlayerBase p) {
        CallerLogger.debug(TAG, "onPrepared");
        // Carries no data; dispatchMessage notifies the client and then applies auto start.
        postEmptyMessage(eventHandler, 1);
    }

    @Override
    public boolean onUpdateSubtitle(PlayerBase p, int id, HCPSubtitle obj) {
        CallerLogger.debug(TAG, "onUpdateSubtitle index:" + obj.index + " isShow=" + obj.isShow + " str:" + obj.subtitle);
        postMessageWithObj(eventHandler, 18, id, obj);
        return true;
    }

    /**
     * Track value handed to clients, with its fields set directly by the outer class. The defaults
     * (id -1, bitrate 0) are what getCurrentVideoTrackInfo returns when no track matches.
     */
    private class VideoTrackInfo implements HCPVideoTrackInfo {
        private int trackId = -1;
        private int bitrate = 0;

        @Override
        public int getTrackId() {
            return trackId;
        }

        @Override
        public int getBitrate() {
            return bitrate;
        }
    }

    /**
     * Subtitle track handed to clients. The defaults (id -1, empty name and language) are returned
     * when no current subtitle matches.
     */
    private class SubtitleTrackInfo implements HCPSubtitleTrackInfo {
        private int trackId = -1;
        private String name = "";
        private String language = "";

        @Override
        public int getTrackId() {
            return trackId;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getLanguage() {
            return language;
        }
    }
}
