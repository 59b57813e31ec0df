/*
 * Declares the playback API an app codes against: configuration, display, the prepare, start,
 * pause, seek, stop and destroy controls, volume and scaling, video and subtitle track choice, the
 * download total, VR output and one listener per event kind. Nothing is implemented here; every
 * method is abstract, so all behavior comes from a subclass.
 */
package com.huawei.cloudplayer.sdk;

import android.view.Surface;
import android.view.View;

/**
 * The cloud player API that an app plays through; listeners are called on the main thread.
 */
public abstract class HuaweiCloudPlayer {
    /**
     * Each listener receives the player that raised the event, so one listener object can serve
     * several players.
     */
    public interface OnPreparedListener {
        void onPrepared(HuaweiCloudPlayer player);
    }

    public interface OnCompletionListener {
        void onCompletion(HuaweiCloudPlayer player);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(HuaweiCloudPlayer player, int percent);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(HuaweiCloudPlayer player, int width, int height);
    }

    public interface OnErrorListener {
        /**
         * A failure arrives with both a numeric code and a message string.
         */
        void onError(HuaweiCloudPlayer player, int errorCode, String message);
    }

    public interface OnInfoListener {
        void onInfo(HuaweiCloudPlayer player, int info, Object obj);
    }

    public interface OnUpdateSubtitleListener {
        /**
         * The id is passed alongside the HCPSubtitle, which carries its own index field.
         */
        void onUpdateSubtitle(HuaweiCloudPlayer player, HCPSubtitle subtitle, int id);
    }

    public abstract void setConfig(HCPConfig config);

    public abstract void setDisplay(View view);

    public abstract boolean isPlaying();

    public abstract int getBufferedLength();

    public abstract long getDuration();

    public abstract long getCurrentPosition();

    public abstract void prepareForUrl(String url);

    public abstract void start();

    public abstract void pause();

    public abstract void seek(long seekPosition);

    public abstract void stop();

    public abstract void destroy();

    public abstract void setMute(boolean mute);

    public abstract void setVolume(float volume);

    public abstract void setScalingMode(HCPScalingMode scalingMode);

    public abstract HCPVideoTrackInfo[] getAllVideoTrackInfo();

    public abstract HCPVideoTrackInfo getCurrentVideoTrackInfo();

    public abstract void setVideoTrack(int trackId);

    public abstract HCPSubtitleTrackInfo[] getAllSubtitleTrackInfo();

    public abstract HCPSubtitleTrackInfo getCurrentSubtitleTrackInfo();

    public abstract void setSubtitleTrack(int trackId);

    public abstract long getTotalDownloadByteNum();

    public abstract void setLoop(boolean isLoop);

    /**
     * Each setter takes a single listener of its kind.
     */
    public abstract void setOnPreparedListener(OnPreparedListener listener);

    public abstract void setOnCompletionListener(OnCompletionListener listener);

    public abstract void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    public abstract void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    public abstract void setOnErrorListener(OnErrorListener listener);

    public abstract void setOnUpdateSubtitleListener(OnUpdateSubtitleListener listener);

    public abstract void setOnInfoListener(OnInfoListener listener);

    /**
     * Takes two surfaces at once: one for the VR picture and one for the field-of-view window.
     */
    public abstract void setVrDisplay(Surface vrSurface, Surface vrFovSurface);

    public abstract void setOrientation(double longitude, double latitude);

    public abstract long getVrFovMask(long fov);

    public abstract byte[] getVrFovTileArray(long fov);
}
