/*
 * Declares static JNI entry points for native setup, teardown and YUV420P-to-JPEG conversion from
 * a byte array or ByteBuffer, loading the native library during class initialization.
 */
package com.jaltevia.sdk.internal;

import java.nio.ByteBuffer;

public class NativeIf {

    static {
        String libname = "JalteVia";
        try {
            // Runs once when the class initializes, before any native method below can be linked.
            System.loadLibrary(libname);
        } catch (Exception exception) {

        }
    }

    public static native int Init();
    public static native int Deinit();
    public static native byte[] YUV420PConvertToJPEG(int width, int height, byte[] yuv);
    public static native byte[] YUV420PConvertToJPEGByteBuffer(int width, int height, ByteBuffer buffer);

}
