/*
 * The native library JalteVia: the JNI side of com.jaltevia.sdk.internal.NativeIf.
 * Encodes a planar YUV 4:2:0 frame (the Y plane, then U, then V) as a JPEG with libjpeg.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <jpeglib.h>

#define JPEG_QUALITY 85

static jbyteArray encode_jpeg(JNIEnv *env, int width, int height, const unsigned char *yuv)
{
    int chroma_width = (width + 1) / 2;
    const unsigned char *plane_y = yuv;
    const unsigned char *plane_u = plane_y + width * height;
    const unsigned char *plane_v = plane_u + chroma_width * ((height + 1) / 2);
    struct jpeg_compress_struct cinfo;
    struct jpeg_error_mgr jerr;
    unsigned char *jpeg = NULL;
    unsigned long jpeg_size = 0;
    unsigned char *row = malloc(width * 3);
    jbyteArray result;

    if (row == NULL)
        return NULL;

    cinfo.err = jpeg_std_error(&jerr);
    jpeg_create_compress(&cinfo);
    jpeg_mem_dest(&cinfo, &jpeg, &jpeg_size);
    cinfo.image_width = width;
    cinfo.image_height = height;
    cinfo.input_components = 3;
    cinfo.in_color_space = JCS_YCbCr;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, JPEG_QUALITY, TRUE);
    jpeg_start_compress(&cinfo, TRUE);

    while (cinfo.next_scanline < cinfo.image_height) {
        int y = cinfo.next_scanline;
        int chroma_row = (y / 2) * chroma_width;
        JSAMPROW rows[1] = { row };
        int x;
        for (x = 0; x < width; x++) {
            row[3 * x] = plane_y[y * width + x];
            row[3 * x + 1] = plane_u[chroma_row + x / 2];
            row[3 * x + 2] = plane_v[chroma_row + x / 2];
        }
        jpeg_write_scanlines(&cinfo, rows, 1);
    }

    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);
    free(row);

    result = (*env)->NewByteArray(env, (jsize) jpeg_size);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) jpeg_size, (const jbyte *) jpeg);
    free(jpeg);
    return result;
}

static jlong frame_size(jint width, jint height)
{
    if (width <= 0 || height <= 0)
        return -1;
    return (jlong) width * height + 2L * ((width + 1) / 2) * ((height + 1) / 2);
}

JNIEXPORT jbyteArray JNICALL
Java_com_jaltevia_sdk_internal_NativeIf_YUV420PConvertToJPEG(JNIEnv *env, jclass cls,
        jint width, jint height, jbyteArray yuv)
{
    jlong size = frame_size(width, height);
    jbyte *data;
    jbyteArray result;

    if (yuv == NULL || size < 0 || (*env)->GetArrayLength(env, yuv) < size)
        return NULL;
    data = (*env)->GetByteArrayElements(env, yuv, NULL);
    if (data == NULL)
        return NULL;
    result = encode_jpeg(env, width, height, (const unsigned char *) data);
    (*env)->ReleaseByteArrayElements(env, yuv, data, JNI_ABORT);
    return result;
}

/* The frame starts at the buffer's position. */
JNIEXPORT jbyteArray JNICALL
Java_com_jaltevia_sdk_internal_NativeIf_YUV420PConvertToJPEGByteBuffer(JNIEnv *env, jclass cls,
        jint width, jint height, jobject buffer)
{
    jlong size = frame_size(width, height);
    unsigned char *data;
    jint position;

    if (buffer == NULL || size < 0)
        return NULL;
    data = (*env)->GetDirectBufferAddress(env, buffer);
    if (data == NULL)
        return NULL;
    position = (*env)->CallIntMethod(env, buffer,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, buffer), "position", "()I"));
    if ((*env)->GetDirectBufferCapacity(env, buffer) - position < size)
        return NULL;
    return encode_jpeg(env, width, height, data + position);
}
