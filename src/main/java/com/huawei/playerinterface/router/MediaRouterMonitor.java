package com.huawei.playerinterface.router;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

/**
 * Watches the network while a player plays and reports each change to the player's handler as
 * message 300, with the new network's type in arg1 (-1 for none).
 */
public class MediaRouterMonitor extends BroadcastReceiver {
    private static final int MSG_NETWORK_CHANGE = 300;

    private final Context context;
    private final Handler handler;

    public MediaRouterMonitor(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void start() {
        // start and stop must pair, because unregisterReceiver throws IllegalArgumentException for
        // a receiver that is not registered.
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stop() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // A network that exists but is not connected is reported as -1, like no network at all.
        int type = network != null && network.isConnected() ? network.getType() : -1;
        // arg2 is always 0.
        handler.obtainMessage(MSG_NETWORK_CHANGE, type, 0).sendToTarget();
    }
}
