package com.huawei.cloudplayer.sdk;

/**
 * One subtitle line: shown when isShow is true, hidden when false.
 */
public class HCPSubtitle {
    /**
     * The fields are public and mutable, which is why PlayerBase hands listeners a separate copy.
     */
    public int index;
    public boolean isShow;
    public String subtitle;

    public HCPSubtitle(int index, boolean isShow, String subtitle) {
        this.index = index;
        this.isShow = isShow;
        this.subtitle = subtitle;
    }
}
