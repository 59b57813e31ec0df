/*
 * Two media kinds; HCPConfig starts with MEDIA_TYPE_VOD as its default.
 */
package com.huawei.cloudplayer.sdk;

public enum HCPMediaType {
    MEDIA_TYPE_VOD,
    MEDIA_TYPE_LIVE
}
