/*
 * Builds three lookup tables that turn an enum constant's ordinal into a small positive case
 * label, so that code can switch on InfoKey, PlayerAttribute and StreamType values through plain
 * integers. Each table is an int array with one slot per enum constant, and reading a slot is the
 * whole lookup: a switch on table[value.ordinal()] branches to the matching case. Slots for
 * constants not listed here stay 0, which matches no label from 1 upward and so falls to a default
 * branch. All filling happens once, during class initialization, before any caller can read the
 * arrays.
 */
package com.huawei.playerinterface;

import com.huawei.playerinterface.config.InfoKey;
import com.huawei.playerinterface.config.PlayerAttribute;

// Lookup tables from enum ordinals to switch case labels
class PlayerEnumSwitchMap {
    /**
     * Table for StreamType, indexed by ordinal. Only DASH (1) and HSS (2) get labels; every other
     * StreamType constant reads as 0. It is assigned near the end of the static block, after the
     * other two tables are filled.
     */
    static final int[] streamTypeSwitchMap;
    /**
     * Table for PlayerAttribute, indexed by ordinal, with labels 1 to 47. It is a blank final, so
     * Java requires the static block to assign it exactly once, before any element write.
     */
    static final int[] attributeSwitchMap;
    /**
     * Sized from InfoKey.values().length, so every InfoKey ordinal is a valid index and a lookup
     * never goes out of bounds. Because this initializer appears before the static block, it runs
     * first, and the block can write into the array straight away.
     */
    static final int[] infoKeySwitchMap = new int[InfoKey.values().length];

    static {
        // Each entry sits in its own try so that a NoSuchFieldError for a single constant skips
        // only that one write. That error is raised when a referenced enum constant is not present
        // in the loaded enum class. The remaining entries still get filled, and the missing
        // constant simply keeps label 0. Only NoSuchFieldError is caught, so any other error
        // thrown here still propagates out of class initialization.
        try {
            // Worked case: if PERFORMANCE_ADAPTIVE has ordinal k, slot k becomes 1, and a switch
            // on infoKeySwitchMap[key.ordinal()] takes its case 1 branch for that key. The labels
            // are numbered in the order the entries are written, not by ordinal.
            infoKeySwitchMap[InfoKey.PERFORMANCE_ADAPTIVE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.HTTP_MONITOR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SEGMENT_MONITOR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.BWSWITCH_MONITOR.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.NETWORK_SUSPEND.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_LOCALCACHE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_LOCALCACHE_PARAM.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_LOCALCACHE_THREAD_NUM.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_AUDIO_FADE_OUT.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_LOG_OUTPUT_DIR.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_LOG_LEVEL.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_VOLUME.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_VIDEO_SCALING.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_DOLBY_DAA_END_POINT.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_DOLBY_DAA_DAP_ONOFF.ordinal()] = 15;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_DOLBY_DAA_DIALOG_ENHANCEMENT.ordinal()] = 16;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_BUFFERING_SIZE_LIMIT.ordinal()] = 17;
        } catch (NoSuchFieldError e) {
        }
        try {
            // MAX_PLAYER_BITRATE (18) and MIN_PLAYER_BITRATE (19) get labels separate from
            // MAX_BITRATE (34) and MIN_BITRATE (35) further down. Each constant is its own case,
            // so a switch written against these tables must handle them separately.
            infoKeySwitchMap[InfoKey.MAX_PLAYER_BITRATE.ordinal()] = 18;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.MIN_PLAYER_BITRATE.ordinal()] = 19;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_QP_FOR_UVMOS_ENABLE.ordinal()] = 20;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.DEFAULT_BITRATE.ordinal()] = 21;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_VIDEO_FLIP.ordinal()] = 22;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_LONGI_LATI_RAD.ordinal()] = 23;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_FOV_WINDOW.ordinal()] = 24;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_VIDEO_ROTATION.ordinal()] = 25;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_THREE_TCP_THREADS.ordinal()] = 26;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_THREE_TCP_SLICE_SIZE.ordinal()] = 27;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SWITCH_BANDWIDTH_MODE.ordinal()] = 28;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.VIDEO_TYPE.ordinal()] = 29;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_PLAY_SPEED.ordinal()] = 30;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_LOW_LATENCY_CONTENT.ordinal()] = 31;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_AAC_MAX_OUT_CHANNEL.ordinal()] = 32;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.TSTV_LENGTH.ordinal()] = 33;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Separate label from MAX_PLAYER_BITRATE's 18. Swapping the two numbers would route
            // each key into the other's branch of any switch that reads this table.
            infoKeySwitchMap[InfoKey.MAX_BITRATE.ordinal()] = 34;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.MIN_BITRATE.ordinal()] = 35;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.DRM.ordinal()] = 36;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SCALE_MODE.ordinal()] = 37;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.DESIGNATED_BITRATE.ordinal()] = 38;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SWITCH_BANDWIDTH_SMOOTH.ordinal()] = 39;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Labels must stay unique within one table. If two constants shared a number, a switch
            // on this table could no longer tell them apart.
            infoKeySwitchMap[InfoKey.SWITCH_AUDIO_TRACK.ordinal()] = 40;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SWITCH_SUBTITLES_TRACK.ordinal()] = 41;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_CC_ONOFF.ordinal()] = 42;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.TIME_DIFF_UTC.ordinal()] = 43;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.PROXY_ON.ordinal()] = 44;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.HISTORY_PLAY_POINT.ordinal()] = 45;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.AUDIO_PREFER_LANG.ordinal()] = 46;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.TEXT_PREFER_LANG.ordinal()] = 47;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_PLAY_BUFFER_PARA.ordinal()] = 48;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_SIDXBOX_INIT_SEGEMENT_MERGE_DOWNLOAD.ordinal()] = 49;
        } catch (NoSuchFieldError e) {
        }
        try {
            // PLAY_RATE (50) and SET_PLAY_SPEED (30) are distinct constants with distinct labels.
            // Neither entry stands in for the other.
            infoKeySwitchMap[InfoKey.PLAY_RATE.ordinal()] = 50;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SUBTITLE_FONT_FILE_PATH.ordinal()] = 51;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_CC_SUBITITLE.ordinal()] = 52;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_SMPTE_LANGUAGE.ordinal()] = 53;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SWITCH_SMPTE_SUBTITLE.ordinal()] = 54;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_BLACK_SWITCH.ordinal()] = 55;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.ASPECT_RATIO_USER.ordinal()] = 56;
        } catch (NoSuchFieldError e) {
        }
        try {
            // NETWORK_RESUME has label 57 while NETWORK_SUSPEND has label 5. The numbering follows
            // the order of the entries here, so related keys need not have neighbouring labels.
            infoKeySwitchMap[InfoKey.NETWORK_RESUME.ordinal()] = 57;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.HLS_LIVE_PLAYLIST_SIZE_LIMIT.ordinal()] = 58;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_VISUALIZATION.ordinal()] = 59;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_BUFFERING_TIME.ordinal()] = 60;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_PE_SELECT.ordinal()] = 61;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_HTTP_LONG_CONNECTION.ordinal()] = 62;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_COOKIE.ordinal()] = 63;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_USER_AGENT.ordinal()] = 64;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_CLOSE_IPV6.ordinal()] = 65;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_X_ONLINE.ordinal()] = 66;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.USE_VR_SURFACE.ordinal()] = 67;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_VR_ROTATE.ordinal()] = 68;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_VR_ASPECT.ordinal()] = 69;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_CDN_DISASTER_RECOVERY.ordinal()] = 70;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_NO_CACHE.ordinal()] = 71;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_SURFACE_SIZE.ordinal()] = 72;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_SUBSCRIBE_ID.ordinal()] = 73;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_CONTENT_CODE.ordinal()] = 74;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_CONTENT_NAME.ordinal()] = 75;
        } catch (NoSuchFieldError e) {
        }
        try {
            infoKeySwitchMap[InfoKey.SET_PHYSICAL_DEVICE_ID.ordinal()] = 76;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Highest InfoKey label is 77. A newly handled key would take the next free number,
            // 78, and the switch that reads this table needs a matching case.
            infoKeySwitchMap[InfoKey.STOP_REQUEST_STREAM.ordinal()] = 77;
        } catch (NoSuchFieldError e) {
        }
        // Allocated only here, after the InfoKey entries. Since the field is a blank static final,
        // moving this assignment below the PlayerAttribute writes would stop the class from
        // compiling. Sizing by values().length keeps every ordinal in range.
        attributeSwitchMap = new int[PlayerAttribute.values().length];
        try {
            // Labels in this table restart at 1. They belong to a separate switch from the InfoKey
            // labels, so equal numbers across the two tables do not clash. For example, label 13
            // here and label 13 in infoKeySwitchMap are unrelated.
            attributeSwitchMap[PlayerAttribute.BUFFER_LENTH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.PLAY_BITRATE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.AUDIO_TRACK_INFO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Written with the enum constant's exact identifier. If that constant were absent from
            // the loaded PlayerAttribute class, the resulting NoSuchFieldError would leave this
            // slot at 0 and initialization would continue with the next entry.
            attributeSwitchMap[PlayerAttribute.VIDOE_FPS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.I_FRAME_NUM.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.VIDEO_DROPPED_FRAMES.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            // VIDEO_INFO_FPS (7) is a different constant from VIDOE_FPS (4), and each selects its
            // own case.
            attributeSwitchMap[PlayerAttribute.VIDEO_INFO_FPS.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.SMPTE_SWITCH_STATUS.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.CC_PRESENT_CCID.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.PRESENT_AUDIO.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.PLAYING_ABSOLUTE_TIME.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.CC_SWITCH.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            // DOLBY_DAA_END_POINT gets 13 here and, as an InfoKey constant, 14 in
            // infoKeySwitchMap. The same name in two enums keeps separate labels in separate
            // tables.
            attributeSwitchMap[PlayerAttribute.DOLBY_DAA_END_POINT.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.DOLBY_DAA_DAP_ONOFF.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.DOLBY_DAA_DIALOG_ENHANCEMENT.ordinal()] = 15;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.GET_QP_FOR_UVMOS.ordinal()] = 16;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.GET_PLAYING_TIME.ordinal()] = 17;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.GET_MEDIA_SEG_DURATION.ordinal()] = 18;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.GET_MEDIA_TYPE.ordinal()] = 19;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.GET_VIDEO_RENDER_TIMESTAMP.ordinal()] = 20;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.PRESENT_SUBTITLE.ordinal()] = 21;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.SUBTITLES_TRACK_INFO.ordinal()] = 22;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.SMPTE_PRESENT_ID.ordinal()] = 23;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.SMPTE_SUBTITLE_DATA.ordinal()] = 24;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.CC_SUBTITLE_DATA.ordinal()] = 25;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.REAL_TIME_BITRATE.ordinal()] = 26;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.MEDIA_CODEC_TYPE.ordinal()] = 27;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.PLAYER_VERSION.ordinal()] = 28;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.MEDIA_BITRATES.ordinal()] = 29;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.DOWNLOAD_SPEED.ordinal()] = 30;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.DOWNLOADED_SIZE.ordinal()] = 31;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Entries continue in the same pattern. Any PlayerAttribute constant not listed
            // between labels 1 and 47 reads as 0 from this table.
            attributeSwitchMap[PlayerAttribute.PLAYER_RECEIVED_BYTE_NUMBER.ordinal()] = 32;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.PRESENT_STATE.ordinal()] = 33;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.BITRATE_NUMBER.ordinal()] = 34;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.ORIGINAL_URL.ordinal()] = 35;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.FINAL_URL.ordinal()] = 36;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.PLAY_TYPE.ordinal()] = 37;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.BITRATE_IDENTIFIER.ordinal()] = 38;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.PLAYER_CHUNCK_SOURCE_IP.ordinal()] = 39;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.PLAYER_CHUNCK_SOURCE_PORT.ordinal()] = 40;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.PLAYER_CHUNCK_SOURCE_HOST.ordinal()] = 41;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.MEDIA_PLAYING_STATUS.ordinal()] = 42;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.LAST_ERROR.ordinal()] = 43;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.FIRST_PACKAGE_TIME.ordinal()] = 44;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.GET_VIDEO_FRAM.ordinal()] = 45;
        } catch (NoSuchFieldError e) {
        }
        try {
            attributeSwitchMap[PlayerAttribute.GET_CURRENT_DECODETYPE.ordinal()] = 46;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Highest PlayerAttribute label is 47. A new entry would use 48 and needs a matching
            // case in the switch that reads this table.
            attributeSwitchMap[PlayerAttribute.GET_PLAY_SESSIONID.ordinal()] = 47;
        } catch (NoSuchFieldError e) {
        }
        // Allocated last, sized by StreamType.values().length, so every StreamType ordinal is a
        // valid index even though only two slots are written.
        streamTypeSwitchMap = new int[StreamType.values().length];
        try {
            // A switch on streamTypeSwitchMap[type.ordinal()] takes case 1 for DASH.
            streamTypeSwitchMap[StreamType.DASH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            // HSS gets case 2. Any other StreamType value reads 0 and matches no label, so it
            // falls to the switch's default branch.
            streamTypeSwitchMap[StreamType.HSS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}
