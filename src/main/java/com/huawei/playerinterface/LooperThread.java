/*
 * Runs on its own thread: it prepares a Looper there, gives the player a Handler that routes
 * messages to its handleMessage, and blocks in the loop until an exit message quits it.
 */
package com.huawei.playerinterface;

import android.os.Handler;
import android.os.Looper;

import com.huawei.player.dmpbase.CallerLogger;

class LooperThread implements Runnable {
    final PlayerLogic playerLogic;

    LooperThread(PlayerLogic player) {
        playerLogic = player;
    }

    public void run() {
        CallerLogger.info(PlayerLogic.TAG, "InstanceId:" + playerLogic.playerInstanceId + " PlayerLogic thread start.");
        Looper.prepare();
        playerLogic.eventHandler = new Handler(new MessageCallback(this));
        Looper.loop();
        CallerLogger.info(PlayerLogic.TAG, "InstanceId:" + playerLogic.playerInstanceId + " PlayerLogic thread to exit.");
    }
}
