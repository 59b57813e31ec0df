/*
 * Holds the mutable playback state of one player: source URL and token, position, duration,
 * bitrate, pause, live and completed flags, subtitle and audio choices, and an open-ended map of
 * extra values keyed by InfoKey. Callers write values through setters and read them back through
 * the matching getters, and the object does no validation or locking of its own. Values without a
 * dedicated field go through putExtra and getExtra, and getVideoType reads one of them with a
 * default. toFontStyle is a standalone helper that turns a font file path into a PEFontStyle.
 */
package com.huawei.playerinterface.config;

import com.huawei.PEPlayerInterface.PEFontStyle;

import java.util.HashMap;
import java.util.Map;

public class PlayerInfo {
    private String url;
    private String token;
    private int index = 0;
    private long position = 0;
    private int duration = 0;
    /**
     * Both bitrate and subtitleIndex start at -1 rather than 0 until their setters run.
     */
    private int bitrate = -1;
    private int quality = 0;
    private boolean paused = false;
    private int retryCount = 0;
    private boolean live = false;
    private boolean completed = false;
    private int lastError = 0;
    private int code;
    private String subtitle = null;
    private String audioLang = "";
    private boolean muted = false;
    private String referer = "";
    private boolean ready = false;
    private int subtitleIndex = -1;
    /**
     * A key that was never put reads back as null, and putting the same key again replaces its
     * value.
     */
    private Map<InfoKey, Object> extras = new HashMap<InfoKey, Object>();

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setSeekable(boolean seekable) {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getLastError() {
        return lastError;
    }

    public int getSubtitleIndex() {
        return subtitleIndex;
    }

    public void setSubtitleIndex(int subtitleIndex) {
        this.subtitleIndex = subtitleIndex;
    }

    public boolean isReady() {
        return ready;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getVideoType() {
        // VIDEO_TYPE must hold an Integer, or this cast throws ClassCastException; when the key is
        // absent the method returns 0.
        Integer i = (Integer) getExtra(InfoKey.VIDEO_TYPE);
        return i != null ? i : 0;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getAudioLang() {
        return audioLang;
    }

    public void setAudioLang(String audioLang) {
        this.audioLang = audioLang;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getReferer() {
        return this.referer;
    }

    public PEFontStyle toFontStyle(String path) {
        // Takes the file name after the last '/' and drops its extension, so "/fonts/sans.ttf"
        // gives the name "sans". A path with no '/', or whose only '/' is at index 0, returns
        // null.
        int separator = path.lastIndexOf('/');
        if (separator > 0) {
            String name = path.substring(separator + 1);
            int index = name.lastIndexOf('.');
            // A name with no dot, or with its only dot at index 0 such as ".ttf", is kept whole.
            if (index > 0) {
                return new PEFontStyle(name.substring(0, index), path, 6);
            } else {
                return new PEFontStyle(name, path, 6);
            }
        }
        return null;
    }

    public void removeExtra(InfoKey key) {
        extras.remove(key);
    }

    public void putExtra(InfoKey key, Object value) {
        extras.put(key, value);
    }

    public Object getExtra(InfoKey key) {
        return extras.get(key);
    }
}
