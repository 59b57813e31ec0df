/*
 * Numbers each trace record kind from 1 to 21 in declaration order, so each key equals the ordinal
 * plus one; getKey gives the number written as the record's status.
 */
package com.huawei.playerinterface;

/**
 * The playback events that TraceReporter writes; the key is the record's status in the trace.
 */
public enum TraceEvent {
    /**
     * PowerPlayer writes BEGIN in prepare and END in release, so these two bracket a session's
     * records.
     */
    TRACE_EVENT_TYPE_BEGIN(1),
    TRACE_EVENT_TYPE_END(2),
    TRACE_EVENT_MEDIA_INFO(3),
    TRACE_EVENT_PLAY(4),
    TRACE_EVENT_PAUSE(5),
    TRACE_EVENT_SEEK(6),
    TRACE_EVENT_SUSPEND(7),
    TRACE_EVENT_RESUME(8),
    TRACE_EVENT_TYPE_BUFFER(9),
    TRACE_EVENT_CPU_MEM(10),
    TRACE_EVENT_ON_EERROR(11),
    TRACE_EVENT_BANDWIDTH_CHANGE(12),
    TRACE_EVENT_BITRATE_RANGE(13),
    TRACE_EVENT_SWITCH_BANDWIDTH(14),
    TRACE_EVENT_SMOOTH_SWITCH_BANDWIDTH(15),
    TRACE_EVENT_PLAY_SPEED(16),
    TRACE_EVENT_FOV_QUALITY_CHANGE(17),
    TRACE_EVENT_NETWORK_CHANGE(18),
    TRACE_EVENT_SWITCH_AUDIO(19),
    TRACE_EVENT_SWITCH_SBUTITLE(20),
    TRACE_EVENT_RENDER_FPS(21);

    private final int key;

    TraceEvent(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
