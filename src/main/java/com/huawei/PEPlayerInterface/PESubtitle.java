package com.huawei.PEPlayerInterface;

/**
 * A subtitle cue from the engine: its text and how long it shows, in milliseconds.
 */
public class PESubtitle {
    public final String text;
    /**
     * Milliseconds; notifySubtitle adds this to the position at arrival to find when the cue is
     * over.
     */
    public final long duration;

    public PESubtitle(String text, long duration) {
        this.text = text;
        this.duration = duration;
    }
}
