/*
 * Lists three streaming formats, each known only by its name and ordinal.
 */
package com.huawei.playerinterface;

public enum StreamType {
    HLS, DASH, HSS
}
