/*
 * Handler callback that passes each message delivered on the looper thread to
 * PlayerLogic.handleMessage.
 */
package com.huawei.playerinterface;

import android.os.Handler;
import android.os.Message;

class MessageCallback implements Handler.Callback {
    final LooperThread looperThread;

    MessageCallback(LooperThread looperThread)
    {
        this.looperThread = looperThread;
    }

    @Override
    public boolean handleMessage(Message message) {
        return looperThread.playerLogic.handleMessage(message);
    }
}
