package com.selnonex.util;

import android.util.Log;

import com.selnonex.drm.ProDRMAgent;

public class Logger {
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;

    /**
     * Chosen once at class load, so changing ProDRMAgent.LOG_DEBUG afterwards has no effect,
     * although the public field can still be set directly.
     */
    public static int level = (ProDRMAgent.LOG_DEBUG) ? Logger.DEBUG : Logger.ERROR;

    /**
     * Each method logs only when level is at or below its own priority, so raising level silences
     * the lower ones.
     */
    public static void v(String tag, String msg) {
        if (level <= VERBOSE) {
            Log.v("[TestDrmInternal]", "[" + tag + "]" + msg);
        }
    }

    public static void d(String tag, String msg) {
        if (level <= DEBUG) {
            Log.d("[TestDrmInternal]", "[" + tag + "]" + msg);
        }
    }

    public static void i(String tag, String msg) {
        if (level <= INFO) {
            Log.i("[TestDrmInternal]", "[" + tag + "]" + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (level <= WARN) {
            Log.w("[TestDrmInternal]", "[" + tag + "]" + msg);
        }
    }

    public static void e(String tag, String msg) {
        if (level <= ERROR) {
            Log.e("[TestDrmInternal]", "[" + tag + "]" + msg);
        }
    }

}
