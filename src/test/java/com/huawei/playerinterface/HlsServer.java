/*
 * Keeps every response body in the public files map, keyed by request path, and answers each
 * request on a loopback port the system picks by looking that path up: 200 with the bytes when
 * found, 404 with no body otherwise. The constructor binds and starts the server, so url() works
 * once it returns. stop() releases any held /stall.m3u8 request, then shuts the server down.
 * /stall.m3u8 is never put in files here, so a released stall request still gets 404 unless a
 * caller adds that path first.
 */
package com.huawei.playerinterface;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A tiny HLS stream on loopback: a master playlist with two variants and an English subtitles
 * rendition, media playlists of three one-second segments, and one WebVTT cue. /stall.m3u8 answers
 * only once released.
 */
public class HlsServer {
    /**
     * 1880 bytes per segment; every segment body is a zero-filled array of this length.
     */
    public static final int SEGMENT_BYTES = 188 * 10;
    /**
     * Public and mutable: callers may add or replace bodies after construction, and the handler
     * reads it on every request. Keys need the leading slash, as URI.getPath() returns it.
     */
    public final Map<String, byte[]> files = new HashMap<>();
    /**
     * Count of one: after a single countDown, from a caller or from stop(), every /stall.m3u8
     * request passes at once.
     */
    public final CountDownLatch stall = new CountDownLatch(1);
    private final HttpServer server;

    public HlsServer() throws IOException {
        put("/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",URI=\"subs/en.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,SUBTITLES=\"subs\"\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720,SUBTITLES=\"subs\"\nhigh/index.m3u8\n");
        // Both variants get the same layout, index.m3u8 listing seg0.ts to seg2.ts at 1.0 s each,
        // so each variant lasts 3 s.
        for (String variant : new String[] {"low", "high"}) {
            StringBuilder media = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n");
            for (int i = 0; i < 3; i++) {
                media.append("#EXTINF:1.0,\nseg").append(i).append(".ts\n");
                files.put("/" + variant + "/seg" + i + ".ts", new byte[SEGMENT_BYTES]);
            }
            put("/" + variant + "/index.m3u8", media.append("#EXT-X-ENDLIST\n").toString());
        }
        put("/subs/en.m3u8", "#EXTM3U\n#EXTINF:3.0,\nen.vtt\n#EXT-X-ENDLIST\n");
        // Two overlapping cues: Hello from 300 to 800 ms and Hallo from 400 to 600 ms.
        put("/subs/en.vtt", "WEBVTT\n\n00:00:00.300 --> 00:00:00.800\nHello\n\n00:00:00.400 --> 00:00:00.600\nHallo\n");
        // Port 0 lets the system choose a free port, which url() reads back; the second argument
        // is the connection backlog.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 20);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/stall.m3u8")) {
                try {
                    // The wait's result is ignored, so after 30 s without release the request goes
                    // on and is answered like any other.
                    stall.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = files.get(path);
            // A length of -1 sends headers with no body, which is why a 404 writes nothing below.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        // No executor is set, so handlers run on the server's single dispatch thread: while one
        // /stall.m3u8 request waits, later requests queue behind it.
        server.start();
    }

    private void put(String path, String text) {
        files.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        // Counting down first frees a handler held on /stall.m3u8, because stop(0) below does not
        // wait for open exchanges.
        stall.countDown();
        server.stop(0);
    }
}
