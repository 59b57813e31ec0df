/*
 * Writes Android log lines under one fixed tag, puts the caller's tag in brackets in front of each
 * message, and filters the lines by the shared static logLevel.
 */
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
     * When ProDRMAgent.LOG_DEBUG is true the level is DEBUG (3), and debug and above get through.
     * Otherwise it is ERROR (6), and only error() logs, since 6 <= 6 holds while warn's 6 <= 5
     * fails. The field is public and can be changed at run time.
     */
    public static int logLevel = (ProDRMAgent.LOG_DEBUG) ? Logger.DEBUG : Logger.ERROR;

    /**
     * Each method logs only when level is at or below its own priority, so raising logLevel silences
     * the lower ones.
     */
    public static void verbose(String tag, String msg) {
        if (logLevel <= VERBOSE) {
            // For tag "Net" and msg "up" the line reads "[Net]up" under the tag [TestDrmInternal].
            Log.v("[TestDrmInternal]", "[" + tag + "]" + msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (logLevel <= DEBUG) {
            Log.d("[TestDrmInternal]", "[" + tag + "]" + msg);
        }
    }

    public static void info(String tag, String msg) {
        if (logLevel <= INFO) {
            Log.i("[TestDrmInternal]", "[" + tag + "]" + msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (logLevel <= WARN) {
            Log.w("[TestDrmInternal]", "[" + tag + "]" + msg);
        }
    }

    public static void error(String tag, String msg) {
        if (logLevel <= ERROR) {
            Log.e("[TestDrmInternal]", "[" + tag + "]" + msg);
        }
    }

}
