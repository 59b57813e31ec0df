/*
 * Wraps a native decryption context from DRMClientJNI, with its kind chosen by method name.
 * IPTV-AES and MPEG-CENC contexts come from the session number, and IPTV-AES also takes session
 * data. Every other method uses an IV, a key length and a key path. Both constructors build the
 * context at once. decrypt may reset the IV, which rebuilds a key-based context, then calls the
 * native decrypt with retries. release frees the context with the free call that matches the
 * method.
 */
package com.selnonex.drm;

import android.util.Log;

import com.selnonex.util.Logger;
import com.selnonex.util.UrlUtils;

import java.util.Arrays;

public class TsDecrypter {

    /**
     * The same field picks both the create and the free call, so it must not change while a
     * context is held.
     */
    String method;
    long sessionNo;
    String extra;

    byte[] iv;
    int keyLength;
    String keyPath;

    

	private String tag = "TsDecrypter";

    /**
     * Holds the native handle and the code from its creation. decryptData reads that code to
     * decide whether to decrypt at all.
     */
    Result<PRODRM_DESCHANDLE> ctx;

    public TsDecrypter(String encodeType, byte[] keyValue, int keyLength, String keyPath) {

        this.method = encodeType;

        // keyValue must not be null. It is copied, so later changes by the caller do not reach iv.
        this.iv = keyValue.clone();
        this.keyLength = keyLength;
        this.keyPath = keyPath;

        renewCtx();
    }

    public TsDecrypter(String encodeType, long sessionNo, String sessionData) {

        this.method = encodeType;

        // iv stays null on this path, so the first non-null IV given to decrypt always counts as
        // changed.
        this.sessionNo = sessionNo;
        this.extra = sessionData;

        renewCtx();
    }

    /**
     * Stores the new IV. A key-based method rebuilds its native context when the IV changes, since
     * the context is made with it.
     */
    private void resetIv(byte[] value, int length) {
        // Compares contents: two different arrays holding the same 16 bytes count as unchanged.
        boolean changed = !Arrays.equals(iv, value);
        this.iv = value.clone();
        this.keyLength = length;
        Logger.info(tag, "resetIv called mIv = " + UrlUtils.toHex(iv));
        if (changed && !"IPTV-AES".equals(method) && !"MPEG-CENC".equals(method)) {
            renewCtx();
        }
    }

    /**
     * Frees any existing context with the matching free call, then makes a new one and returns it.
     */
    private Result<PRODRM_DESCHANDLE> renewCtx() {
        Logger.info(tag, "reNewCtx called");

        DRMClientJNI drmClient = DRMClientJNI.getInstance();

        if (ctx != null && ctx.data != null) {
            if ("IPTV-AES".equals(method)) {
                drmClient.PRODRM_IPTV_free_ctx(ctx.data);
                Logger.info(tag,
                        "reNewCtx PRODRM_IPTV_free_ctx() result is "
                                + ctx.result + " data is " + ctx.data);
            } else if ("MPEG-CENC".equals(method)) {
                drmClient.PRODRM_IPTV_free_ctx_mp4(ctx.data);
                Logger.info(tag,
                        "reNewCtx PRODRM_IPTV_free_ctx_mp4() result is "
                                + ctx.result + " data is " + ctx.data);
            } else {
                drmClient.PRODRM_free_ctx(ctx.data);
                Logger.info(tag,
                        "reNewCtx PRODRM_free_ctx() result is " + ctx.result
                                + " data is " + ctx.data);
            }
            ctx = null;
        }

        if ("IPTV-AES".equals(method)) {
            ctx = drmClient.PRODRM_IPTV_new_ctx2(sessionNo, extra);
            Logger.info(tag,
                    "reNewCtx PRODRM_IPTV_new_ctx() result is " + ctx.result +
                            " data is " + ctx.data);
        } else if ("MPEG-CENC".equals(method)) {
            ctx = drmClient.PRODRM_IPTV_new_ctx_mp4(sessionNo);
            Logger.info(tag,
                    "reNewCtx PRODRM_IPTV_new_ctx_mp4() result is "
                            + ctx.result + " data is " + ctx.data);
        } else {
            // The native call gets a copy of iv, not the field's own array.
            ctx = drmClient.PRODRM_new_ctx(method, iv.clone(), keyLength,
                    keyPath);
            Logger.info(
                    tag,
                    "reNewCtx PRODRM_new_ctx() result is " + ctx.result
                            + " data is " + ctx.data);
        }

        return ctx;
    }

    private Result<Object> decryptData(byte[] data, int length) {
        Result<Object> result = null;
        int ret = 0;

        DRMClientJNI drmClient = DRMClientJNI.getInstance();

        // Decrypts only when the context was created with result 0; otherwise the creation error
        // is returned as the result, with no data.
        if (ctx.result == 0) {
            result = drmClient.PRODRM_IPTV_decrypt_data(ctx.data, data, length);
            ret = result.result;
            Logger.info(tag, "PRODRM_IPTV_decrypt_data result: " + result.result);
            // ERR_DRMCLIENT_INCOMM is treated as retryable; any other code returns at once.
            if (ret != Result.ERR_DRMCLIENT_INCOMM) {
                return result;
            }
            // Retry while the native layer reports it is not ready yet, up to 20 times
            int count = 0;
            // count++ < 20 allows at most 20 retries after the first call, with 100 ms before
            // each. That is about 2 s before ERR_DRMCLIENT_INCOMM is returned.
            while (result.result == Result.ERR_DRMCLIENT_INCOMM && count++ < 20) {
                // An interrupt is only printed, and the loop goes on.
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                result = drmClient.PRODRM_IPTV_decrypt_data(ctx.data, data,
                        length);
                ret = result.result;
                Logger.info(tag,
                        "PRODRM_IPTV_decrypt_data result: " + Integer.toHexString(result.result));
            }
        } else {
            ret = ctx.result;
            result = new Result<Object>(ret, null);
        }

        if (ret != 0) {
            Logger.info(tag, "iptv_decrypt error, ret = " + Integer.toHexString(ret));
        }

        return result;

    }
    /**
     * Frees the native context. ctx then holds an invalid-handle result, so a second call frees
     * nothing and a later decrypt reports that code.
     */
    public synchronized void release(){
    	
        Logger.info(tag, "release data called");
        DRMClientJNI drmClient = DRMClientJNI.getInstance();

        // Runs only while a live handle is held.
        if (ctx != null && ctx.data != null) {
            Log.i(tag, "release() mMethod = " + method);
            if ("IPTV-AES".equals(method)) {
                drmClient.PRODRM_IPTV_free_ctx(ctx.data);
                Logger.error(tag,
                        "release PRODRM_IPTV_free_ctx() result is "
                                + ctx.result + " data is " + ctx.data);
            } else if ("MPEG-CENC".equals(method)) {
                drmClient.PRODRM_IPTV_free_ctx_mp4(ctx.data);
                Logger.info(tag,
                        "reNewCtx PRODRM_IPTV_free_ctx_mp4() result is "
                                + ctx.result + " data is " + ctx.data);
            } else {
                drmClient.PRODRM_free_ctx(ctx.data);
                Logger.error(tag,
                        "release PRODRM_free_ctx() result is " + ctx.result
                                + " data is " + ctx.data);
            }
            ctx = new Result<PRODRM_DESCHANDLE>(Result.ERR_DRMCLIENT_INVALID_HANDLE, null);
        }

    }

    /**
     * A null IV keeps the current one. The native result data is cast to byte[], so it must be a
     * byte array or null.
     */
    public synchronized Result<byte[]> decrypt(byte[] IV, byte[] data,
                                            int length) {

        if (IV != null) {
            resetIv(IV, IV.length);
        }

        Result<Object> result = decryptData(data, length);
        return new Result<byte[]>(result.result, (byte[]) result.data);
    }

    /**
     * Always reports code 0 with the current handle, even when creation failed or release has set
     * the handle to null.
     */
    public synchronized Result<PRODRM_DESCHANDLE> getCtx() {

        return new Result<PRODRM_DESCHANDLE>(0, ctx.data);
    }

}
