/*
 * Read-only view of one subtitle track: its id, name and language.
 */
package com.huawei.cloudplayer.sdk;

public interface HCPSubtitleTrackInfo {
    int getTrackId();

    String getName();

    String getLanguage();
}
