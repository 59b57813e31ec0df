/*
 * Forwards a message to the Android log priority matching levels 0 to 3 when the level is at least
 * minLevel; minLevel is 0 here, and any other level is dropped silently.
 */
package com.huawei.player.dmpbase;

import android.util.Log;

public class LevelLogger {
    private static int minLevel = 0;

    // levels: 0 debug, 1 info, 2 warn, 3 error
    public static void log(int level, String tag, String msg)
    {
        if (minLevel <= level) {
            switch (level) {
                case 0: Log.d(tag, msg); break;
                case 1: Log.i(tag, msg); break;
                case 2: Log.w(tag, msg); break;
                case 3: Log.e(tag, msg); break;
            }
        }
    }

    static public void error(String tag, String msg) {
        log(3, tag, msg);
    }
}
