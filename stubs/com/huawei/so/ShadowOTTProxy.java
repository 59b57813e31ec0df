/*
 * Stand-in for the natives of the native HLS download proxy behind OTTProxy (a Robolectric
 * shadow). Each init hands out a new handle; the bytes that the media-engine stand-in downloads
 * through a handle are counted on it.
 */
package com.huawei.so;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(OTTProxy.class)
public class ShadowOTTProxy {
    private static long lastHandle = 0;
    private static final Map<Long, Long> downloaded = new HashMap<>();

    @Implementation
    protected static synchronized long native_proxy_init() {
        downloaded.put(++lastHandle, 0L);
        return lastHandle;
    }

    @Implementation
    protected static synchronized void native_proxy_release(long handle) {
        downloaded.remove(handle);
    }

    public static synchronized void addDownloaded(long handle, long bytes) {
        downloaded.computeIfPresent(handle, (h, total) -> total + bytes);
    }

    @Implementation
    protected static synchronized long native_proxy_get_total_download_byte_num(long handle) {
        return downloaded.getOrDefault(handle, 0L);
    }
}
