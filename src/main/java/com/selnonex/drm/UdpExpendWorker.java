/*
 * Receives UDP datagrams from a multicast group or a unicast address, decrypts them and sends them
 * again as UDP to a port on the local host. start() runs three threads linked by queues. The
 * receive thread gathers datagrams into pooled batch buffers for receiveQueue and writes one
 * deadline-and-length record per datagram into timeQueue. The decrypt thread decrypts each batch
 * and cuts the output back into datagrams by those records, placing them in sendQueue with their
 * deadlines. The send thread writes each datagram once its delay has run out, and stop() clears
 * the volatile flags, joins the threads and frees the queues and sockets.
 */
package com.selnonex.drm;

import android.net.Uri;
import android.os.Environment;
import android.os.Process;

import com.selnonex.util.Logger;
import com.selnonex.util.UrlUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.DelayQueue;

/**
 * UDP数据读取封装
 */
public class UdpExpendWorker {

    /**
     * Only the receive loop reads this flag, while the decrypt and send loops read running. Both
     * flags are volatile, so a change made by another thread is seen on the next loop pass.
     */
    private volatile boolean receiveRunning;
    private volatile boolean running;

    private String castMode;
    InetAddress targetAddress = null;
    private TsDecrypter decryptor;
    /**
     * This value is added to each datagram's arrival time to form its send deadline. The decrypt
     * thread raises it after a long run of null results, and that change only affects datagrams
     * received afterwards.
     */
    private long maxDelayMs = 600; // 发送延时(毫秒)，解密耗时过长时会增大
    private long sessionId = 0;
    private Thread decryptThread;
    private Thread sendThread;
    private Thread receiveThread;
    private String key;
    /**
     * Each entry is one batch of consecutive datagrams copied from receiveBuffer. Its pooled
     * buffer is released by the decrypt thread after copying, or by clearQueues.
     */
    private ArrayBlockingQueue<ByteBuf> receiveQueue = new ArrayBlockingQueue<>(400);// 缓存接收到的数据
    /**
     * Each entry holds one 12-byte record per datagram of a batch: a long deadline in nanoseconds,
     * then an int length. The decrypt thread reads records by byte count across entries rather
     * than per batch, and releases an entry only once it is fully read.
     */
    private ArrayBlockingQueue<ByteBuf> timeQueue = new ArrayBlockingQueue<ByteBuf>(400);// 缓存每包数据的发送时间和长度

    private DelayQueue<DelayedData> sendQueue = new DelayQueue<DelayedData>();//接收数据解密后写入sendDataQueue等待发送时等待发送时间到
    private MulticastSocket multicastSocket = null;
    /**
     * This is the record buffer for the batch being gathered. It is swapped for a fresh one each
     * time a batch is queued, and released in stop().
     */
    ByteBuf timestampBuffer;
    private FileOutputStream inDumpFile = null;
    private DataOutputStream inDumpData = null;
    private FileOutputStream outDumpFile = null;
    private DataOutputStream outDumpData = null;
    private int port;

    /**
     * This is the batch assembly area. Each receive writes at the current fill offset, so a batch
     * is datagrams placed back to back with no separators.
     */
    byte receiveBuffer[] = new byte[655360];
    /**
     * Holds one batch after it is copied out of its ByteBuf, so the decrypt call works on a plain
     * array.
     */
    byte decryptBuffer[] = new byte[655360];
    /**
     * Holds decrypted bytes that are too few for the next recorded datagram and are carried into
     * the next decrypt round. It is grown with Arrays.copyOf when more room is needed.
     */
    byte leftover[] = new byte[1316];
    /**
     * Once the send loop has taken a datagram, this points at that datagram's payload.
     */
    byte sendBuffer[] = new byte[1316];

    long totalReceived = 0;
    long totalSent = 0;

    /**
     * Failures while opening the socket or the dump files are logged and swallowed, so the
     * constructor can return with a socket that is not bound or not joined to its group.
     */
    public UdpExpendWorker(long sessionId, String key, int port, Uri uri, PooledByteBufAllocator allocator) {
        try {
            this.allocator = allocator;
            this.sessionId = sessionId;
            this.key = key;
            this.port = port;
            castMode = resolveCastMode(uri);
            // The socket is created unbound so that address reuse can be set before bind, which is
            // when that option takes effect.
            multicastSocket = new MulticastSocket(null);
            multicastSocket.setReuseAddress(true);
            // This timeout bounds each receive call, so the receive loop can still check its flag
            // and its 50 ms flush window while no data arrives.
            multicastSocket.setSoTimeout(300); // 300ms
            int receiveBufferSizeBefore = multicastSocket.getReceiveBufferSize();
            int sendBufferSizeBefore = multicastSocket.getSendBufferSize();
            // The system may grant a different size than the one asked for, so the values read
            // back afterwards are the ones that get logged.
            multicastSocket.setReceiveBufferSize(655360);
            multicastSocket.setSendBufferSize(655360);
            int sendBufferSize = multicastSocket.getSendBufferSize();
            int receiveBufferSize = multicastSocket.getReceiveBufferSize();
            Logger.info("UdpExpendWorkP", "mUdpCastSocket     ReceiveBufferSizeBefore = " + receiveBufferSizeBefore + "    SendBufferSizeBefore = " + sendBufferSizeBefore + "    ,ReceiveBufferSize = " + receiveBufferSize + ", so_SndBuff = " + sendBufferSize);
            switch (castMode) {
                case "MULTI_CAST":
                    // In multicast mode the socket binds the wildcard address on the URI port and
                    // then joins the URI host as its group.
                    InetSocketAddress inetSocketAddress = new InetSocketAddress(uri.getPort());
                    multicastSocket.bind(inetSocketAddress);
                    multicastSocket.joinGroup(InetAddress.getByName(uri.getHost()));
                    break;
                case "UNI_CAST":
                    // In unicast mode the socket binds the URI host and port directly, so that
                    // host must be a local address.
                    InetSocketAddress inetSocketAddressPort = new InetSocketAddress(uri.getHost(), uri.getPort());
                    multicastSocket.bind(inetSocketAddressPort);
                    break;
                default:
                    break;
            }
            // When enabled, input and output dump streams are opened in a udp folder under
            // external storage. Opening a FileOutputStream this way truncates the files on each
            // run.
            if (ProDRMAgent.WRIT_TS_TO_SDCARD) {
                File file;
                file = new File(Environment.getExternalStorageDirectory() + File.separator + "udp");
                if (!file.exists()) {
                    file.mkdirs();
                }
                String filename = Environment.getExternalStorageDirectory() + File.separator + "udp/udpTsin.ts";
                Logger.info("UdpExpendWorkP", "udpTsin,filename:" + filename);
                inDumpFile = new FileOutputStream(filename);
                inDumpData = new DataOutputStream(inDumpFile);
                outDumpFile = new FileOutputStream(Environment.getExternalStorageDirectory() + File.separator + "udp/udpTsout.ts");
                outDumpData = new DataOutputStream(outDumpFile);
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            Logger.error("UdpExpendWorkP", "UnknownHostException = " + e.getMessage());
        } catch (SocketException e) {
            e.printStackTrace();
            Logger.error("UdpExpendWorkP", "SocketException = " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error("UdpExpendWorkP", "IOException = " + e.getMessage());
        }
    }

    PooledByteBufAllocator allocator;

    DatagramSocket datagramSocket;

    /**
     * Releases the pooled buffers still held by the receive and time queues, ignoring any failure
     * on a single buffer, then empties all three queues. sendQueue entries carry plain byte
     * arrays, so they are simply dropped.
     */
    private void clearQueues() {
        for (ByteBuf byteBuf : receiveQueue) {
            try {
                byteBuf.release();
            } catch (Exception ex) {

            }
        }
        for (ByteBuf byteBuf : timeQueue) {
            try {
                byteBuf.release();
            } catch (Exception ex) {

            }
        }
        receiveQueue.clear();
        timeQueue.clear();
        sendQueue.clear();
    }

    private String resolveCastMode(Uri uri) {
        String host = uri.getHost();
        // A host name or an IPv6 host counts as unicast. A first octet of 224 to 239 is the IPv4
        // multicast range.
        int firstOctet = host.matches("\\d+(\\.\\d+){3}") ? Integer.valueOf(host.split("\\.")[0]) : 0;
        Logger.info("UdpExpendWorkP", "udp host=" + host + ",point =" + uri.getPort());
        int multicastLower = 224;
        int multicastUpper = 239;
        if (firstOctet >= multicastLower && firstOctet <= multicastUpper) {
            return "MULTI_CAST";
        }
        return "UNI_CAST";
    }

    public void start() {
        // Set before the threads start, so a stop() that comes first is not undone by them.
        receiveRunning = running = true;
        try {
            // This is a separate socket for sending, bound by the system to a free local port. If
            // creating it fails, only a stack trace is printed.
            datagramSocket = new DatagramSocket();
            int receiveBufferSizeBefore = datagramSocket.getReceiveBufferSize();
            int sendBufferSizeBefore = datagramSocket.getSendBufferSize();
            datagramSocket.setReceiveBufferSize(655360);
            datagramSocket.setSendBufferSize(655360);
            int so_SndBuff = datagramSocket.getSendBufferSize();
            int so_RcvBuff = datagramSocket.getReceiveBufferSize();
            Logger.info("UdpExpendWorkP", "datagramSocket    ReceiveBufferSizeBefore = " + receiveBufferSizeBefore +
                    "    SendBufferSizeBefore = " + sendBufferSizeBefore
                    + "    ,ReceiveBufferSize = " + so_RcvBuff
                    + ", so_SndBuff = " + so_SndBuff);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Gathers datagrams into one batch until the batch area is full or 50 ms have passed since
        // the last flush, then hands the batch and its records to the decrypt thread. A receive
        // timeout or error is only logged, so the loop goes on and rechecks its flag and the
        // window.
        receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.info("UdpExpendWorkP", "receive thread start: Process.myTid()= " + Process.myTid());
                int maxPacketSize = 655360;
                int maxTimeMS = 50;
                DatagramPacket datagramPacket = new DatagramPacket(receiveBuffer, 0, maxPacketSize);
                int index = 0;
                timestampBuffer = allocator.buffer();
                long totalReceived = 0;
                long startTime = System.nanoTime();
                long dataOutTime = startTime;
                while (receiveRunning) {
                    long currentTime = System.nanoTime();
                    // Times are in nanoseconds here, so the 50 ms window is compared as
                    // 50,000,000.
                    if (index < maxPacketSize && currentTime - dataOutTime < maxTimeMS * 1000000) {
                        try {
                            multicastSocket.receive(datagramPacket);
                            long receiveToTime = System.nanoTime();
                            int packetLength = datagramPacket.getLength();
                            // This is the time spent waiting in receive, in milliseconds. A wait
                            // of 50 ms or more is logged as a warning.
                            long time = (receiveToTime - currentTime) / 1000000;
                            if (time >= 50) {
                                Logger.warn("UdpExpendWorkP", "+++real receive packetLength: " + packetLength + " time=" + time);
                            }
                            index += packetLength;
                            // Points the next receive just past the bytes already held and shrinks
                            // the room to what is left, which keeps datagrams back to back in
                            // receiveBuffer.
                            datagramPacket.setData(receiveBuffer, index, maxPacketSize - index);
                            // The deadline is in nanoseconds: with maxDelayMs at 600, a datagram
                            // received at t is due at t plus 600,000,000. Each datagram adds a
                            // 12-byte record made of this long and its length.
                            long sendDeadline = receiveToTime + maxDelayMs * 1000 * 1000;
                            timestampBuffer.writeLong(sendDeadline);
                            timestampBuffer.writeInt(packetLength);

                        } catch (Exception e) {
                            Logger.error("UdpExpendWorkP", "receive Exception = " + e.getMessage());
                        }
                    } else {
                        // Nothing arrived in this window, so the window restarts without queuing
                        // an empty batch, and the current record buffer is kept.
                        if (index == 0) {
                            dataOutTime = currentTime;
                            continue;
                        }
                        // Only the filled part is copied into a pooled buffer, so receiveBuffer
                        // can be reused at once. The batch's records travel separately through
                        // timeQueue.
                        ByteBuf buffer = allocator.buffer(index);
                        buffer.writeBytes(receiveBuffer, 0, index);
                        receiveQueue.offer(buffer);
                        timeQueue.offer(timestampBuffer);
                        timestampBuffer = allocator.buffer();

                        totalReceived += index;
                        // The rate is bits divided by seconds since the thread began. For example,
                        // 1,500,000 bytes after 3 s gives 12,000,000 bit/s. This counter is local
                        // to the thread and separate from the field of the same name.
                        averageBitRate = (long) (totalReceived * 8 / ((currentTime - startTime) / 1000000000.0));
                        Logger.debug("UdpExpendWorkP", "add one: receiveDataQueen.size=" + receiveQueue.size() + " data.length=" + index + " totalReceived=" + totalReceived + " time=" + (currentTime - dataOutTime) / 1000000 + " averBitRate:" + averageBitRate);

                        // Resets the fill offset, the packet buffer and the window so the next
                        // batch starts at the beginning of receiveBuffer.
                        index = 0;
                        datagramPacket.setData(receiveBuffer, 0, maxPacketSize);
                        dataOutTime = currentTime;
                    }
                }
                Logger.info("UdpExpendWorkP", "receive thread end: Process.myTid()= "
                        + Process.myTid() + " totalReceived:" + totalReceived + " totalSend:" + totalSent + "----receiveDataQueen.size():" + receiveQueue.size() + " sendDataTimeQueen.size():" + timeQueue.size() + "----sendDataQueenSize:" + sendQueue.size());
            }
        });
        receiveThread.start();
        // Takes batches in order, decrypts each one, and cuts the output back into datagrams using
        // the length records in timeQueue. Record boundaries need not line up with batch
        // boundaries, and bytes short of a full datagram wait in leftover for the next round.
        decryptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.info("UdpExpendWorkP", "decrypt thread start: Process.myTid()= " + Process.myTid());
                int decryptDataLength, encryptionDataLength;
                long decryptTime;
                long noDecryptData = 0;
                int incompleteUdpDataIndex = 0;
                Result<byte[]> result;
                decryptor = ProgramManager.getDecrypterHandle(sessionId, key, "udp", "IPTV-AES");
                while (running) {
                    ByteBuf encryptionData = null;
                    // The loop polls rather than blocks, sleeping 10 ms between tries, so it wakes
                    // regularly to recheck running.
                    if ((encryptionData = receiveQueue.poll()) == null) {
                        try {
                            Thread.sleep(10);
                            continue;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            continue;
                        }
                    }

                    long time = System.nanoTime();
                    encryptionDataLength = encryptionData.readableBytes();
                    // The pooled buffer is copied out and released at once, so the decrypt call
                    // only touches decryptBuffer.
                    encryptionData.readBytes(decryptBuffer, 0, encryptionDataLength);
                    encryptionData.release();

                    //AES 解密
                    result = decryptor.decrypt(null, decryptBuffer, encryptionDataLength);
                    // This result resets the pipeline: queued batches and records are dropped,
                    // carried bytes are discarded, and the null-output timer starts, so the delay
                    // check below also counts the time spent on the reset.
                    if (result.result == Result.ERR_DRMCLIENT_INCOMM) {
                        Logger.error("UdpExpendWorkP", "ERR_DRMCLIENT_INCOMM decrypt udp:" + Integer.toHexString(result.result) + ",continue");
                        clearQueues();
                        noDecryptData = System.nanoTime();

                        incompleteUdpDataIndex = 0;
                        continue;
                    } else if (result.result != 0) {
                        receiveRunning = running = false;
                        Logger.error("UdpExpendWorkP", "decrypt udp 111 failure ret =" + Integer.toHexString(result.result));
                        ProgramManager.notifyError(sessionId, result.result, result.result);
                        return;
                    }
                    decryptTime = (System.nanoTime() - time) / 1000000;
                    byte[] decryptData = result.data;
                    Logger.debug("UdpExpendWorkP", "encryptionData.length=" + encryptionDataLength + " decryptData=" + (decryptData == null ? 0 : decryptData.length) + "----decryptTime:" + decryptTime + "----receiveDataQueenSize:" + receiveQueue.size());

                    // The time of the first null output in a run is kept until data comes back.
                    if (decryptData == null) {
                        // 记录解密开始返回null的时间
                        if (noDecryptData == 0) {
                            noDecryptData = System.nanoTime();
                        }
                    } else {
                        // If the run of null outputs lasted longer than the current delay, the
                        // delay grows to the run's length. For example, a 900 ms run with
                        // maxDelayMs at 600 sets it to 900.
                        if (noDecryptData != 0 && (System.nanoTime() - noDecryptData > maxDelayMs * 1000 * 1000)) {
                            maxDelayMs = (System.nanoTime() - noDecryptData) / 1000 / 1000;
                            noDecryptData = 0;
                            Logger.warn("UdpExpendWorkP", "count decryptData == null maxDelayTime:" + maxDelayMs);
                        }
                        noDecryptData = 0;
                        int decryptDataPos = 0;
                        decryptDataLength = decryptData.length;

                        // 按接收时记录的发送时间和长度把解密数据切分成包放入发送队列
                        while (running) {
                            if (decryptDataPos >= decryptDataLength) {
                                break;
                            }
                            ByteBuf timeBuffer = null;
                            // Records are peeked rather than taken, because one record buffer can
                            // span several decrypt rounds. When no records are left at all, the
                            // rest of this output is dropped and logged below.
                            if ((timeBuffer = timeQueue.peek()) == null) {
                                Logger.warn("UdpExpendWorkP", "sendDataTimeQueen.size == 0");
                                break;
                            }
                            long currentTime;
                            while (running) {
                                currentTime = System.nanoTime() / 1000;
                                if (!timeBuffer.isReadable()) {
                                    break;
                                }
                                // The reader position is saved so the record can be put back if
                                // too few bytes are ready for it.
                                int timeIndex = timeBuffer.readerIndex();
                                long timeValue = timeBuffer.readLong();
                                int sendDataLength = timeBuffer.readInt();
                                // For example, with 500 bytes carried, 700 new bytes left and a
                                // 1316-byte record, the total of 1200 is short. The 700 bytes then
                                // join leftover, and the record is read again next round.
                                if (decryptDataLength - decryptDataPos < sendDataLength && incompleteUdpDataIndex + decryptDataLength - decryptDataPos < sendDataLength) {
                                    // 剩余数据不足一包，先缓存起来与下次解密的数据拼接
                                    timeBuffer.readerIndex(timeIndex);
                                    int leftoverNeeded = incompleteUdpDataIndex + decryptDataLength - decryptDataPos;
                                    if (leftoverNeeded > leftover.length) {
                                        leftover = Arrays.copyOf(leftover, leftoverNeeded);
                                    }
                                    for (int i = decryptDataPos; i < decryptDataLength; i++) {
                                        leftover[i - decryptDataPos + incompleteUdpDataIndex] = decryptData[i];
                                    }
                                    incompleteUdpDataIndex = incompleteUdpDataIndex + decryptDataLength - decryptDataPos;
                                    decryptDataPos = decryptDataLength;
                                    currentTime = System.nanoTime() / 1000;
                                    break;
                                }
                                // Continuing the example, with 1200 bytes carried and a 2000-byte
                                // output, the datagram is the 1200 carried bytes plus 116 new
                                // bytes, and the next datagram starts at offset 116.
                                if (incompleteUdpDataIndex > 0) {
                                    byte[] udpData = new byte[sendDataLength];

                                    System.arraycopy(leftover, 0, udpData, 0, incompleteUdpDataIndex);
                                    System.arraycopy(decryptData, decryptDataPos, udpData, incompleteUdpDataIndex, sendDataLength - incompleteUdpDataIndex);

                                    // The record's deadline goes into the delay queue together
                                    // with the datagram.
                                    sendQueue.offer(DelayedData.create(timeValue, udpData, 0, sendDataLength));
                                    decryptDataPos = decryptDataPos + (sendDataLength - incompleteUdpDataIndex);
                                    incompleteUdpDataIndex = 0;
                                } else {
                                    // With no carried bytes, the datagram is described as an
                                    // offset and length within decryptData, with no copy made
                                    // here.
                                    sendQueue.offer(DelayedData.create(timeValue, decryptData, decryptDataPos, sendDataLength));
                                    decryptDataPos = decryptDataPos + sendDataLength;
                                }
                            }
                            // Only a fully read record buffer is released and removed. A partly
                            // read one stays at the head of timeQueue for the next round.
                            if (!timeBuffer.isReadable()) {
                                timeBuffer.release();
                                timeQueue.remove(timeBuffer);
                            }
                        }
                        if (decryptDataPos < decryptDataLength) {
                            Logger.warn("UdpExpendWorkP", " drop decryptData:  decryptDataPos:" + decryptDataPos + " < decryptDataLength:" + decryptDataLength + " isSend:" + running);
                        }
                    }

                    long endTime = System.nanoTime();
                    long sendTime = (endTime - time) / 1000000 - decryptTime;
                    Logger.debug("UdpExpendWorkP", "end sendDataQueen Time:" + sendTime + "----decryptTime:" + decryptTime + "----sendDataQueenSize:" + sendQueue.size());
                }
                Logger.info("UdpExpendWorkP", "decrypt thread end: Process.myTid()= "
                        + Process.myTid() + " totalReceived:" + totalReceived + " totalSend:" + totalSent + "----receiveDataQueen.size():" + receiveQueue.size() + " sendDataTimeQueen.size():" + timeQueue.size() + "----sendDataQueenSize:" + sendQueue.size());
            }
        });
        decryptThread.start();
        // Sends each datagram from sendQueue to this worker's port on the local host in pieces of
        // at most 1316 bytes. It takes the next datagram only after the current one is fully sent,
        // and a packet length of 0 marks that no datagram is in progress.
        sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the local address cannot be resolved, running is cleared, which also ends
                    // the decrypt loop, and this thread exits.
                    targetAddress = InetAddress.getByName(UrlUtils.getLocalHost());
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    running = false;
                    return;
                }
                Logger.info("UdpExpendWorkP", "send thread start: Process.myTid()= " + Process.myTid());
                int incompleteIndex = 0, availableMaxSendLength = 1316;
                long totalSent = 0;
                DelayedData decryptUdpData = null;

                DatagramPacket datagramPacket = new DatagramPacket(sendBuffer, 0, 0, targetAddress, port);
                while (running) {
                    if ((!(datagramPacket.getLength() > 0))) {
                        decryptUdpData = null;
                        incompleteIndex = 0;
                        // DelayQueue.poll returns an element only once its delay has run out, so a
                        // datagram waits here until its deadline passes.
                        if ((decryptUdpData = sendQueue.poll()) == null) {
                            try {
                                Thread.sleep(10);
                                continue;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                continue;
                            }
                        }
                        sendBuffer = decryptUdpData.payload;
                        // end is used as the byte count from start. For example, an end of 3000 is
                        // sent as pieces of 1316, 1316 and 368 bytes.
                        datagramPacket.setData(sendBuffer, decryptUdpData.start, Math.min(availableMaxSendLength, decryptUdpData.end));
                        if (totalSent == 0) {
                            Logger.info("UdpExpendWorkP", "-+-send start: decryptUdpData.length:" + decryptUdpData.end + " totalSend:" + totalSent + "----sendDataQueen.size():" + sendQueue.size());
                        }
                    }
                    if (incompleteIndex < decryptUdpData.end) {
                        try {
                            // If send throws, the offsets are not advanced, so the same piece is
                            // sent again on the next pass.
                            datagramSocket.send(datagramPacket);
                            int sendLength = datagramPacket.getLength();
                            incompleteIndex += sendLength;
                            totalSent += sendLength;
                            // After the last piece, maxlength is 0, so the packet length becomes
                            // 0.
                            int maxlength = decryptUdpData.end - incompleteIndex;
                            datagramPacket.setData(sendBuffer, decryptUdpData.start + incompleteIndex, Math.min(maxlength, availableMaxSendLength));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Setting the length to 0 returns the loop to polling. A datagram whose end is
                    // 0 sends nothing, since its packet length is already 0 on the first pass.
                    if (decryptUdpData.end > 0 && incompleteIndex >= decryptUdpData.end) {
                        datagramPacket.setLength(0);
                    }

                }
                Logger.info("UdpExpendWorkP", "send thread end: Process.myTid()= "
                        + Process.myTid() + " totalReceived:" + totalReceived + " totalSend:" + totalSent + "----receiveDataQueen.size():" + receiveQueue.size() + " sendDataTimeQueen.size():" + timeQueue.size() + "----sendDataQueenSize:" + sendQueue.size());
            }
        });
        sendThread.start();
    }

    /**
     * stop() expects start() to have run, because it joins and closes what start() creates. Each
     * thread gets up to one second to finish, and pooled buffers are freed only after those joins.
     */
    public void stop() {
        Logger.info("UdpExpendWorkP", "stopThread() start");
        receiveRunning = running = false;

        try {
            receiveThread.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            decryptThread.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            sendThread.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // If release throws, the failure is ignored and the field is left unchanged.
        try {
            timestampBuffer.release();
            timestampBuffer = null;
        } catch (Exception ex) {
            //ignore
        }

        clearQueues();
        // Closing the receiving socket also leaves its multicast group.
        multicastSocket.close();
        datagramSocket.close();

        Logger.info("UdpExpendWorkP", "stopThread() end");
    }

    /**
     * Holds the latest receive rate in bits per second. The receive thread writes it after each
     * queued batch.
     */
    long averageBitRate = 0;
}
