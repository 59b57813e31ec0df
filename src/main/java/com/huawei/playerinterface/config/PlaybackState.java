package com.huawei.playerinterface.config;

/**
 * One playback session's state: PlayerInfo's url, position, duration and extras, plus what the
 * error handling and the trace records read.
 */
public class PlaybackState extends PlayerInfo {
    /**
     * Kept per session; the setter takes any value, so a reset to 0 is the caller's job.
     */
    private int errorCount = 0;
    private boolean prepared = false;
    /**
     * Null until setBitrates is called, so readers must check before using it.
     */
    private int[] bitrates = null;
    /**
     * Stays 0, the normal end, unless setEndType records an error type.
     */
    private int endType = 0;
    /**
     * A debugger attached to the player is reported as error type 111.
     */
    private final boolean debugErrorEnabled = true;

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public boolean isDebugErrorEnabled() {
        return debugErrorEnabled;
    }

    public void setPlayTime(long playTime) {
        // Play time and position are one value in PlayerInfo, so this moves the position.
        setPosition(playTime);
    }

    public int[] getBitrates() {
        return bitrates;
    }

    public void setBitrates(int[] bitrates) {
        this.bitrates = bitrates;
    }

    /**
     * 0 for VOD, 1 for live, as set through InfoKey.VIDEO_TYPE.
     */
    public int getStatus() {
        // Status and video type are the same value.
        return getVideoType();
    }

    /**
     * 1 when the stream itself is live, 0 when it has an end.
     */
    public int getPlayMode() {
        return isLive() ? 1 : 0;
    }

    public Object getInfo(InfoKey key) {
        return getExtra(key);
    }

    /**
     * 1 when InfoKey.DRM marks the stream as DRM protected.
     */
    public int getDrmType() {
        Object drm = getExtra(InfoKey.DRM);
        // A missing or non-Integer DRM extra reads as 0, the same as unprotected.
        return drm instanceof Integer ? (Integer) drm : 0;
    }

    public String getDrmUrl() {
        return getUrl();
    }

    public String getPlayUrl() {
        return getUrl();
    }

    public long getMediaDuration() {
        return getDuration();
    }

    /**
     * 0 for a normal end, else the error type that ended playback.
     */
    public int getEndType() {
        return endType;
    }

    public void setEndType(int endType) {
        this.endType = endType;
    }
}
