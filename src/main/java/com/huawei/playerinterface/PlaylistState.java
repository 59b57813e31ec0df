package com.huawei.playerinterface;

/**
 * The state of the playing playlist; a live stream paused for time shift (TSTV) stops updating.
 */
public class PlaylistState {
    /**
     * Set on pause only for a live stream and cleared on start; prepare makes a fresh state.
     */
    private boolean tstvPaused = false;

    public boolean isTstvPaused() {
        return tstvPaused;
    }

    public void setTstvPaused(boolean tstvPaused) {
        this.tstvPaused = tstvPaused;
    }
}
