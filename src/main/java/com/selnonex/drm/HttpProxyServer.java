/*
 * Runs a loopback HTTP proxy on its own thread: run() binds a server socket, publishes the port to
 * UrlUtils, starts a dispatcher thread and then accepts player connections. Accepted sockets pass
 * through a one-slot queue, and the dispatcher hands each one to an IptvCipher task on a
 * two-thread pool. The static running flag is shared by the accept loop and the dispatcher, and
 * both loop only while it is true. startProxy() is the entry point, since it guards against
 * starting the thread a second time.
 */
package com.selnonex.drm;

import com.selnonex.util.Logger;
import com.selnonex.util.UrlUtils;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Local HTTP proxy bound to loopback only. ProDRMAgent.init starts it through startProxy().
 */
public class HttpProxyServer extends Thread implements CountProvider {
    private DRMAgent agent = null;
    private ServerSocket serverSocket = null;
    /**
     * Static and volatile so the dispatcher thread sees the value the accept thread sets; it
     * becomes true only after a successful bind.
     */
    private static volatile boolean running = false;
    /**
     * Capacity 1: at most one accepted connection waits for dispatch, and a newer connection
     * displaces it.
     */
    private LinkedBlockingQueue<Socket> socketQueue = new LinkedBlockingQueue<>(1);
    /**
     * Two core and two maximum threads with an unbounded deque, so extra tasks wait rather than
     * being rejected.
     */
    private ThreadPoolExecutor workerPool = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<Runnable>());
    /**
     * Static start port; run() raises it by one for each busy port, so after a successful bind it
     * holds the bound port.
     */
    public static int currentPort = 38090;
    private static String[] storagePermissions = new String[] {"android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE"};


    public HttpProxyServer(DRMAgent agent){
        this.agent = agent;
    }

    @Override
    public void run() {

        // 端口被占用时依次尝试后续端口，最多 100 个
        for (int i = 0; i < 100; i++) {
            try {
                // Backlog 50, loopback address only. Example: with 38090 and 38091 busy, two
                // BindExceptions raise currentPort to 38092, and the third pass binds there.
                serverSocket = new ServerSocket(currentPort, 50, InetAddress.getLoopbackAddress());
                Logger.info("HttpProxyC", "Create ServerSocket success! currentPort = " + currentPort);
                break;
            } catch (BindException e) {
                Logger.error("HttpProxyC", "Port:" + currentPort + " already in use");
                currentPort++;
                // The hundredth failure covers 38090 to 38189; the thread then ends without
                // setting running, so no dispatcher is started.
                if (i == 99){
                    Logger.error("HttpProxyC", "please check that ports are not occupied between 38090 and 38189 ");
                    e.printStackTrace();
                    return;
                }

            } catch (IOException e) {
                // Any IOException other than BindException ends the thread at once, without trying
                // further ports.
                Logger.error("HttpProxyC", "Create ServerSocket failure！ errMessage = " + e.getMessage());
                e.printStackTrace();
                return;
            }
        }

        // Published before any connection is accepted, so URLs built afterwards can carry the
        // bound port.
        UrlUtils.setPort(currentPort);

        running = true;
        new ProxyWorkerThread().start();
        while (running) {
            try {
                Socket accept = serverSocket.accept();
                Logger.debug("HttpProxyC", "receive request from player, mSocketQuent Size =" + socketQueue.size());
                // A connection still waiting for dispatch is closed, so the new socket can take
                // the single slot.
                if (!socketQueue.isEmpty()) {
                    socketQueue.take().close();
                    Logger.error("HttpProxyC", "close old Socket Success");
                }
                Logger.info("HttpProxyC", "mSocketQuent putPrepare");
                socketQueue.put(accept);
                Logger.info("HttpProxyC", "mSocketQuent putSuccess");
            } catch (IOException | InterruptedException e) {
                // Accept and queue errors are logged, and the loop carries on while running holds.
                Logger.error("HttpProxyC", "serverSocket Error:" + e.getMessage());
            }
        }

        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error("HttpProxyC", "IOException = " + e.getMessage());
        }
    }

    @Override
    public int startProxy() {
        // A thread starts once only: a second call before the bind, or after a failed one,
        // starts nothing.
        if (!running && getState() == State.NEW){
            this.start();
            Logger.info("HttpProxyC", "HttpProxy will running");

        }else {
            Logger.info("HttpProxyC", "HttpProxy already running");
        }
        // Returns the static currentPort as it stands at this moment, whether or not a thread was
        // started.
        return currentPort;
    }

    /**
     * Dispatcher that moves queued sockets into the worker pool, but only while fewer than two
     * pool tasks are active.
     */
    private class ProxyWorkerThread extends Thread {
        @Override
        public void run() {
            while (running) {
                // 线程池未满时取出待处理的请求
                if (workerPool.getActiveCount() < 2) {
                    try {
                        Logger.info("HttpProxyC", "WorkerThread run() prepare");
                        // take() blocks until the accept loop queues a socket.
                        Socket socket = socketQueue.take();
                        Logger.info("HttpProxyC", "WorkerThread run() start");
                        workerPool.execute(new IptvCipher(socket));
                        Logger.info("HttpProxyC", "WorkerThread run() Working");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Logger.error("HttpProxyC", "InterruptedException = "+e.getMessage());
                    }
                }
                try {
                    // The 10 ms pause keeps the loop from spinning while both pool threads are
                    // busy.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Logger.error("HttpProxyC", "InterruptedException = "+e.getMessage());
                }
            }
        }
    }


}
