/*
 * Stand-in for the native library CvrDataSource (the direct-connect stream receiver behind
 * DirectConnectSource; not rebuilt here). Connects over TCP to the AV stream, hands its frames on in
 * arrival order and reads the picture size from the stream's SPS (H.264, or H.265 for stream type 3).
 * Audio: none.
 */
#include "AvFrameStream.h"

static int stream_type = 2;
static volatile int frame_width, frame_height;

/* Bit reader over an SPS with its emulation-prevention bytes removed. */
struct bits {
    unsigned char *p;
    int len, pos;
};

static unsigned bit1(struct bits *b)
{
    if (b->pos >= b->len * 8)
        return 0;
    unsigned v = (b->p[b->pos >> 3] >> (7 - (b->pos & 7))) & 1;
    b->pos++;
    return v;
}

static unsigned bitn(struct bits *b, int n)
{
    unsigned v = 0;
    while (n-- > 0)
        v = (v << 1) | bit1(b);
    return v;
}

static unsigned ue(struct bits *b)
{
    int zeros = 0;
    while (!bit1(b) && zeros < 31 && b->pos < b->len * 8)
        zeros++;
    return ((1u << zeros) - 1) + bitn(b, zeros);
}

static void parse_h264_sps(struct bits *b)
{
    unsigned profile = bitn(b, 8), chroma = 1, i, j;
    bitn(b, 16);                       /* constraint flags, level */
    ue(b);                             /* seq_parameter_set_id */
    if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 ||
        profile == 83 || profile == 86 || profile == 118 || profile == 128 || profile == 138 ||
        profile == 139 || profile == 134 || profile == 135) {
        chroma = ue(b);
        if (chroma == 3)
            bit1(b);
        ue(b);
        ue(b);                         /* bit depths */
        bit1(b);
        if (bit1(b)) {                 /* scaling matrices */
            for (i = 0; i < (chroma != 3 ? 8u : 12u); i++) {
                if (!bit1(b))
                    continue;
                int last = 8, next = 8;
                for (j = 0; j < (i < 6 ? 16u : 64u) && next != 0; j++) {
                    int d = (int)ue(b);
                    d = (d & 1) ? (d + 1) / 2 : -(d / 2);
                    next = (last + d + 256) % 256;
                    last = next ? next : last;
                }
            }
        }
    }
    ue(b);                             /* log2_max_frame_num_minus4 */
    unsigned poc = ue(b);
    if (poc == 0) {
        ue(b);
    } else if (poc == 1) {
        bit1(b);
        ue(b);
        ue(b);
        unsigned n = ue(b);
        for (i = 0; i < n; i++)
            ue(b);
    }
    ue(b);                             /* max_num_ref_frames */
    bit1(b);
    unsigned w = ue(b) + 1, h = ue(b) + 1, frame_mbs_only = bit1(b);
    if (!frame_mbs_only)
        bit1(b);
    bit1(b);
    unsigned cl = 0, cr = 0, ct = 0, cb = 0;
    if (bit1(b)) {
        cl = ue(b);
        cr = ue(b);
        ct = ue(b);
        cb = ue(b);
    }
    unsigned cx = (chroma == 1 || chroma == 2) ? 2 : 1;
    unsigned cy = (chroma == 1 ? 2 : 1) * (2 - frame_mbs_only);
    frame_width = (int)(w * 16 - cx * (cl + cr));
    frame_height = (int)((2 - frame_mbs_only) * h * 16 - cy * (ct + cb));
}

static void parse_h265_sps(struct bits *b)
{
    unsigned i;
    bitn(b, 4);                        /* sps_video_parameter_set_id */
    unsigned sub_layers = bitn(b, 3);
    bit1(b);
    bitn(b, 32);
    bitn(b, 32);
    bitn(b, 32);                       /* general profile, flags and level: 96 bits */
    unsigned profile_present[8] = {0}, level_present[8] = {0};
    for (i = 0; i < sub_layers; i++) {
        profile_present[i] = bit1(b);
        level_present[i] = bit1(b);
    }
    if (sub_layers > 0)
        for (i = sub_layers; i < 8; i++)
            bitn(b, 2);
    for (i = 0; i < sub_layers; i++) {
        if (profile_present[i]) {
            bitn(b, 32);
            bitn(b, 32);
            bitn(b, 24);
        }
        if (level_present[i])
            bitn(b, 8);
    }
    ue(b);                             /* sps_seq_parameter_set_id */
    unsigned chroma = ue(b);
    if (chroma == 3)
        bit1(b);
    unsigned w = ue(b), h = ue(b);
    if (bit1(b)) {                     /* conformance window */
        unsigned sx = (chroma == 1 || chroma == 2) ? 2 : 1, sy = chroma == 1 ? 2 : 1;
        unsigned l = ue(b), r = ue(b), t = ue(b), bo = ue(b);
        w -= sx * (l + r);
        h -= sy * (t + bo);
    }
    frame_width = (int)w;
    frame_height = (int)h;
}

static void parse_sps(const unsigned char *nal, int len)
{
    unsigned char *rbsp = malloc(len);
    int n = 0, zeros = 0, i;
    if (!rbsp)
        return;
    for (i = 0; i < len; i++) {
        if (zeros >= 2 && nal[i] == 3) {
            zeros = 0;
            continue;
        }
        zeros = nal[i] == 0 ? zeros + 1 : 0;
        rbsp[n++] = nal[i];
    }
    struct bits b = { rbsp, n, 0 };
    if (stream_type == 3) {
        b.pos = 16;                    /* two-byte NAL header */
        parse_h265_sps(&b);
    } else {
        b.pos = 8;
        parse_h264_sps(&b);
    }
    free(rbsp);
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
