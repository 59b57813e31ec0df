package com.huawei.PEPlayerInterface;

import android.view.Surface;

/**
 * The media engine's native interface. Each engine is a handle; it reports through its listener,
 * from its own threads.
 */
public class PEPlayer {
    /**
     * Event codes arrive as onEvent's first argument; arg1, arg2 and obj mean what each code's
     * note says, and are unused otherwise.
     */
    public static final int PE_EVENT_PREPARED = 1;
    /** arg1: buffered percent. */
    public static final int PE_EVENT_BUFFERING = 2;
    /** arg1: width, arg2: height. */
    public static final int PE_EVENT_VIDEO_SIZE = 3;
    public static final int PE_EVENT_COMPLETED = 4;
    public static final int PE_EVENT_SEEK_DONE = 5;
    /** obj: the PESubtitle. */
    public static final int PE_EVENT_SUBTITLE = 6;
    /** arg1: error code. */
    public static final int PE_EVENT_ERROR = 7;
    /** arg1: info type, arg2: info code. */
    public static final int PE_EVENT_INFO = 8;

    /** Info type: the bitrate switched; the code is the new bitrate. */
    public static final int PE_INFO_BITRATE_SWITCHED = 1;

    /**
     * Called on the engine's own threads; PowerPlayer turns each event into a message for its
     * looper rather than handling it here.
     */
    public interface EventListener {
        void onEvent(int event, int arg1, int arg2, Object obj);
    }

    static {
        // Runs once, when the class is first used, before any native method can be called; if the
        // library is missing, loading the class fails.
        System.loadLibrary("PlayerEngine");
    }

    /** Downloads go through the given HLS proxy session. */
    public static native long nativeCreate(EventListener listener, long proxyHandle);

    public static native void nativeSetDataSource(long handle, String url);

    public static native void nativeSetSurface(long handle, Surface surface);

    public static native void nativeSetHardwareDecoder(long handle, boolean hardware);

    public static native void nativePrepare(long handle);

    public static native void nativeStart(long handle);

    public static native void nativePause(long handle);

    public static native void nativeSeekTo(long handle, long msec);

    public static native void nativeStop(long handle);

    /**
     * The handle is dead afterwards; PowerPlayer sets its copy to 0 right after this call.
     */
    public static native void nativeRelease(long handle);

    public static native boolean nativeIsPlaying(long handle);

    public static native long nativeGetPosition(long handle);

    public static native long nativeGetDuration(long handle);

    public static native int nativeGetBufferedLength(long handle);

    public static native int[] nativeGetBitrates(long handle);

    public static native int nativeGetBitrate(long handle);

    /**
     * PowerPlayer passes true for a smooth switch and false for a designated bitrate.
     */
    public static native void nativeSetBitrate(long handle, int bitrate, boolean smooth);

    public static native String[] nativeGetSubtitles(long handle);

    public static native String nativeGetSubtitle(long handle);

    public static native void nativeSetSubtitle(long handle, String name);

    public static native void nativeSetVolume(long handle, PEVolume volume);

    public static native void nativeSetScaleMode(long handle, int mode);

    public static native void nativeSetOrientation(long handle, PECoordinate coordinate);

    public static native long nativeGetFovMask(long handle, long fov);

    public static native byte[] nativeGetFovTileArray(long handle, long fov);
}
