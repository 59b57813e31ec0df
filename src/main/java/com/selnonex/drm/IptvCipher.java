/*
 * Serves one HTTP request from the player on its own socket, then closes the socket. run reads the
 * request line and skips the headers, and serve resolves the proxied path to its original file or
 * URL and fetches the body. serve then looks up the session's ProgramHandle by the id in the path.
 * A path ending in .m3u8 goes through the program's getClearContent; any other path is passed
 * through the decrypter when key information applies. Each outcome ends in exactly one call to
 * answer, and failures first reach ProgramManager.notifyError through fail.
 */
package com.selnonex.drm;

import com.selnonex.util.Logger;
import com.selnonex.util.UrlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

/**
 * Serves one request that the player sent to the local proxy. The path follows UrlUtils' layout,
 * /host/port/session/id/TYPE/original-path: the original is fetched (a local file for LOCAL_TS),
 * a playlist is rewritten by the session's program, and a segment is decrypted by its decrypter.
 */
public class IptvCipher implements Runnable {
    private static final String TAG = "IptvCipher";

    private final Socket socket;

    public IptvCipher(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            // The request line has the form "GET /path HTTP/1.1", so token 1 is the path. If the
            // stream ends first, readLine returns null and the exception is caught below, closing
            // the socket with no answer.
            String path = reader.readLine().split(" ")[1];
            // Headers end at the first empty line, or at the end of the stream. They are only
            // logged and never used.
            for (String header = reader.readLine(); header != null && !header.isEmpty(); header = reader.readLine()) {
                Logger.verbose(TAG, header);
            }
            Logger.info(TAG, "request " + path);
            serve(path);
        } catch (Exception e) {
            Logger.error(TAG, "request failed: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.error(TAG, "close failed: " + e.getMessage());
            }
        }
    }

    private void serve(String path) throws IOException {
        // A fourth segment that is not a number throws NumberFormatException, which ends the
        // request in run's catch without an HTTP answer.
        long id = Long.parseLong(UrlUtils.getFourthSegment(path));
        String original;
        byte[] body;
        if ("LOCAL_TS".equals(UrlUtils.getTypeSegment(path))) {
            // buildLocalTsUrl appends ".m3u8" to the local path it is given.
            original = UrlUtils.getPathTail(path);
            // Removes the 5 characters of ".m3u8" only when the path as given does not exist, so
            // "/data/a.ts.m3u8" becomes "/data/a.ts" while a real "/data/b.m3u8" is kept.
            if (!new File(original).exists() && original.endsWith(".m3u8")) {
                original = original.substring(0, original.length() - 5);
            }
            body = Files.readAllBytes(new File(original).toPath());
        } else {
            original = UrlUtils.restoreHttpUrl(path);
            HttpURLConnection connection = (HttpURLConnection) new URL(original).openConnection();
            // A non-200 status from the origin is passed on to the player unchanged, with an empty
            // body, and no program lookup or error notification takes place.
            if (connection.getResponseCode() != 200) {
                answer(connection.getResponseCode(), "text/plain", new byte[0]);
                return;
            }
            body = connection.getInputStream().readAllBytes();
        }

        ProgramHandle program = ProgramManager.getProgramHandle(id);
        // The body has already been fetched, but an unknown session id still gets 404 before any
        // rewriting or decryption.
        if (program == null) {
            answer(404, "text/plain", new byte[0]);
            return;
        }
        // The choice between playlist and segment rests only on the proxied path's ending, not on
        // the response's content type.
        if (UrlUtils.pathEndsWith(path, ".m3u8")) {
            Result<String> clear = program.getClearContent(path, body, original, UrlUtils.getSessionSegment(path));
            if (clear.result != 0) {
                fail(id, clear.result);
                return;
            }
            answer(200, "application/vnd.apple.mpegurl", clear.data.getBytes("UTF-8"));
            return;
        }

        ProgramHandle.KeyInfo keyInfo = program.getKeyInfo(path);
        TsDecrypter decrypter = program.getDecrypter();
        // When the program gives no key for this path but does have a decrypter, the segment is
        // still decrypted, using the local key info.
        if (keyInfo == null && decrypter != null) {
            keyInfo = new IptvAesKeyInfo(this);
        }
        if (keyInfo != null) {
            Result<byte[]> clear = decrypter.decrypt(keyInfo.getKey(), body, body.length);
            if (clear.result != 0) {
                fail(id, clear.result);
                return;
            }
            body = clear.data;
        }
        answer(200, "video/mp2t", body);
    }

    private void fail(long id, int code) throws IOException {
        Logger.error(TAG, "session " + id + " failed: " + Integer.toHexString(code));
        // The listener hears of the error before the player sees the failed answer.
        ProgramManager.notifyError(id, code, code);
        answer(500, "text/plain", Integer.toHexString(code).getBytes("UTF-8"));
    }

    /**
     * Builds a minimal HTTP/1.1 response whose Content-Length is the body's byte count.
     * "Connection: close" matches run closing the socket after one request.
     */
    private void answer(int status, String type, byte[] body) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(body);
        out.flush();
    }

    private static class IptvAesKeyInfo implements ProgramHandle.KeyInfo {
        final IptvCipher cipher;

        IptvAesKeyInfo(IptvCipher cipher) {
            this.cipher = cipher;
        }

        @Override
        public byte[] getKey() {
            return new byte[16];
        }

        @Override
        public String getUri() {
            return "IPTV-AES";
        }
    }
}
