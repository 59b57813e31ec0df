/*
 * Parses each downloaded HLS playlist, chooses a decryption path from its first encryption entry,
 * and returns the playlist rewritten so that each URI line points at the local proxy.
 * getClearContent keeps every parsed playlist under its path and lazily builds one TsDecrypter.
 * That decrypter comes from the key tag's IV for AES-128, or from the session number and restored
 * playlist address otherwise. getClearContent also caches its last result. getKeyInfo later
 * searches the stored playlists for a segment and gives back its IV. The public methods
 * synchronize on the instance, so the map, the cache fields and the decrypter all sit under that
 * one lock.
 */
package com.selnonex.drm;

import com.selnonex.m3u8.M3u8Encryption;
import com.selnonex.m3u8.M3u8Key;
import com.selnonex.m3u8.M3u8Playlist;
import com.selnonex.util.Logger;
import com.selnonex.util.UrlUtils;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class M3u8ProgramImpl implements ProgramHandle {

    private String tag = "MM3U8Impl3";
    /**
     * Keyed by the path given to getClearContent. findKeyInfo takes each key's directory as the
     * prefix for segment lookups.
     */
    Map<String, M3u8Playlist> playlists = new HashMap<String, M3u8Playlist>();

    boolean finished = false;

    private String baseUrl = "";

    private String lastPath = "";

    private Object lockObject = new Object();

    /**
     * Passed to TsDecrypter and to each rewritten segment URL.
     */
    private long sessionNo = -1;

    /**
     * ERR_DRMCLIENT_INVALID marks "no cached result yet"; any other non-zero value is replayed as
     * the result without building a decrypter.
     */
    private int cachedResult =  Result.ERR_DRMCLIENT_INVALID;

    /**
     * Once set, getClearContent returns lastResult for lastPath and ignores new data, so a finished
     * or failed playlist is never parsed again while it is the one asked for.
     */
    private boolean done = false;

    /**
     * Handed back unchanged while done is set and the same path is asked for again.
     */
    private Result<String> lastResult;

    private byte[] packetBufferA = new byte[188];
    private byte[] packetBufferB = new byte[188];
    private byte[] packetBufferC = new byte[188];

    public M3u8ProgramImpl(long sessionNo) {
        this.sessionNo = sessionNo;
    }

    /**
     * Only the first encryption entry decides. An empty list would throw, so callers test the
     * count first; && stops before this call when the count is 0.
     */
    private String getEncryptionMethod(M3u8Playlist mPlaylist) {
        if("IPTV-AES".equals(mPlaylist.getEncryptions().get(0).getMethod())){
            return "IPTV-AES";
        }else if("AES-128".equals(mPlaylist.getEncryptions().get(0).getMethod())){
            return "AES-128";
        }else{
            return "unknown";
        }
    }

    /**
     * Returns null when the playlist has no segment list. getClearContent then rewrites the
     * playlist without making a decrypter.
     */
    private M3u8Key[] getSegmentArray(M3u8Playlist mPlaylist) {
        if (mPlaylist.getSegments() == null) {
            return null;
        }

        List<M3u8Key> segmentsList = mPlaylist.getSegments();
        M3u8Key[] segments = new M3u8Key[segmentsList.size()];
        segments = segmentsList
                .toArray(segments);

        return segments;
    }

    /**
     * Drops blank lines and every #EXT-X-KEY tag and keeps every other tag. Each URI line goes
     * through UrlUtils.buildTsUrl with the session number and proxy address. Each kept line ends
     * in CRLF.
     */
    private Result<String> rewriteM3u8(String content, int ret, String baseUrl, String proxyAddress){
        String line, resultPath;
        StringBuffer sb = new StringBuffer("");

        StringReader sr = new StringReader(content);
        Scanner sc = new Scanner(sr);
        while (sc.hasNextLine()) {
            line = sc.nextLine().trim();
            if (line.length() <= 0){
                continue;
            }

            // The rewritten playlist carries no key lines.
            if (line.startsWith("#EXT-X-KEY")) {
                continue;
            }

            if (line.startsWith("#")) {
                resultPath = line;
            } else {
                // Root-relative lines are first resolved against baseUrl; other lines pass to
                // buildTsUrl as written.
                if (line.startsWith("/")) {
                    resultPath = UrlUtils.buildTsUrl(
                            sessionNo, proxyAddress,
                            UrlUtils.resolveUrl(baseUrl, line));
                } else {
                    resultPath = UrlUtils.buildTsUrl(
                            sessionNo, proxyAddress, line);
                }
            }

            sb.append(resultPath + "\r\n");

        }
        sb.substring(0, sb.length() - 2);

        // A non-zero ret throws away the rewritten text and returns that code with an empty
        // string.
        if(ret != 0) {
            Logger.error(tag, "------------ getClearContent 999 ------------" + "ret=+" + ret);
            return new Result<String>(ret, "");
        }



        return new Result<String>(ret, sb.toString());
    }

    /**
     * Tries the path relative to each playlist's directory, then a generic relative path; the
     * first playlist with a match wins.
     */
    private final M3u8Key findKeyInfo(String filePathName) {

        Logger.info(tag, "------------ getKeyInfo filePathName =" + filePathName);

        // HashMap order is not fixed, so when two playlists hold the same segment name, either one
        // may win.
        for (String key : playlists.keySet()) {

            M3u8Playlist playlist = playlists.get(key);

            M3u8Key segmentInfo = null;
            String keyURI = "";
            String prefix;

            // The prefix keeps the trailing slash. For key "/live/index.m3u8" it is "/live/", so
            // "/live/seg1.ts" looks up "seg1.ts".
            prefix = key.substring(0, key.lastIndexOf('/') + 1);
            if (filePathName.startsWith(prefix)) {
                keyURI = filePathName.substring(prefix.length());
                segmentInfo = playlist.getSegmentMap().get(keyURI);
            }
            // This fallback runs both when the prefix does not match and when the relative name is
            // not in the segment map.
            if (segmentInfo == null) {
                keyURI = UrlUtils.getPathTail(filePathName);
                segmentInfo = playlist.getSegmentMap().get(keyURI);
            }

            Logger.info(tag, "------------ getKeyInfo uri =[" + keyURI + "]");
            if (segmentInfo == null) {
                continue;
            }
            Logger.info(tag, "------------ getKeyInfo 222 -----sequence[" + segmentInfo.getSequence() + "]-------getURI=" + segmentInfo.getUri()
                    + " isEncrypted=" + segmentInfo.isEncrypted());
            return segmentInfo;
        }

        return null;
    }

    /**
     * Takes a playlist path and its raw bytes. Returns either the rewritten playlist with code 0
     * or an error code with empty text.
     */
    @Override
    public synchronized Result<String> getClearContent(String filePathName, byte[] data, String baseUrl,
                                                  String proxyAddress) {

        try {
            Logger.info(tag, "-----------getClearContent 000 --------------- filePathName=" + filePathName);
            // The cache is replayed only for the same path. Any other path clears done and is
            // processed fresh.
            if (done && filePathName.equals(lastPath)) {
                Logger.info(tag, "return last m3u8 content");
                return lastResult;
            }
            done = false;
            lastPath = filePathName;

            Logger.info(tag, "------------ getClearContent 111 ------------");
            // Decodes with the platform's default charset.
            String content = new String(data);
            Logger.info(tag, "------------ getClearContent 222 " +
                    "content.length=" + content.length());
            Logger.verbose(tag, "m3u8 content is " + content);

            M3u8Playlist playlist;
            try {
                playlist = M3u8Playlist.parse(content);
                // The playlist is stored before any encryption check, so getKeyInfo can still find
                // its segments after an error result is returned for it.
                playlists.put(filePathName, playlist);

                Logger.info(tag, "------------ getClearContent 333 ------------");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(tag, "download catch exception: " + e.getMessage());

                // A parse failure is cached with done, so the same path is not parsed again on the
                // next call.
                lastResult = new Result<String>(Result.ERR_DRMCLIENT_DOWNLOAD_FAILED, "");
                done = true;
                return lastResult;
            }

            // Throws if getEncryptions() is null, since the null check below runs after this call;
            // the outer catch then returns ERR_DRMCLIENT_DOWNLOAD_FAILED.
            int encryptionCount = playlist.getEncryptions().size();

            if(playlist.getEncryptions() != null && 0 != encryptionCount && "AES-128".equals(getEncryptionMethod(playlist))) {
                Logger.info(tag, "keyUrl Encryption AES-128 enter");

                int ret = 0;

                if (cachedResult != 0 && cachedResult != Result.ERR_DRMCLIENT_INVALID) {
                    ret = cachedResult;
                } else {
                    if (decrypter == null) {
                        // The decrypter is built only once per instance. A later AES-128 playlist
                        // reuses it and keeps ret at 0.
                        Iterator<M3u8Encryption> itr = playlist.getEncryptions().iterator();
                        if (itr.hasNext()) {
                            M3u8Encryption encryptionInfo = itr.next();
                            // The key URI becomes the native key path.
                            String uri = encryptionInfo.getUri().toString();

                            // The IV, or 16 zero bytes without one, is also passed as the key
                            // value, with its length as the key length. Each segment's decrypt
                            // then gives that segment's IV.
                            byte[] keyValue = encryptionInfo.getIv() != null ? encryptionInfo.getIv() : new byte[16];
                            decrypter = new TsDecrypter(encryptionInfo.getMethod(), keyValue,
                                    keyValue.length, uri);

                            // This first decrypt of a 16-byte zero buffer applies the IV and
                            // yields the context's code. A native failure here makes rewriteM3u8
                            // return that code.
                            byte[] iv = new byte[16];
                            Result<byte[]> result = decrypter.decrypt(encryptionInfo.getIv(), iv, iv.length);
                            ret = result.result;

                        }
                    }

                }

                Logger.info(tag, "keyUrl Encryption AES-128 exit, ret = " + ret);

                lastResult = rewriteM3u8(content, ret, baseUrl, proxyAddress);
                // Only a playlist with isEndList set is cached with done. A live playlist is
                // parsed again on every call.
                if(playlist.isEndList()){
                    done = true;
                }

                return lastResult;
            } else if ((playlist.getEncryptions() != null && 0 != encryptionCount) && !"IPTV-AES".equals(getEncryptionMethod(playlist))) {
                Logger.warn(tag, "keyUrl Encryption no support algorithm, ret = 1073741846");

                lastResult = new Result<String>(Result.ERR_DRMCLIENT_NOTSUPPORT_ALGO, "");
                done = true;

                return lastResult;
            } else {
                // Reached with no encryption entries, or with IPTV-AES.
                Logger.info(tag, "keyUrl Encryption none or IPTV-AES enter");
            }

            if (getSegmentArray(playlist) == null) {
                Logger.warn(tag, "keyUrl Encryption none or IPTV-AES, element = null");

                lastResult = rewriteM3u8(content, 0, baseUrl, proxyAddress);
                done = true;

                return lastResult;
            } else {
                // Here the decrypter is keyed by the session number, with the playlist's restored
                // HTTP address as its session data.
                if (decrypter == null) {
                    String uri = UrlUtils.restoreHttpUrl(filePathName);
                    decrypter = new TsDecrypter("IPTV-AES", sessionNo, uri);
                }

                if (playlist.isEndList()) {
                    int ret = 0;
                    Logger.info(tag, "keyUrl Encryption none or IPTV-AES, verify urlTsFirst entitle, ret = " + ret);

                    lastResult = rewriteM3u8(content, ret, baseUrl, proxyAddress);
                    done = true;

                    return lastResult;
                } else {
                    // A live playlist is returned without done, so the next call parses the new
                    // copy.
                    lastResult = rewriteM3u8(content,0,baseUrl,proxyAddress);
                    return lastResult;
                }


            }
        }catch(Exception e){
            // Any exception, including a null encryption list, ends in the generic failure below.
            // That failure is stored neither in lastResult nor in done.
            Logger.error(tag, "Exception: " + e);
            e.printStackTrace();
        }


        return new Result<String>(Result.ERR_DRMCLIENT_DOWNLOAD_FAILED, "");
    }
    /**
     * Returns null when no playlist is stored, when no segment matches, or when the segment is not
     * encrypted.
     */
    @Override
    public synchronized ProgramHandle.KeyInfo getKeyInfo(final String filePathName) {
        Logger.info(tag, "------------ getKeyInfo 111 ------------" + filePathName);

        synchronized (this) {
            if (playlists.size() <= 0) {
                return null;
            }
            final M3u8Key key = findKeyInfo(filePathName);

            if (key == null) {
                return null;
            }

            if (!key.isEncrypted()) {
                Logger.info(tag, "------------ getKeyInfo 222 not encrypted");
                return null;
            }



            // The sequence is captured for the inner class to use.
            final int keyIndex = key.getSequence();
            if (key != null) {
                Logger.info(tag, "------------ getKeyInfo 333 " + "------------ getEncryptionInfo=" + key.getEncryption());
                return new ProgramHandle.KeyInfo() {
                    @Override
                    public byte[] getKey() {

                        // Without an explicit value, build one from the segment's media sequence
                        // number in big-endian order
                        if (key.getEncryption().getIv() == null){
                            // Sequence 258 (0x0102) gives byte 14 = 0x01 and byte 15 = 0x02, with
                            // the rest zero.
                            byte[] keyValue = new byte[16];
                            Arrays.fill(keyValue, (byte)0);
                            keyValue[15] = (byte)(keyIndex & 0xff);
                            keyValue[14] = (byte)((keyIndex >> 8) & 0xff);
                            keyValue[13] = (byte)((keyIndex >> 16) & 0xff);
                            keyValue[12] = (byte)((keyIndex >> 24) & 0xff);

                            return keyValue;
                        }else{
                            return key.getEncryption().getIv();
                        }
                    }

                    // Answers the encryption's method name, not a URI.
                    @Override
                    public String getUri() {
                        return key.getEncryption().getMethod();
                    }

                };
            }

        }

        return null;
    }




    /**
     * Frees the decrypter's native context and drops it, so the next getClearContent builds a new
     * one. The playlists and cached results stay.
     */
    @Override
    public synchronized void release() {
        if (decrypter != null) {
            decrypter.release();
            decrypter = null;
        }
    }
    /**
     * Created lazily by getClearContent. getDecrypter hands out this same object, which release
     * frees.
     */
    private TsDecrypter decrypter = null;

    @Override
    public synchronized TsDecrypter getDecrypter() {
        return decrypter;
    }


}
