/*
 * Stand-in for the native library CvrDataSource (the direct-connect stream receiver behind
 * DirectConnectSource; not rebuilt here). Connects over TCP to the AV stream, hands its frames on in
 * arrival order and reads the picture size from the stream's SPS (H.264, or H.265 for stream type 3).
 * Audio: none.
 */
#include "AvFrameStream.h"
#include "SpsSize.h"

static int stream_type = 2;
static volatile int frame_width, frame_height;

static void parse_sps(const unsigned char *nal, int len)
{
    int w, h;
    if (stream_type == 3)
        h265_size(nal, len, &w, &h);
    else
        h264_size(nal, len, &w, &h);
    frame_width = w;
    frame_height = h;
}

/* Finds the SPS among the frame's NAL units (Annex-B start codes). */
static void avs_on_frame(const unsigned char *d, int len)
{
    int i = 0;
    while (i + 3 < len) {
        if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
            int start = i + 3, end = start;
            while (end + 2 < len && !(d[end] == 0 && d[end + 1] == 0 && (d[end + 2] == 1 || d[end + 2] == 0)))
                end++;
            if (end + 2 >= len)
                end = len;
            int type = stream_type == 3 ? (d[start] >> 1) & 0x3f : d[start] & 0x1f;
            if (type == (stream_type == 3 ? 33 : 7))
                parse_sps(d + start, end - start);
            i = end;
        } else {
            i++;
        }
    }
}

JNIEXPORT jint JNICALL Java_com_caltetix_vr_dsource_DirectConnectSource_NativeOpen(JNIEnv *env, jclass cls,
        jstring ip, jint port, jstring param)
{
    const char *host = (*env)->GetStringUTFChars(env, ip, NULL);
    int ret = avs_connect(host, port);
    (*env)->ReleaseStringUTFChars(env, ip, host);
    return ret;
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_dsource_DirectConnectSource_NativeClose(JNIEnv *env, jclass cls)
{
    avs_close();
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_dsource_DirectConnectSource_NativeShutdown(JNIEnv *env, jclass cls)
{
    avs_close();
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_dsource_DirectConnectSource_NativeStart(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jintArray JNICALL Java_com_caltetix_vr_dsource_DirectConnectSource_NativeGetVideoFrame(JNIEnv *env,
        jclass cls, jbyteArray data, jbyteArray frameInfo, jintArray remainFrameNum)
{
    jintArray ret = avs_video_frame(env, data);
    jint remain = avs_count;
    (*env)->SetIntArrayRegion(env, remainFrameNum, 0, 1, &remain);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_caltetix_vr_dsource_DirectConnectSource_NativeGetAudioFrame(JNIEnv *env,
        jclass cls, jbyteArray data, jintArray remainFrameNum)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_caltetix_vr_dsource_DirectConnectSource_NativeGetVideoFrameWidth(JNIEnv *env, jclass cls)
{
    return frame_width;
}

JNIEXPORT jint JNICALL Java_com_caltetix_vr_dsource_DirectConnectSource_NativeGetVideoFrameHeight(JNIEnv *env, jclass cls)
{
    return frame_height;
}

JNIEXPORT jint JNICALL Java_com_caltetix_vr_dsource_DirectConnectSource_NativeGetNetState(JNIEnv *env, jclass cls)
{
    return avs_connected ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_dsource_DirectConnectSource_NativeSetVideoStreamType(JNIEnv *env,
        jclass cls, jint streamType)
{
    stream_type = streamType;
}
