/*
 * Declares static native entry points for a VR renderer that draws into an Android Surface.
 * Through them a caller can create it, start it with a callback, rotate it by angles or by a
 * matrix, pick a control type and destroy it. The class keeps no Java state.
 */
package com.huawei.vr;

import android.view.Surface;

public class VRInterface {

    /**
     * VR接口初始化
     * 
     * @param surface
     *            输出的surface
     */
    public static native void create(Surface surface);

    /**
     * 设置回调addcallback
     */
    public static native Object addCallbackAndStart();

    /**
     * VR销毁函数
     */
    public static native void destroy();

    /**
     * 设置旋转角的函数
     */
    public static native void setRotate(float x, float y);

    /**
     * 设置旋转矩阵的函数
     */
    public static native void setRotateMatrix(float[] rote);

    /**
     * 设置播放类型
     */
    public static native void setVRControlType(int type);
}
