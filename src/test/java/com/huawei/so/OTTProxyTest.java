/*
 * Checks how OTTProxy keeps its static listener field, read by reflection: after initProxy returns
 * a nonzero handle, the first setListener wins over a second one; releaseProxy clears the field so
 * the next setListener takes; a new initProxy returns a different handle and clears it again.
 */
package com.huawei.so;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OTTProxyTest {
    private static Object listener() {
        // Reads the private static field named listener directly, since the test uses no getter.
        return ReflectionHelpers.getStaticField(OTTProxy.class, "listener");
    }

    @Test
    public void firstListenerIsKeptUntilReleaseOrNextInit() {
        OttProxyListener first = new OttProxyListener() { };
        OttProxyListener second = new OttProxyListener() { };
        long handle = OTTProxy.initProxy();
        assertNotEquals(0, handle);
        OTTProxy.setListener(first);
        OTTProxy.setListener(second);
        assertSame(first, listener());

        OTTProxy.releaseProxy(handle);
        assertNull(listener());
        OTTProxy.setListener(second);
        assertSame(second, listener());

        long next = OTTProxy.initProxy();
        assertNotEquals(handle, next);
        assertNull(listener());
    }
}
