/*
 * Keeps at most one UdpExpendWorker running. It passes the path to the worker as its key, along
 * with a port derived from the session id, and opening a session stops any previous worker first.
 */
package com.selnonex.drm;

import android.net.Uri;

import com.selnonex.util.Logger;

import io.netty.buffer.PooledByteBufAllocator;

/**
 * udp代理程序
 */
class UdpProxy implements SessionStream {

    private UdpExpendWorker expendThread;
    private long currentId;

    PooledByteBufAllocator allocator = PooledByteBufAllocator.DEFAULT;

    /**
     * Maps an id to a port from 12350 to 12399; for example, 1234 gives 12384. stop derives the
     * port the same way to match it.
     */
    private int portFor(long uniqueId) {
        return (int) (uniqueId % 50) + 12350;
    }

    @Override
    public int open(long uniqueId, String path, Uri uri) {
        Logger.info("UdpProxy", "===+++StartExpend");
        currentId = uniqueId;
        if (expendThread != null) {
            expendThread.stop();
            Logger.error("UdpProxy", "mExpendThread.stopThread()");
        }
        expendThread = new UdpExpendWorker(uniqueId, path, portFor(uniqueId), uri, allocator);
        expendThread.start();
        return portFor(uniqueId);
    }

    @Override
    public int stop(int localId) {
        // A localId of -1 stops whatever worker is running, and stopAll relies on this.
        if (expendThread != null && (localId == portFor(currentId) || localId == -1)) {
            expendThread.stop();
            expendThread = null;
        } else {
            Logger.error("UdpProxy", "StopExpend ignored! mExpendThread:" + expendThread + " port:" + localId + " localPort:" + portFor(currentId));
        }
        return 0;
    }

    @Override
    public int stopAll() {
        stop(-1);
        return 0;
    }

}
