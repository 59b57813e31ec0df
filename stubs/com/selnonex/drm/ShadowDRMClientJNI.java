/*
 * Stand-in for the natives of the DRM client library behind DRMClientJNI, and for its DRM server,
 * a licence server (a Robolectric shadow). Device sign-in (init, register) answers OK; content
 * authorisation always refuses, whatever is asked. Decrypt contexts are handed out and freed, and
 * decrypt hands the data back unchanged in place of the vendor cipher.
 */
package com.selnonex.drm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@Implements(DRMClientJNI.class)
public class ShadowDRMClientJNI {
    public static final String VERSION = "drmclient stand-in 1.0";
    public static int logLevel = DRMClientJNI.PRODRM_LOG_LEVEL_ERROR;
    private static long lastHandle = 0;
    private static final Set<Long> contexts = new HashSet<>();

    @Implementation
    protected Result<Object> PRODRM_init(String usn, String devid) {
        return new Result<Object>(Result.OK, null);
    }

    @Implementation
    protected Result<Object> PRODRM_init2(String usn, String devid, String sandboxpath) {
        return new Result<Object>(Result.OK, null);
    }

    @Implementation
    protected Result<Object> PRODRM_register() {
        return new Result<Object>(Result.OK, null);
    }

    /** The licence server refuses every request. */
    @Implementation
    protected Result<String> PRODRM_auth_content(String type, String authInfoXml, String playcode, int playType, String uri) {
        return new Result<String>(Result.ERR_DRM_NOENTITLE, null);
    }

    @Implementation
    protected Result<Object> PRODRM_free_program(String id) {
        return new Result<Object>(Result.OK, null);
    }

    private static synchronized Result<PRODRM_DESCHANDLE> newContext() {
        contexts.add(++lastHandle);
        return new Result<PRODRM_DESCHANDLE>(Result.OK, new PRODRM_DESCHANDLE(lastHandle));
    }

    /** As in the library, a handle can be freed once only. */
    private static synchronized void freeContext(PRODRM_DESCHANDLE handle) {
        if (!contexts.remove(handle.lhd)) {
            throw new IllegalStateException("context " + handle.lhd + " freed twice");
        }
    }

    @Implementation
    protected Result<PRODRM_DESCHANDLE> PRODRM_new_ctx(String id, byte[] info, int infolen, String method) {
        return newContext();
    }

    @Implementation
    protected Result<PRODRM_DESCHANDLE> PRODRM_IPTV_new_ctx2(long programind, String method) {
        return newContext();
    }

    @Implementation
    protected Result<PRODRM_DESCHANDLE> PRODRM_IPTV_new_ctx_mp4(long programind) {
        return newContext();
    }

    @Implementation
    protected void PRODRM_free_ctx(PRODRM_DESCHANDLE handle) {
        freeContext(handle);
    }

    @Implementation
    protected void PRODRM_IPTV_free_ctx(PRODRM_DESCHANDLE handle) {
        freeContext(handle);
    }

    @Implementation
    protected void PRODRM_IPTV_free_ctx_mp4(PRODRM_DESCHANDLE handle) {
        freeContext(handle);
    }

    @Implementation
    protected Result<Object> PRODRM_IPTV_decrypt_data(PRODRM_DESCHANDLE handle, byte[] data, int datalen) {
        synchronized (ShadowDRMClientJNI.class) {
            if (handle == null || !contexts.contains(handle.lhd)) {
                return new Result<Object>(Result.ERR_DRMCLIENT_INVALID_HANDLE, null);
            }
        }
        return new Result<Object>(Result.OK, Arrays.copyOf(data, datalen));
    }

    @Implementation
    protected Result<String> PRODRM_GetVersion() {
        return new Result<String>(Result.OK, VERSION);
    }

    @Implementation
    protected void PRODRM_set_log_level(int level) {
        logLevel = level;
    }

    /** There is no log server to upload to. */
    @Implementation
    protected Result<Object> PRODRM_UploadLog() {
        return new Result<Object>(Result.ERR_DRMCLIENT_COMMFAILED, null);
    }

    @Implementation
    protected Result<Object> PRODRM_ExportLog(String path) {
        try (FileWriter out = new FileWriter(path, true)) {
            out.write(VERSION + " log level " + logLevel + "\n");
            return new Result<Object>(Result.OK, null);
        } catch (IOException e) {
            return new Result<Object>(Result.ERR_DRMCLIENT_RDWT_SDCARD_ERROR, null);
        }
    }
}
