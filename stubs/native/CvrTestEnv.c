/*
 * Stand-in for the native library CvrTestEnv (the test-environment receiver behind TestModelDataSource
 * and the TS-to-ES converter behind LocalTsFileDataSource; not rebuilt here).
 * TestModelDataSource: connects to the AV stream at "host:port" and hands its frames on in arrival order;
 * audio: none. LocalTsFileDataSource: takes MPEG-TS packets (188 bytes) and gives the elementary stream of
 * the first video PID that the PMT lists, PES headers removed, one PES a frame.
 */
#include "AvFrameStream.h"

static void avs_on_frame(const unsigned char *data, int len)
{
}

JNIEXPORT jint JNICALL Java_com_caltetix_vr_dsource_TestModelDataSource_NativeOpen(JNIEnv *env, jclass cls, jstring dstIp)
{
    const char *s = (*env)->GetStringUTFChars(env, dstIp, NULL);
    char host[256];
    const char *colon = strrchr(s, ':');
    int ret = -1;
    if (colon && colon - s < (int)sizeof(host)) {
        memcpy(host, s, colon - s);
        host[colon - s] = 0;
        ret = avs_connect(host, atoi(colon + 1));
    }
    (*env)->ReleaseStringUTFChars(env, dstIp, s);
    return ret;
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_dsource_TestModelDataSource_NativeClose(JNIEnv *env, jclass cls)
{
    avs_close();
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_dsource_TestModelDataSource_NativeStart(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jintArray JNICALL Java_com_caltetix_vr_dsource_TestModelDataSource_NativeGetVideoFrame(JNIEnv *env,
        jclass cls, jbyteArray buf, jbyteArray frameBuf)
{
    return avs_video_frame(env, buf);
}

JNIEXPORT jint JNICALL Java_com_caltetix_vr_dsource_TestModelDataSource_NativeGetAudioFrame(JNIEnv *env, jclass cls, jbyteArray buf)
{
    return 0;
}

/* ---- TS to ES ---- */

struct es_frame {
    struct es_frame *next;
    int len;
    unsigned char data[];
};

static pthread_mutex_t ts_lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned char ts_carry[188];     /* a packet split between two calls */
static int ts_carry_len;
static int pmt_pid = -1, video_pid = -1;
static unsigned char *pes;              /* the PES being gathered: its payload after the header */
static int pes_len, pes_cap, pes_expected, pes_in;
static struct es_frame *es_head, *es_tail;

static void es_finish(void)
{
    if (pes_in && pes_len > 0) {
        struct es_frame *f = malloc(sizeof(*f) + pes_len);
        if (f) {
            f->next = NULL;
            f->len = pes_len;
            memcpy(f->data, pes, pes_len);
            if (es_tail)
                es_tail->next = f;
            else
                es_head = f;
            es_tail = f;
        }
    }
    pes_in = 0;
    pes_len = 0;
}

static void es_append(const unsigned char *d, int n)
{
    if (n <= 0)
        return;
    if (pes_len + n > pes_cap) {
        int cap = (pes_len + n) * 2;
        unsigned char *p = realloc(pes, cap);
        if (!p)
            return;
        pes = p;
        pes_cap = cap;
    }
    memcpy(pes + pes_len, d, n);
    pes_len += n;
}

/* PAT and PMT sections (payload after the pointer field). */
static void ts_section(int pid, const unsigned char *d, int n)
{
    if (n < 3)
        return;
    int end = 3 + (((d[1] & 0x0f) << 8) | d[2]) - 4;   /* without the CRC */
    if (end > n)
        end = n;
    if (pid == 0 && d[0] == 0x00) {
        int i;
        for (i = 8; i + 4 <= end; i += 4) {
            int program = (d[i] << 8) | d[i + 1];
            if (program != 0) {
                pmt_pid = ((d[i + 2] & 0x1f) << 8) | d[i + 3];
                return;
            }
        }
    } else if (pid == pmt_pid && d[0] == 0x02 && video_pid < 0 && end >= 12) {
        int i = 12 + (((d[10] & 0x0f) << 8) | d[11]);
        while (i + 5 <= end) {
            int type = d[i], es_pid = ((d[i + 1] & 0x1f) << 8) | d[i + 2];
            if (type == 0x01 || type == 0x02 || type == 0x10 || type == 0x1b || type == 0x24) {
                video_pid = es_pid;
                return;
            }
            i += 5 + (((d[i + 3] & 0x0f) << 8) | d[i + 4]);
        }
    }
}

static void ts_packet(const unsigned char *p)
{
    if (p[0] != 0x47)
        return;
    int start = p[1] & 0x40, pid = ((p[1] & 0x1f) << 8) | p[2], afc = (p[3] >> 4) & 3, off = 4;
    if (!(afc & 1))
        return;
    if (afc == 3)
        off += 1 + p[4];
    if (off >= 188)
        return;
    const unsigned char *d = p + off;
    int n = 188 - off;
    if (pid == 0 || pid == pmt_pid) {
        if (start && 1 + d[0] < n)
            ts_section(pid, d + 1 + d[0], n - 1 - d[0]);
    } else if (pid == video_pid) {
        if (start) {
            es_finish();
            if (n < 9 || d[0] != 0 || d[1] != 0 || d[2] != 1)
                return;
            int packet_len = (d[4] << 8) | d[5], hdr = 9 + d[8];
            pes_in = 1;
            pes_expected = packet_len ? packet_len - 3 - d[8] : 0;
            if (hdr < n)
                es_append(d + hdr, n - hdr);
        } else if (pes_in) {
            es_append(d, n);
        }
        if (pes_in && pes_expected > 0 && pes_len >= pes_expected) {
            pes_len = pes_expected;
            es_finish();
        }
    }
}

static void es_clear(void)
{
    while (es_head) {
        struct es_frame *f = es_head;
        es_head = f->next;
        free(f);
    }
    es_tail = NULL;
    free(pes);
    pes = NULL;
    pes_len = pes_cap = pes_expected = pes_in = 0;
    ts_carry_len = 0;
    pmt_pid = video_pid = -1;
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_dsource_LocalTsFileDataSource_initTStoES(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&ts_lock);
    es_clear();
    pthread_mutex_unlock(&ts_lock);
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_dsource_LocalTsFileDataSource_freeTStoES(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&ts_lock);
    es_clear();
    pthread_mutex_unlock(&ts_lock);
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_dsource_LocalTsFileDataSource_purTsStream(JNIEnv *env, jclass cls,
        jbyteArray buffer, jint len)
{
    jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
    const unsigned char *d = (const unsigned char *)b;
    int i = 0;
    pthread_mutex_lock(&ts_lock);
    if (ts_carry_len > 0) {
        int need = 188 - ts_carry_len;
        int take = need < len ? need : len;
        memcpy(ts_carry + ts_carry_len, d, take);
        ts_carry_len += take;
        i = take;
        if (ts_carry_len == 188) {
            ts_packet(ts_carry);
            ts_carry_len = 0;
        }
    }
    for (; i + 188 <= len; i += 188)
        ts_packet(d + i);
    if (i < len) {
        memcpy(ts_carry, d + i, len - i);
        ts_carry_len = len - i;
    }
    pthread_mutex_unlock(&ts_lock);
    (*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
}

JNIEXPORT jboolean JNICALL Java_com_caltetix_vr_dsource_LocalTsFileDataSource_isWaitPutTsStream(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&ts_lock);
    jboolean waiting = es_head != NULL;
    pthread_mutex_unlock(&ts_lock);
    return waiting;
}

JNIEXPORT jint JNICALL Java_com_caltetix_vr_dsource_LocalTsFileDataSource_getESStream(JNIEnv *env, jclass cls,
        jbyteArray buffer)
{
    pthread_mutex_lock(&ts_lock);
    struct es_frame *f = es_head;
    if (f) {
        es_head = f->next;
        if (!es_head)
            es_tail = NULL;
    }
    pthread_mutex_unlock(&ts_lock);
    if (!f)
        return 0;
    jsize cap = (*env)->GetArrayLength(env, buffer);
    int len = f->len < cap ? f->len : cap;
    (*env)->SetByteArrayRegion(env, buffer, 0, len, (const jbyte *)f->data);
    free(f);
    return len;
}
