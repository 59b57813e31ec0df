/*
 * Holds the settings an app passes in one object: the decoder choice, start position, media kind,
 * DRM kind and its parameters, auto-start, and how video track switches are made. Each field has a
 * plain getter and setter with no checks, so any value, null included, is stored as given.
 */
package com.huawei.cloudplayer.sdk;

/**
 * Player settings that an app hands to setConfig.
 */
public class HCPConfig {
    public enum DrmType {
        DRM_TYPE_SELNONEX
    }

    /**
     * Defaults to true until an app sets it.
     */
    private boolean hardwareDecoder = true;
    private long bookmark = 0;
    private HCPMediaType mediaType = HCPMediaType.MEDIA_TYPE_VOD;
    /**
     * Null means no DRM type is chosen; the enum declares only one.
     */
    private DrmType drmType = null;
    /**
     * Starts as an empty array rather than null, so its length can be read before any set.
     */
    private String[] drmParam = new String[0];
    private boolean autoStart = false;
    private boolean smoothSwitchVideoTrack = false;

    public boolean getHardwareDecoder() {
        return hardwareDecoder;
    }

    public void setHardwareDecoder(boolean hardwareDecoder) {
        this.hardwareDecoder = hardwareDecoder;
    }

    public long getBookmark() {
        return bookmark;
    }

    public void setBookmark(long bookmark) {
        this.bookmark = bookmark;
    }

    public HCPMediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(HCPMediaType mediaType) {
        this.mediaType = mediaType;
    }

    public DrmType getDrmType() {
        return drmType;
    }

    public void setDrmType(DrmType drmType) {
        this.drmType = drmType;
    }

    /**
     * For DRM_TYPE_SELNONEX: the DRM server, then one unused entry, then the content parameter.
     */
    public String[] getDrmParam() {
        return drmParam;
    }

    public void setDrmParam(String[] drmParam) {
        this.drmParam = drmParam;
    }

    public boolean getAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean getSmoothSwitchVideoTrack() {
        return smoothSwitchVideoTrack;
    }

    public void setSmoothSwitchVideoTrack(boolean smoothSwitchVideoTrack) {
        this.smoothSwitchVideoTrack = smoothSwitchVideoTrack;
    }
}
