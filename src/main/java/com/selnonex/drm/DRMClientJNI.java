/*
 * Binds the Java side to the native drmclient library through a lazily created singleton that
 * exposes native calls for init, registration, content authorisation, decrypt contexts, MP4 reads
 * and logging. The library is loaded in a static initialiser, so it is in place before any native
 * method can run. initWithSandbox picks one of the two native init calls by whether a sandbox path
 * is given. It then retries registration when init reports a missing or stale registration.
 * PRODRMonMsg is a static entry that hands program messages on to ProgramManager.
 */
package com.selnonex.drm;

import com.selnonex.util.Logger;

public class DRMClientJNI {
    /**
     * Native log levels, from ERROR at 0 to INNER at 5; ProDRMAgent.setLogLevel maps its own 2 to
     * 7 scale onto these.
     */
    final public static int PRODRM_LOG_LEVEL_ERROR = 0;
    final public static int PRODRM_LOG_LEVEL_WARN = 1;
    final public static int PRODRM_LOG_LEVEL_INFO = 2;
    final public static int PRODRM_LOG_LEVEL_DEBUG = 3;
    final public static int PRODRM_LOG_LEVEL_VERBOSE = 4;
    final public static int PRODRM_LOG_LEVEL_INNER = 5;

    private DRMClientJNI() {
    }

    /**
     * INSTANCE is built when getInstance first touches this holder class, and class initialisation
     * makes that happen once.
     */
    private static class DRMClientHolder {
        private static DRMClientJNI INSTANCE = new DRMClientJNI();
    }

    static {
        // Runs once when the class is initialised; a missing library fails here with
        // UnsatisfiedLinkError, before any native call.
        System.loadLibrary("drmclient");
    }

    public static DRMClientJNI getInstance() {
        return DRMClientHolder.INSTANCE;
    }

    private native Result<Object> PRODRM_init(String usn, String devid);
    private native Result<Object> PRODRM_init2(String usn, String devid, String sandboxpath);
    public native Result<Object> PRODRM_register();
    public native Result<Object> PRODRM_free_program(String id);
    public native Result<PRODRM_DESCHANDLE> PRODRM_new_ctx(String id, byte[] info, int infolen, String method);
    public native void PRODRM_free_ctx(PRODRM_DESCHANDLE phd);

    public native Result<PRODRM_DESCHANDLE> PRODRM_IPTV_new_ctx2(long programind, String method);
    public native Result<PRODRM_DESCHANDLE> PRODRM_IPTV_new_ctx_mp4(long programind);
    public native Result<Object> PRODRM_IPTV_decrypt_data(PRODRM_DESCHANDLE phd, byte[] data, int datalen);
    public native void PRODRM_IPTV_free_ctx(PRODRM_DESCHANDLE phd);
    public native void PRODRM_IPTV_free_ctx_mp4(PRODRM_DESCHANDLE hd);


    public native Result<String> PRODRM_GetVersion();

    // MP4
    public native long MP4ClientInit(PRODRM_DESCHANDLE hd, String filePath);
    public native Result<Long> MP4ClientGetData(long size, long offset, byte[] buff, long count);
    public native void MP4ClientClose(long khandle);

    public native Result<String> PRODRM_auth_content(String TYPE, String AuthInfoXML, String playcode, int PlayType, String URI);
    public native Result<Object> PRODRM_UploadLog();
    public native Result<Object> PRODRM_ExportLog(String arg);
    public native void PRODRM_set_log_level(int level);

    /**
     * Forwards the program index, type and phase to ProgramManager.notifyMsg and always returns
     * false.
     */
    public static boolean PRODRMonMsg(long programind, int type, String phase){
        ProgramManager.notifyMsg(programind, type, phase);
        return false;
    }

    /*
      * 初始化
      */
    public Result<Object> init(String usn, String devid){
        // Passing a null sandbox path sends initWithSandbox down the PRODRM_init branch.
        return initWithSandbox(usn, devid, null);
    }

    /*
      * 初始化，未注册或需要重新注册时最多尝试注册 3 次
      */
    public Result<Object> initWithSandbox(String usn, String devid, String sandboxpath){

        Result<Object> res = null;
        if(sandboxpath == null) {
            res = PRODRM_init(usn, devid);
            Logger.info("DRMClientJNI", "PRODRM_init2 result: " + res.result);        }
        else {
            res = PRODRM_init2(usn, devid, sandboxpath);
            Logger.info("DRMClientJNI", "PRODRM_init2 result: " + res.result);        }
        // Only these three codes trigger registration; any other init result, success or not, is
        // returned unchanged.
        if (res.result == Result.ERR_DRM_NOTEXIST
                || res.result == Result.ERR_DRMCLIENT_UNREG
                || res.result == Result.ERR_DRMCLIENT_NEEDREREG)
        {
            // n counts register calls and falls 3, 2, 1, 0 over three passes, so register runs at
            // most three times, or fewer if a code outside the three arrives first; res keeps the
            // last register result.
            int n = 3;
            do
            {
                res = PRODRM_register();
                Logger.info("DRMClientJNI", "PRODRM_register result: " + res.result);
                if (--n <= 0) {
                    break;
                }
            }
            while ((res.result == Result.ERR_DRM_NOTEXIST)
                    || (res.result == Result.ERR_DRMCLIENT_UNREG)
                    || (res.result == Result.ERR_DRMCLIENT_NEEDREREG));
        }

        return res;
    }
}
