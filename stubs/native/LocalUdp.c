/*
 * Stand-in for the native library LocalUdp (the receiver behind the LocalUdp data source; not rebuilt here):
 * a local UDP receiver: binds the given port on loopback and takes one datagram a frame.
 * Frames are handed on in arrival order; audio: none.
 */
#include "AvFrameStream.h"

static void avs_on_frame(const unsigned char *data, int len)
{
}

JNIEXPORT jint JNICALL Java_com_caltetix_vr_dsource_LocalUdp_NativeOpen(JNIEnv *env, jclass cls, jint port)
{
    return avs_listen(port, 1);
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_dsource_LocalUdp_NativeClose(JNIEnv *env, jclass cls)
{
    avs_close();
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_dsource_LocalUdp_NativeStart(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jintArray JNICALL Java_com_caltetix_vr_dsource_LocalUdp_NativeGetVideoFrame(JNIEnv *env, jclass cls,
        jbyteArray buf, jbyteArray frameBuf)
{
    return avs_video_frame(env, buf);
}

JNIEXPORT jint JNICALL Java_com_caltetix_vr_dsource_LocalUdp_NativeGetAudioFrame(JNIEnv *env, jclass cls, jbyteArray buf)
{
    return 0;
}
