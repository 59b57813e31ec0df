/*
 * Lists the error kinds, each with a numeric code and a text; callers report getCode, as
 * PowerPlayer does for MEDIA_OPEN_FAILED and STREAM_INTERRUPT.
 */
package com.huawei.playerinterface;

/**
 * The error types a player reports, with their descriptions.
 */
public enum ErrorType {
    /**
     * Codes are not consecutive, so match on getCode, never on the ordinal.
     */
    MEDIA_OPEN_FAILED(1, "The stream could not be read"),
    DRM_ERROR(107, "DRM error"),
    BUFFER_LOW(110, "Buffer underrun"),
    UNDER_DEBUG(111, "A debugger is attached"),
    PLAYLIST_NOT_UPDATE(128, "The stream playlist is not updated"),
    STREAM_INTERRUPT(200, "The stream was interrupted");

    private final int code;
    private final String description;

    ErrorType(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
