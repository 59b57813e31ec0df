/*
 * Wraps a native proxy library behind static methods. initProxy creates the native proxy and
 * returns its handle, and every native_proxy_* call takes that handle as its first argument.
 * releaseProxy frees the proxy again. The current handle and one listener live in static fields,
 * so all callers share a single proxy state rather than one per instance.
 */
package com.huawei.so;

public final class OTTProxy {

    /**
     * Holds the last handle from initProxy; 0 means none, and releaseProxy resets it to 0.
     */
    private static long proxyHandle = 0;
    private static OttProxyListener listener;

    /**
     * Call initProxy rather than this directly, so that the static handle and listener stay in
     * step with the native proxy.
     */
    public static native long native_proxy_init();

    public static native void native_proxy_set_seektime(long oProxyHandle, long msec);

    public static native void native_proxy_set_filterbitrate(long oProxyHandle, int minBitrate,
            int maxBitrate);

    public static native long native_proxy_get_tsdownloadrate(long oProxyHandle);

    public static native void native_proxy_set_ntpdiff(long oProxyHandle, int ntpdiff);

    public static native String native_proxy_get_original_bitrate(long oProxyHandle);

    public static native void native_proxy_close_IPV6(long oProxyHandle, int close);

    public static native int native_proxy_get_new_quickseek(long oProxyHandle);

    public static native long native_proxy_get_new_quickseek_OnPDT(long oProxyHandle);

    public static native void native_proxy_set_source_type(long oProxyHandle, int sourcetype);

    public static native String native_proxy_get_real_playurl(long oProxyHandle);

    public static native void native_proxy_shorten_living_delay(long oProxyHandle,
            int requestsegnum);

    public static native String native_proxy_get_ts_ip(long oProxyHandle);

    public static native int native_proxy_get_ts_port(long oProxyHandle);

    public static native String native_proxy_get_last_err_host(long oProxyHandle);

    public static native long native_proxy_get_http_received_bytes(long oProxyHandle);

    public static native void native_proxy_set_long_connection(long oProxyHandle,
            int isLongConnect);

    public static native void native_proxy_stop_download(long oProxyHandle);

    public static native void native_proxy_resume_download(long oProxyHandle);

    public static native void native_proxy_set_manual_user_agent(long oProxyHandle,
            String userAgent);

    public static native void native_proxy_set_manual_cookie(long oProxyHandle, String cookie);

    public static native void native_proxy_set_x_online_host(long oProxyHandle, String xOnlineHost);

    public static native long native_proxy_get_stop_time(long oProxyHandle);

    public static native void native_proxy_set_with_no_cache(long oProxyHandle, int withNoCache);

    public static native void native_proxy_release(long oProxyHandle);

    public static native void native_proxy_set_seektime_onPDT(long oProxyHandle, long msec);

    public static native void native_proxy_pause(long oProxyHandle);

    public static native void native_proxy_resume(long oProxyHandle);

    public static native void native_proxy_set_sessionID(long oProxyHandle, String sessionID);

    public static native void native_proxy_set_download_thread_num(long oProxyHandle, int threadNum);

    public static native void native_proxy_set_download_segLen(long oProxyHandle, int threadNum);

    public static native void native_proxy_disable_agent(long oProxyHandle);

    public static native void native_proxy_com_do_set_LLT_flag(long oProxyHandle, int isLLT);

    public static native long native_proxy_get_total_download_byte_num(long oProxyHandle);

    public static void releaseProxy(long oProxyHandle) {
        // The native side is released first and the static fields are cleared afterwards. The
        // stored handle becomes 0 whichever handle was passed in.
        native_proxy_release(oProxyHandle);
        listener = null;
        proxyHandle = 0;
    }

    public static long initProxy() {
        proxyHandle = native_proxy_init();
        // Clearing the listener here discards any setListener call made before initProxy, so a
        // listener must be registered after init.
        listener = null;
        return proxyHandle;
    }

    public static void setListener(OttProxyListener listener) {
        // Only the first listener is kept; later calls are ignored until releaseProxy or initProxy
        // clears the field.
        if (null == OTTProxy.listener) {
            OTTProxy.listener = listener;
        }
    }

}
