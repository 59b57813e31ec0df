/*
 * Read-only view of one video track: its id and bitrate.
 */
package com.huawei.cloudplayer.sdk;

public interface HCPVideoTrackInfo {
    int getTrackId();

    int getBitrate();
}
