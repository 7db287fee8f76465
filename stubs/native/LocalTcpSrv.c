/*
 * Stand-in for the native library LocalTcpSrv (the receiver behind the LocalTcpSrv data source; not rebuilt here):
 * a local TCP server: listens on loopback on the given port for one sender at a time and takes its frames, each a 4-byte big-endian length then the frame.
 * Frames are handed on in arrival order; audio: none.
 */
#include "AvFrameStream.h"

static void avs_on_frame(const unsigned char *data, int len)
{
}

JNIEXPORT jint JNICALL Java_com_caltetix_vr_dsource_LocalTcpSrv_NativeOpen(JNIEnv *env, jclass cls, jint port)
{
    return avs_listen(port, 0);
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_dsource_LocalTcpSrv_NativeClose(JNIEnv *env, jclass cls)
{
    avs_close();
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_dsource_LocalTcpSrv_NativeStart(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jintArray JNICALL Java_com_caltetix_vr_dsource_LocalTcpSrv_NativeGetVideoFrame(JNIEnv *env, jclass cls,
        jbyteArray buf, jbyteArray frameBuf)
{
    return avs_video_frame(env, buf);
}

JNIEXPORT jint JNICALL Java_com_caltetix_vr_dsource_LocalTcpSrv_NativeGetAudioFrame(JNIEnv *env, jclass cls, jbyteArray buf)
{
    return 0;
}
