/*
 * Tests the DRM agent against a small HTTP server on loopback that plays the CDN: CDN maps
 * playlist paths to text, any path ending in .ts gets the shared SEGMENT bytes, and anything else
 * gets 404. startCdn runs once before all tests, initialises the singleton ProDRMAgent and waits
 * until its local proxy accepts connections, so each test can turn a CDN URL into a proxy URL with
 * getDataSource and read it with fetch. Tests share the singleton and static state such as its
 * listeners, session counter, log levels and the SEGMENT array.
 */
package com.selnonex.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selnonex.util.Logger;
import com.selnonex.util.UrlUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ProDRMAgentTest {
    /**
     * 1316 bytes, filled once in startCdn; the UDP test rewrites its first byte, and because the
     * server and the asserts use this same array they still agree afterwards.
     */
    private static final byte[] SEGMENT = new byte[188 * 7];
    private static final Map<String, String> CDN = new TreeMap<>();
    private static HttpServer cdn;
    private static String base;

    /** The CDN: a small HTTP server on loopback. */
    @BeforeClass
    public static void startCdn() throws Exception {
        // Each byte is its index cut to 8 bits, so the pattern repeats every 256 bytes: index 300
        // holds 44.
        for (int i = 0; i < SEGMENT.length; i++) {
            SEGMENT[i] = (byte) i;
        }
        // One template for every kind: seg0.ts is relative, while the second segment is an
        // absolute path with the kind filled in, e.g. /aes/seg1.ts, so both ways of naming a
        // segment get rewritten.
        String media = "#EXTINF:2,\nseg0.ts\n#EXTINF:2,\n/%s/seg1.ts\n#EXT-X-ENDLIST\n";
        // Five playlists follow: clear with METHOD=NONE, AES-128 with an IV, AES-128 without one
        // and a sequence starting at 7, SAMPLE-AES, and text that is not a playlist.
        CDN.put("/clear/index.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=NONE\n" + String.format(media, "clear"));
        CDN.put("/aes/index.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x000102030405060708090a0b0c0d0e0f\n"
                + String.format(media, "aes"));
        CDN.put("/noiv/index.m3u8", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n"
                + String.format(media, "noiv"));
        CDN.put("/sample/index.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"key.bin\"\n" + String.format(media, "sample"));
        CDN.put("/text/index.m3u8", "this is not a playlist");
        cdn = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
        cdn.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any .ts path, under any folder, gets SEGMENT; an unknown other path falls back to an
            // empty string.
            byte[] body = path.endsWith(".ts") ? SEGMENT : CDN.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            // Empty bodies become 404; their length of 0 makes the library use chunked encoding,
            // which closing the exchange ends with no bytes.
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        cdn.start();
        base = "http://127.0.0.1:" + cdn.getAddress().getPort();
        // A second init before the proxy has bound starts nothing more.
        assertEquals(0, ProDRMAgent.getInstance().init("usn", "device").result);
        assertEquals(0, ProDRMAgent.getInstance().init("usn", "device").result);
        // init returns before the proxy listens, so startCdn blocks here until a connection to it
        // succeeds.
        waitForProxy();
    }

    @AfterClass
    public static void stopCdn() {
        cdn.stop(0);
    }

    /**
     * Up to 100 connection attempts 20 ms apart, about 2 s; the first socket that connects returns
     * at once and is closed. UrlUtils.port is read on each try, so it may be set after init
     * returns.
     */
    private static void waitForProxy() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), UrlUtils.port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(20);
            }
        }
        throw new AssertionError("proxy not listening on " + UrlUtils.port);
    }

    /** The body, or "HTTP <code>" for an error answer. */
    static byte[] fetch(String url) throws Exception {
        // Turning a non-200 answer into text lets one assertEquals check the status, as the error
        // test does with "HTTP 500".
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() != 200) {
            return ("HTTP " + connection.getResponseCode()).getBytes(StandardCharsets.UTF_8);
        }
        return connection.getInputStream().readAllBytes();
    }

    static String fetchText(String url) throws Exception {
        return new String(fetch(url), StandardCharsets.UTF_8);
    }

    /**
     * Installs an error listener that appends each what code; the list fills as errors arrive, so
     * it is read after the calls that cause them.
     */
    private static List<Integer> errorsFor(DRMAgent agent) {
        List<Integer> errors = new ArrayList<>();
        agent.setOnErrorListener((a, what, extra) -> errors.add(what));
        return errors;
    }

    @Test
    public void initStartsTheLoopbackProxyAndUrlsUseItsPort() throws Exception {
        DRMAgent agent = ProDRMAgent.getInstance();
        File sandbox = Files.createTempDirectory("drm").toFile();
        // A third argument gives a directory; init still reports 0 although the proxy already runs
        // from startCdn.
        assertEquals(0, agent.init("usn", "device", sandbox.getPath()).result);
        // The proxy port must lie from 38090 to 38189.
        assertTrue(UrlUtils.port >= 38090 && UrlUtils.port < 38190);
        // The proxy server and the URL builder must agree on that one port.
        assertEquals(HttpProxyServer.currentPort, UrlUtils.port);
        assertTrue(agent.getDataSource(base + "/clear/index.m3u8").startsWith("http://localhost:" + UrlUtils.port + "/"));
    }

    @Test
    public void dataSourcesAreRewrittenPerSchemeWithANewSessionEach() {
        DRMAgent agent = ProDRMAgent.getInstance();
        String proxy = "http://localhost:" + UrlUtils.port;
        String playlist = agent.getDataSource("http://cdn.test:8080/live/index.m3u8?t=1", "", "", "c1");
        String[] parts = playlist.split("/");
        long session = Long.parseLong(parts[6]);
        // Host, port and content id come first, then the session, a scheme tag (HTTP_OTHERS for
        // this playlist) and the original path with its query kept.
        assertEquals(proxy + "/cdn.test/8080/c1/" + session + "/HTTP_OTHERS/live/index.m3u8?t=1", playlist);
        // With no port in the URL the port slot is -1, a .ts path is tagged HTTP_TS, and each call
        // takes the next session number: S+1 here, S+2 below.
        assertEquals(proxy + "/cdn.test/-1/c2/" + (session + 1) + "/HTTP_TS/a.ts",
                agent.getDataSource("http://cdn.test/a.ts", "", "", "c2"));
        // A local path leaves host and port empty, is tagged LOCAL_TS and gets .m3u8 appended:
        // /sdcard/x becomes sdcard/x.m3u8 after the tag.
        assertEquals(proxy + "///c3/" + (session + 2) + "/LOCAL_TS/sdcard/x.m3u8",
                agent.getDataSource("/sdcard/x", "", "", "c3"));
        assertEquals("rtsp://cdn.test/live", agent.getDataSource("rtsp://cdn.test/live"));
    }

    @Test
    public void playlistsAreRewrittenAndSegmentsDecryptedThroughTheProxy() throws Exception {
        DRMAgent agent = ProDRMAgent.getInstance();
        for (String kind : new String[] {"clear", "aes", "noiv"}) {
            String local = agent.getDataSource(base + "/" + kind + "/index.m3u8");
            String rewritten = fetchText(local);
            // The key tag must be gone from the playlist handed to the player.
            assertFalse(rewritten, rewritten.contains("#EXT-X-KEY"));
            // The relative segment line stays as written, and lines now end in CRLF.
            assertTrue(rewritten.contains("\nseg0.ts\r\n"));
            // The absolute /kind/seg1.ts becomes a full proxy URL: the playlist's own URL with
            // HTTP_TS for HTTP_OTHERS and seg1.ts for index.m3u8.
            String absolute = local.replace("HTTP_OTHERS", "HTTP_TS").replace("index.m3u8", "seg1.ts");
            assertTrue(rewritten, rewritten.contains(absolute + "\r\n"));
            // Both segment URLs must return exactly the bytes of SEGMENT, for the encrypted kinds
            // as well.
            assertArrayEquals(SEGMENT, fetch(local.replace("index.m3u8", "seg0.ts")));
            assertArrayEquals(SEGMENT, fetch(absolute));
        }
        // Another playlist of the same session, as on a variant switch, is rewritten on its own.
        String first = agent.getDataSource(base + "/clear/index.m3u8");
        // This fetch loads the clear playlist into its session before a second playlist of that
        // session is asked for.
        fetch(first);
        // Swapping /clear/ for /aes/ keeps the session number in the URL.
        assertTrue(fetchText(first.replace("/clear/", "/aes/")).contains("/aes/seg1.ts\r\n"));

        File dir = Files.createTempDirectory("hls").toFile();
        Files.write(new File(dir, "movie.m3u8").toPath(), CDN.get("/clear/index.m3u8").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "seg0.ts").toPath(), SEGMENT);
        // A file path, not a URL, so the proxy reads the playlist and its segment from disk.
        String local = agent.getDataSource(dir.getPath() + "/movie.m3u8");
        assertTrue(fetchText(local).contains("\nseg0.ts\r\n"));
        // The segment's proxy URL is the playlist's with the last path element replaced.
        assertArrayEquals(SEGMENT, fetch(local.substring(0, local.lastIndexOf('/')) + "/seg0.ts"));
    }

    @Test
    public void keysSessionsAndDecrypterContextsFollowTheirOwner() {
        // A master playlist makes no decrypter, so its AES-128 variant gets a key-based one; without
        // an IV, each segment's IV is its own media sequence number.
        M3u8ProgramImpl program = new M3u8ProgramImpl(1);
        // The master playlist goes first, under /x, so that the media playlist below is handled as
        // its variant.
        program.getClearContent("/x/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nindex.m3u8\n".getBytes(StandardCharsets.UTF_8), base, "");
        String playlist = "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n#EXTINF:2,\na.ts\n#EXTINF:2,\nb.ts\n";
        assertEquals(0, program.getClearContent("/x/index.m3u8", playlist.getBytes(StandardCharsets.UTF_8), base, "").result);
        // getKey's last byte carries the sequence: a.ts is sequence 7, b.ts the next one, 8.
        assertEquals(7, program.getKeyInfo("/x/a.ts").getKey()[15]);
        assertEquals(8, program.getKeyInfo("/x/b.ts").getKey()[15]);
        assertEquals("AES-128", program.getDecrypter().method);

        // A session that asks for its decrypter first still gets a program of its own, and a late
        // request from an older session leaves the current decrypter in place.
        ProgramHandle older = ProgramManager.getProgramHandle(ProgramManager.getSessionNo());
        // getSessionNo gives a new number on each call, so the one used for older above is session
        // - 1.
        long session = ProgramManager.getSessionNo();
        TsDecrypter decrypter = ProgramManager.getDecrypterHandle(session, "k", "udp", "IPTV-AES");
        ProgramHandle current = ProgramManager.getProgramHandle(session);
        assertNotNull(current);
        assertNotSame(older, current);
        // A request from the older session gets null instead of a decrypter.
        assertNull(ProgramManager.getDecrypterHandle(session - 1, "k", "udp", "IPTV-AES"));
        // The current session gets back the very same decrypter object.
        assertSame(decrypter, ProgramManager.getDecrypterHandle(session, "k", "udp", "IPTV-AES"));

        // A new IV rebuilds a key-based context; a released context is freed once, then reports
        // an invalid handle.
        TsDecrypter aes = new TsDecrypter("AES-128", new byte[16], 16, "k");
        // Keeps the context object so the identity check below can see whether it was rebuilt.
        PRODRM_DESCHANDLE context = aes.getCtx().data;
        // b.ts's IV differs from the one given to the constructor.
        aes.decrypt(program.getKeyInfo("/x/b.ts").getKey(), SEGMENT, 188);
        assertNotSame(context, aes.getCtx().data);
        aes.release();
        aes.release();
        // After two releases, decrypt reports an invalid handle even with a null IV.
        assertEquals(Result.ERR_DRMCLIENT_INVALID_HANDLE, aes.decrypt(null, SEGMENT, 188).result);
    }

    @Test
    public void unsupportedMethodAndNonPlaylistAnswerErrorsToTheListener() throws Exception {
        DRMAgent agent = ProDRMAgent.getInstance();
        List<Integer> errors = errorsFor(agent);
        // SAMPLE-AES is answered with HTTP 500 and reported as an unsupported algorithm, before
        // the non-playlist below, so the list order is checked too.
        assertEquals("HTTP 500", fetchText(agent.getDataSource(base + "/sample/index.m3u8")));
        // Text that is not a playlist is answered with 500 and reported as a failed download.
        assertEquals("HTTP 500", fetchText(agent.getDataSource(base + "/text/index.m3u8")));
        assertEquals(List.of(Result.ERR_DRMCLIENT_NOTSUPPORT_ALGO, Result.ERR_DRMCLIENT_DOWNLOAD_FAILED), errors);
    }

    @Test
    public void listenersHearOnlyTheCurrentSession() throws Exception {
        DRMAgent agent = ProDRMAgent.getInstance();
        List<String> messages = new ArrayList<>();
        agent.setOnMsgListener((a, type, phase) -> messages.add(type + ":" + phase));
        List<Integer> errors = errorsFor(agent);
        String local = agent.getDataSource(base + "/clear/index.m3u8");
        fetch(local);
        // Session number at index 6 of the URL, as in the rewrite test.
        long session = Long.parseLong(local.split("/")[6]);

        // The message and error for session - 1 are fed in directly; only those for the current
        // session may reach the listeners, so just 2:current and 8 are recorded.
        DRMClientJNI.PRODRMonMsg(session - 1, 1, "old");
        DRMClientJNI.PRODRMonMsg(session, 2, "current");
        ProgramManager.notifyError(session - 1, 7, 0);
        ProgramManager.notifyError(session, 8, 0);
        assertEquals(List.of("2:current"), messages);
        assertEquals(List.of(8), errors);
    }

    @Test
    public void udpDatagramsAreRelayedWholeInOrderAfterTheDelayUntilStopped() throws Exception {
        DRMAgent agent = ProDRMAgent.getInstance();
        int source;
        // A free loopback port is found by binding one and closing it, so the relay can listen
        // there as its source.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            source = probe.getLocalPort();
        }
        String relay = agent.getDataSource("udp://127.0.0.1:" + source);
        assertTrue(relay, relay.matches("udp://127\\.0\\.0\\.1:123[5-9]\\d"));
        int port = Integer.parseInt(relay.substring(relay.lastIndexOf(':') + 1));
        // player listens on the relay's output port; sender, on any port, writes to the source
        // port.
        try (DatagramSocket player = new DatagramSocket(port, InetAddress.getLoopbackAddress());
             DatagramSocket sender = new DatagramSocket()) {
            // 3 s leaves room for the relay's delay before the first datagram.
            player.setSoTimeout(3000);
            long sent = System.nanoTime();
            for (int i = 0; i < 5; i++) {
                // Byte 0 numbers each datagram, 0 to 4, so the receive loop can check order; this
                // changes the shared SEGMENT.
                SEGMENT[0] = (byte) i;
                sender.send(new DatagramPacket(SEGMENT, SEGMENT.length, InetAddress.getLoopbackAddress(), source));
            }
            for (int i = 0; i < 5; i++) {
                DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
                player.receive(packet);
                if (i == 0) {
                    // The first datagram may arrive no sooner than 550 ms after sending began.
                    assertTrue((System.nanoTime() - sent) / 1000000 >= 550);
                }
                // Each datagram arrives whole, 1316 bytes, and in sending order.
                assertEquals(SEGMENT.length, packet.getLength());
                assertEquals(i, packet.getData()[0]);
            }

            // Stopping a URL on another port leaves this relay running, so the next datagram is
            // still received.
            agent.stopDataSource("udp://127.0.0.1:1");
            sender.send(new DatagramPacket(SEGMENT, SEGMENT.length, InetAddress.getLoopbackAddress(), source));
            player.receive(new DatagramPacket(new byte[2000], 2000));

            agent.stopDataSource(relay);
            sender.send(new DatagramPacket(SEGMENT, SEGMENT.length, InetAddress.getLoopbackAddress(), source));
            // 1.5 s without a datagram counts as stopped.
            player.setSoTimeout(1500);
            try {
                player.receive(new DatagramPacket(new byte[2000], 2000));
                throw new AssertionError("relayed after stop");
            } catch (SocketTimeoutException expected) {
            }

            // Stopped at once after it starts, a relay still ends its threads and frees its port.
            agent.stopDataSource(agent.getDataSource("udp://127.0.0.1:" + source));
            // No thread may still run code of UdpExpendWorker or its nested classes, whose names
            // start with the same prefix.
            assertFalse(Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .anyMatch(frame -> frame.getClassName().startsWith(UdpExpendWorker.class.getName())));
            // Binding the source port again throws if the relay still holds it.
            new DatagramSocket(source, InetAddress.getLoopbackAddress()).close();
        }
    }

    @Test
    public void authRefusedLogLevelsVersionAndLogCalls() throws Exception {
        DRMAgent agent = ProDRMAgent.getInstance();
        // authContent with these arguments is refused with ERR_DRM_NOENTITLE.
        assertEquals(Result.ERR_DRM_NOENTITLE, agent.authContent(base + "/clear/index.m3u8", null, "param", 0, null).result);

        agent.setLogLevel(4);
        // Level 4 maps to the native info level and Logger keeps 4.
        assertEquals(DRMClientJNI.PRODRM_LOG_LEVEL_INFO, ShadowDRMClientJNI.logLevel);
        assertEquals(4, Logger.logLevel);
        agent.setLogLevel(9);
        // Level 9 maps to the native inner level, and Logger drops to 2.
        assertEquals(DRMClientJNI.PRODRM_LOG_LEVEL_INNER, ShadowDRMClientJNI.logLevel);
        assertEquals(2, Logger.logLevel);
        // With LOG_DEBUG off, level 5 maps to the native warn level while Logger stays at 2, yet
        // level 7 does reach Logger.
        ProDRMAgent.LOG_DEBUG = false;
        try {
            agent.setLogLevel(5);
            assertEquals(DRMClientJNI.PRODRM_LOG_LEVEL_WARN, ShadowDRMClientJNI.logLevel);
            assertEquals(2, Logger.logLevel);
            agent.setLogLevel(7);
            assertEquals(7, Logger.logLevel);
        } finally {
            // The static flag and level are restored even when an assert fails, since other tests
            // share them.
            ProDRMAgent.LOG_DEBUG = true;
            agent.setLogLevel(3);
        }

        // The version is the agent's own line, a newline, then the native version from
        // ShadowDRMClientJNI.
        assertEquals("ProDRMAgent V1.0.14.20191210D\n" + ShadowDRMClientJNI.VERSION, agent.getVersion());
        assertEquals(Result.ERR_DRMCLIENT_COMMFAILED, agent.PRODRM_UploadLog().result);
        File log = File.createTempFile("drm", ".log");
        // Exporting to a writable temp file succeeds and leaves it non-empty.
        assertEquals(Result.OK, agent.PRODRM_ExportLog(log.getPath()).result);
        assertTrue(log.length() > 0);
        // A path in a missing directory is reported as a read or write error.
        assertEquals(Result.ERR_DRMCLIENT_RDWT_SDCARD_ERROR, agent.PRODRM_ExportLog("/no/such/dir/x").result);
        // A null URL must return without throwing for the test to pass.
        agent.stopDataSource(null);
    }
}
