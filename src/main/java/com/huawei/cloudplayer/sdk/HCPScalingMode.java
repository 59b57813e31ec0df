/*
 * Two ways a video can fill its display: keep aspect or stretch.
 */
package com.huawei.cloudplayer.sdk;

public enum HCPScalingMode {
    SCALING_MODE_KEEP_ASPECT,
    SCALING_MODE_STRETCH_FILL
}
