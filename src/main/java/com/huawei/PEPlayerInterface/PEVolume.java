package com.huawei.PEPlayerInterface;

/**
 * Volume in 1/10000 steps (0 to 10000) and the mute flag, set together on the engine.
 */
public class PEVolume {
    /**
     * Not clamped here; a value outside 0 to 10000 reaches the engine as given.
     */
    private int volume;
    private boolean mute;

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }
}
