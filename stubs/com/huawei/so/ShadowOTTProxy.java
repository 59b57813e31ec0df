/*
 * Stand-in for the natives of the native HLS download proxy behind OTTProxy (a Robolectric
 * shadow). Each init hands out a new handle.
 */
package com.huawei.so;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashSet;
import java.util.Set;

@Implements(OTTProxy.class)
public class ShadowOTTProxy {
    private static long lastHandle = 0;
    private static final Set<Long> open = new HashSet<>();

    @Implementation
    protected static synchronized long native_proxy_init() {
        open.add(++lastHandle);
        return lastHandle;
    }

    @Implementation
    protected static synchronized void native_proxy_release(long handle) {
        open.remove(handle);
    }
}
