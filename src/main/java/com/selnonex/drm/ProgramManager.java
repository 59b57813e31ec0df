/*
 * Process-wide registry keyed by rising session numbers: getSessionNo hands the numbers out.
 * getProgramHandle and getDecrypterHandle each keep one current object and release it when a newer
 * session asks. lastSessionNo is the newest number either getter has accepted. notifyError and
 * notifyMsg pass callbacks to the registered listeners only for that number. Every method is
 * static synchronized, so all of them share the class lock.
 */
package com.selnonex.drm;

import com.selnonex.util.Logger;

public class ProgramManager {

    /**
     * Starts at 0, so the first number handed out is 1.
     */
    private static long sessionNo = 0;
    private static long lastSessionNo = 0;
    /**
     * programSessionNo and decrypterSessionNo record the session each current object was made for,
     * while lastSessionNo is shared by both getters.
     */
    private static long programSessionNo = 0;
    private static long decrypterSessionNo = 0;

    private static ProgramHandle program;

    private static TsDecrypter decrypter;

    public static synchronized long getSessionNo() {
        sessionNo += 1;
        Logger.info("ProgramManage", "getSessionNo " + sessionNo);
        return sessionNo;
    }

    /**
     * A newer number releases the previous program and replaces it, an equal number shares it (or
     * makes it, when only its decrypter was asked for), and an older one gets null.
     */
    public static synchronized ProgramHandle getProgramHandle(long sessionNo) {
        // Example: if getDecrypterHandle(3) set lastSessionNo to 3 while programSessionNo is still
        // 2, then getProgramHandle(3) makes a program for session 3. A second call for 3 returns
        // that same program.
        if (sessionNo > lastSessionNo || sessionNo == lastSessionNo && sessionNo != programSessionNo) {
            Logger.info("ProgramManage", "getProgramHandle new session no " + sessionNo + " last is " + lastSessionNo);
            if (program != null) {
                program.release();
            }
            // The previous program has been released, so its decrypter's native context is freed
            // before the new one starts.
            program = new M3u8ProgramImpl(sessionNo);
            lastSessionNo = programSessionNo = sessionNo;
            return program;
        } else if (sessionNo == lastSessionNo) {
            Logger.info("ProgramManage", "getProgramHandle same session no " + lastSessionNo);
            return program;
        } else {
            Logger.info("ProgramManage", "getProgramHandle old session no " + sessionNo + " current is " + lastSessionNo);
        }

        // A stale request leaves the current program untouched.
        return null;
    }

    /**
     * Shares lastSessionNo with getProgramHandle; each keeps the number it last made its own for,
     * so a request for the same number still makes what that session has not had yet.
     */
    public static synchronized TsDecrypter getDecrypterHandle(long sessionNo, String sessionData, String uri,
                                                    String encodeType) {
        // Example: after getProgramHandle(4) with decrypterSessionNo at 3, getDecrypterHandle(4)
        // releases the old decrypter and makes one for 4.
        if (sessionNo > lastSessionNo || sessionNo == lastSessionNo && sessionNo != decrypterSessionNo) {
            Logger.info("ProgramManage", "getProgramHandle new session no " + sessionNo + " last is " + lastSessionNo);
            if (decrypter != null) {
                decrypter.release();
            }
            // Built from encodeType, the session number and sessionData.
            decrypter = new TsDecrypter(encodeType, sessionNo, sessionData);
            lastSessionNo = decrypterSessionNo = sessionNo;
            return decrypter;
        } else if (sessionNo == lastSessionNo) {
            Logger.info("ProgramManage", "getProgramHandle same session no " + lastSessionNo);
            return decrypter;
        } else {
            Logger.info("ProgramManage", "getProgramHandle old session no " + sessionNo + " current is " + lastSessionNo);
            // A stale request gets null; the current session keeps its decrypter.
            return null;
        }

    }

    /**
     * The listeners and the agent are static, so there is one set per process. Setting either
     * listener replaces the stored agent.
     */
    private static DRMAgent.OnErrorListener mOnErrorListener;
    private static DRMAgent.OnMsgListener mOnMsgListener;
    private static DRMAgent mDRMAgent;

    public static synchronized void setErrorListener(DRMAgent agent, DRMAgent.OnErrorListener listener) {
        mDRMAgent = agent;
        mOnErrorListener = listener;
    }

    public static synchronized void setMsgListener(DRMAgent agent, DRMAgent.OnMsgListener listener) {
        mDRMAgent = agent;
        mOnMsgListener = listener;
    }

    /**
     * Calls the listener only when cookie equals lastSessionNo. The method returns false in every
     * case, and the listener's own answer is only logged.
     */
    public static synchronized boolean notifyError(long cookie, int errorno, int msg) {
        if (cookie == lastSessionNo) {
            if (mOnErrorListener != null) {
                Logger.info("ProgramManage", "onError begin current is "
                        + cookie + " what = " + Integer.toHexString(errorno) + " extra = " + msg);
                boolean result = mOnErrorListener.onError(mDRMAgent, errorno, msg);
                Logger.info("ProgramManage", "onError end   current is "
                        + cookie + " what = " + Integer.toHexString(errorno) + " extra = " + msg + " ret = " + result);
            } else {
                Logger.info("ProgramManage", "not onError current is "
                        + cookie + " what = " + Integer.toHexString(errorno) + " extra = " + msg
                        + "but mOnErrorListener == " + mOnErrorListener + "!");
            }
        } else {
            Logger.info("ProgramManage", "not onError old session no " + cookie + " current is " + lastSessionNo + " not notify");
        }

        return false;
    }

    /**
     * Same gate as notifyError: only the newest session reaches the listener, and the return is
     * always false.
     */
    public static synchronized boolean notifyMsg(long cookie, int msgType, String msgData) {
        if (cookie == lastSessionNo) {
            if (mOnMsgListener != null) {
                Logger.info("ProgramManage", "onMsg begin current is "
                        + cookie + " msgType = " + Integer.toHexString(msgType) + " msgData = " + msgData  );
                boolean result = mOnMsgListener.onMsg(mDRMAgent, msgType, msgData);
                Logger.info("ProgramManage", "onMsg end   current is "
                        + cookie + " msgType = " + Integer.toHexString(msgType) + " msgData = " + msgData  + " ret = " + result);
            } else {
                Logger.info("ProgramManage", "not onMsg current is "
                        + cookie + " msgType = " + Integer.toHexString(msgType) + " msgData = " + msgData
                        + "but mOnMsgListener == " + mOnMsgListener + "!");
            }
        } else {
            Logger.info("ProgramManage", "not onMsg old session no " + cookie + " current is " + lastSessionNo + " not notify");
        }

        return false;
    }

}
