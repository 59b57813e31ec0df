/*
 * Stand-in for the natives of the native VR renderer behind VRInterface (a Robolectric shadow).
 * It keeps what is set: the surface and the rotation.
 */
package com.huawei.vr;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VRInterface.class)
public class ShadowVRInterface {
    public static Surface surface;
    public static float rotateX;
    public static float rotateY;

    @Implementation
    protected static void create(Surface s) {
        surface = s;
    }

    @Implementation
    protected static void destroy() {
        surface = null;
    }

    @Implementation
    protected static void setRotate(float x, float y) {
        rotateX = x;
        rotateY = y;
    }
}
