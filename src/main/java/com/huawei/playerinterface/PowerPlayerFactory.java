/*
 * Builds a PowerPlayer, whose constructor waits for its looper thread's handler.
 */
package com.huawei.playerinterface;

import android.content.Context;

public class PowerPlayerFactory {
    public static PowerPlayer createPlayer(Context context) {
        return new PowerPlayer(context);
    }
}
