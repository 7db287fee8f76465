/*
 * Stand-in for the native renderer library CyberVRPlayerSDK (a renderer; not rebuilt here).
 * Implements with JNI only the native methods that the Java code calls (CvrLog, CvrRender):
 * one render at a time with one SurfaceTexture, a refresh thread that drives the video texture
 * listener about 60 times a second, an Annex-B parameter-set parser (H.264 and H.265, size from
 * the SPS), the last frame's VR frame info for the frame-delay figures and the stalls between
 * frames (more than 200 ms) as display faults.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include "SpsSize.h"

static int log_level = 4;

static JavaVM *jvm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jlong render_handle;           /* the render that exists, 0 when none */
static jlong next_handle = 1;
static jobject texture;               /* global ref: the render's SurfaceTexture */
static jobject listener;              /* global ref: the video texture update listener */
static jmethodID on_update_prepare, on_update;
static pthread_t refresh_thread;
static int refresh_running;

static int paused, frame_width, frame_height, texture_width, texture_height, render_mode, clear_buffer;
static int pose_frame_index, pose_len, update_count;
static unsigned char pose_state[512];

#define FRAME_INFO_MAX 512
static unsigned char frame_info[FRAME_INFO_MAX];
static int frame_info_len, frame_count;

#define STALL_MS 200
#define STALL_MAX 64
static jlong last_frame_ms;           /* wall-clock time of the render's last frame */
static jlong stalls[STALL_MAX * 3];   /* {10, previous frame's time, this frame's time} each */
static int stall_count;

JNIEXPORT void JNICALL Java_com_caltetix_vr_CvrLog_NativeSetLevel(JNIEnv *env, jclass cls, jint level)
{
    log_level = level;
}

JNIEXPORT jlong JNICALL Java_com_caltetix_vr_render_CvrRender_onCreate(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    if (jvm == NULL) {
        (*env)->GetJavaVM(env, &jvm);
    }
    render_handle = next_handle++;
    frame_count = 0;
    frame_info_len = 0;
    stall_count = 0;
    pthread_mutex_unlock(&lock);
    return render_handle;
}

/* One SurfaceTexture a render, made on the first call; null for handle 0 or no render. */
JNIEXPORT jobject JNICALL Java_com_caltetix_vr_render_CvrRender_getTexture(JNIEnv *env, jclass cls, jlong handle)
{
    jobject result = NULL, local = NULL;
    pthread_mutex_lock(&lock);
    int make = handle != 0 && handle == render_handle && texture == NULL;
    pthread_mutex_unlock(&lock);
    if (make) {
        /* FindClass here, on a thread that Java called into, sees the caller's class loader. */
        jclass st = (*env)->FindClass(env, "android/graphics/SurfaceTexture");
        jmethodID init = st ? (*env)->GetMethodID(env, st, "<init>", "(I)V") : NULL;
        local = init ? (*env)->NewObject(env, st, init, (jint) handle) : NULL;
    }
    pthread_mutex_lock(&lock);
    if (handle != 0 && handle == render_handle) {
        if (texture == NULL && local != NULL) {
            texture = (*env)->NewGlobalRef(env, local);
        }
        if (texture != NULL) {
            result = (*env)->NewLocalRef(env, texture);
        }
    }
    pthread_mutex_unlock(&lock);
    if (local != NULL) {
        (*env)->DeleteLocalRef(env, local);
    }
    return result;
}

static void *refresh_loop(void *arg)
{
    JNIEnv *env;
    JavaVMAttachArgs args = {JNI_VERSION_1_6, "CvrRender-refresh", NULL};
    struct timespec period = {0, 16666667};
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, &args) != JNI_OK) {
        return NULL;
    }
    for (;;) {
        /* a display refresh comes a period after the last, the first one a period after the listener is set */
        nanosleep(&period, NULL);
        pthread_mutex_lock(&lock);
        jobject l = (refresh_running && listener != NULL) ? (*env)->NewLocalRef(env, listener) : NULL;
        jmethodID prepare = on_update_prepare, update = on_update;
        if (l == NULL && refresh_running) {
            /* the listener went without unInit: nobody joins this thread, a later listener gets a new one */
            refresh_running = 0;
            pthread_detach(pthread_self());
        }
        pthread_mutex_unlock(&lock);
        if (l == NULL) {
            break;
        }
        (*env)->CallBooleanMethod(env, l, prepare);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
        }
        (*env)->CallVoidMethod(env, l, update);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
        }
        (*env)->DeleteLocalRef(env, l);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_render_CvrRender_setOnVideoTextureListener(JNIEnv *env, jclass cls, jobject l)
{
    pthread_mutex_lock(&lock);
    if (listener != NULL) {
        (*env)->DeleteGlobalRef(env, listener);
        listener = NULL;
    }
    if (l != NULL) {
        jclass lc = (*env)->GetObjectClass(env, l);
        on_update_prepare = (*env)->GetMethodID(env, lc, "onUpdatePrepare", "()Z");
        on_update = (*env)->GetMethodID(env, lc, "onUpdate", "()V");
        listener = (*env)->NewGlobalRef(env, l);
    }
    if (listener != NULL && render_handle != 0 && !refresh_running) {
        refresh_running = pthread_create(&refresh_thread, NULL, refresh_loop, NULL) == 0;
    }
    pthread_mutex_unlock(&lock);
}

/* Ends the render: its texture, its listener and the refresh thread go. */
JNIEXPORT void JNICALL Java_com_caltetix_vr_render_CvrRender_unInit(JNIEnv *env, jclass cls)
{
    int join;
    pthread_mutex_lock(&lock);
    render_handle = 0;
    if (texture != NULL) {
        (*env)->DeleteGlobalRef(env, texture);
        texture = NULL;
    }
    if (listener != NULL) {
        (*env)->DeleteGlobalRef(env, listener);
        listener = NULL;
    }
    join = refresh_running;
    refresh_running = 0;
    pthread_mutex_unlock(&lock);
    if (join) {
        pthread_join(refresh_thread, NULL);
    }
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_render_CvrRender_onPause(JNIEnv *env, jclass cls, jlong handle)
{
    paused = 1;
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_render_CvrRender_onResume(JNIEnv *env, jclass cls, jlong handle)
{
    paused = 0;
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_render_CvrRender_setVideoFrameSize(JNIEnv *env, jclass cls, jint w, jint h)
{
    frame_width = w;
    frame_height = h;
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_render_CvrRender_surfaceTextureSizeChange(JNIEnv *env, jclass cls, jint w, jint h)
{
    texture_width = w;
    texture_height = h;
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_render_CvrRender_setFrameRenderMode(JNIEnv *env, jclass cls, jint mode)
{
    render_mode = mode;
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_render_CvrRender_isClearBuffer(JNIEnv *env, jclass cls, jboolean clear)
{
    clear_buffer = clear;
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_render_CvrRender_setPoseState(JNIEnv *env, jclass cls, jint index, jbyteArray buf, jint len)
{
    pthread_mutex_lock(&lock);
    pose_frame_index = index;
    pose_len = 0;
    if (buf != NULL && len > 0) {
        jsize n = (*env)->GetArrayLength(env, buf);
        pose_len = len < n ? len : n;
        if (pose_len > (int) sizeof(pose_state)) {
            pose_len = sizeof(pose_state);
        }
        (*env)->GetByteArrayRegion(env, buf, 0, pose_len, (jbyte *) pose_state);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_render_CvrRender_NotifyUpdate(JNIEnv *env, jclass cls)
{
    update_count++;
}

JNIEXPORT jint JNICALL Java_com_caltetix_vr_render_CvrRender_renderLock(JNIEnv *env, jclass cls, jint state)
{
    return 0;
}

JNIEXPORT jdouble JNICALL Java_com_caltetix_vr_render_CvrRender_getNativeTimeSeconds(JNIEnv *env, jclass cls)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* Keeps the VR frame info of the frame that the renderer was handed, and a stall before it. */
JNIEXPORT void JNICALL Java_com_caltetix_vr_render_CvrRender_onFrameAvailable(JNIEnv *env, jclass cls, jlong handle,
        jobject st, jbyteArray info, jint len, jint index)
{
    struct timespec ts;
    jlong now;
    clock_gettime(CLOCK_REALTIME, &ts);
    now = (jlong) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
    pthread_mutex_lock(&lock);
    if (frame_count > 0 && now - last_frame_ms > STALL_MS && stall_count < STALL_MAX) {
        stalls[stall_count * 3] = 10;
        stalls[stall_count * 3 + 1] = last_frame_ms;
        stalls[stall_count * 3 + 2] = now;
        stall_count++;
    }
    last_frame_ms = now;
    memset(frame_info, 0, sizeof(frame_info));
    frame_info_len = 0;
    if (info != NULL && len > 0) {
        jsize n = (*env)->GetArrayLength(env, info);
        frame_info_len = len < n ? len : n;
        if (frame_info_len > FRAME_INFO_MAX) {
            frame_info_len = FRAME_INFO_MAX;
        }
        (*env)->GetByteArrayRegion(env, info, 0, frame_info_len, (jbyte *) frame_info);
    }
    frame_count++;
    pthread_mutex_unlock(&lock);
}

static double info_double(int offset)
{
    double v;
    memcpy(&v, frame_info + offset, sizeof(v));
    return v;
}

static int info_int(int offset)
{
    int v;
    memcpy(&v, frame_info + offset, sizeof(v));
    return v;
}

/*
 * The 23 figures of the last frame (0 rendering, 1 buffering, 2 decoding, ... 9 bit rate,
 * 10 frame rate, 11 width, 12 height, ...): this renderer measures nothing itself, so only those
 * that the VR frame info holds are filled: 1 its decode start and 2 its decode end (offsets 160
 * and 168), 9 bit rate (208), 10 frame rate (216), 11 width (88), 12 height (92); the rest 0.
 * Null until a frame came.
 */
JNIEXPORT jdoubleArray JNICALL Java_com_caltetix_vr_render_CvrRender_getCurrFrameDelay(JNIEnv *env, jclass cls)
{
    jdouble d[23];
    jdoubleArray result;
    memset(d, 0, sizeof(d));
    pthread_mutex_lock(&lock);
    if (frame_count == 0) {
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    d[1] = info_double(160);
    d[2] = info_double(168);
    d[9] = info_double(208);
    d[10] = info_double(216);
    d[11] = info_int(88);
    d[12] = info_int(92);
    pthread_mutex_unlock(&lock);
    result = (*env)->NewDoubleArray(env, 23);
    if (result != NULL) {
        (*env)->SetDoubleArrayRegion(env, result, 0, 23, d);
    }
    return result;
}

/* The stalls kept since the last call, as triples, and forgets them; null when none. */
JNIEXPORT jlongArray JNICALL Java_com_caltetix_vr_render_CvrRender_getFrameException(JNIEnv *env, jclass cls)
{
    jlong copy[STALL_MAX * 3];
    jlongArray result = NULL;
    int n;
    pthread_mutex_lock(&lock);
    n = stall_count * 3;
    memcpy(copy, stalls, n * sizeof(jlong));
    stall_count = 0;
    pthread_mutex_unlock(&lock);
    if (n > 0 && (result = (*env)->NewLongArray(env, n)) != NULL) {
        (*env)->SetLongArrayRegion(env, result, 0, n, copy);
    }
    return result;
}

/* ---- Annex-B parameter sets ---- */

/* Offset of the next start code (00 00 01 or 00 00 00 01) at or after from, -1 when none. */
static int next_start(const unsigned char *p, int len, int from, int *code_len)
{
    for (int i = from; i + 3 <= len; i++) {
        if (p[i] == 0 && p[i + 1] == 0 && p[i + 2] == 1) {
            *code_len = (i > from && p[i - 1] == 0) ? 4 : 3;
            return i + 3 - *code_len;
        }
    }
    return -1;
}

/*
 * Finds the parameter sets (H.264: type 2; H.265: type 3) of an Annex-B buffer that may begin
 * with the VR private header (00 00 00 01 1A 'V' 'R' x 'H' + 4-byte little-endian length).
 * Each set is given with its start code; the scan ends at the first slice. Returns the number found.
 */
static int parse_sets(int type, const unsigned char *p, int len, const unsigned char *set[3], int set_len[3])
{
    int pos = 0, code, found = 0;
    set[0] = set[1] = set[2] = NULL;
    set_len[0] = set_len[1] = set_len[2] = 0;
    if (len >= 13 && p[0] == 0 && p[1] == 0 && p[2] == 0 && p[3] == 1 && p[4] == 0x1A && p[5] == 'V'
            && p[6] == 'R' && p[8] == 'H') {
        unsigned hl = p[9] | (p[10] << 8) | (p[11] << 16) | ((unsigned) p[12] << 24);
        if (hl > (unsigned) len) {
            return 0;
        }
        pos = 9 + hl;
    }
    int start = next_start(p, len, pos, &code);
    while (start >= 0 && start + code < len) {
        int nal = start + code, next_code;
        int next = next_start(p, len, nal + 1, &next_code);
        int end = next < 0 ? len : next;
        int t = type == 3 ? (p[nal] >> 1) & 0x3F : p[nal] & 0x1F;
        int slot = -1;
        if (type == 3) {
            if (t < 32) {
                break;
            }
            slot = t >= 32 && t <= 34 ? t - 32 : -1;
        } else {
            if (t >= 1 && t <= 5) {
                break;
            }
            slot = t == 7 ? 1 : t == 8 ? 2 : -1;
        }
        if (slot >= 0 && set[slot] == NULL) {
            set[slot] = p + start;
            set_len[slot] = end - start;
            found++;
        }
        start = next;
        code = next_code;
    }
    return found;
}

static void sps_size(int type, const unsigned char *sps, int sps_len, int *w, int *h)
{
    int code = sps[2] == 1 ? 3 : 4;
    if (type == 3) {
        h265_size(sps + code, sps_len - code, w, h);
    } else {
        h264_size(sps + code, sps_len - code, w, h);
    }
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_render_CvrRender_parserVideoData(JNIEnv *env, jclass cls, jint type,
        jbyteArray buf, jintArray size, jbyteArray vps, jbyteArray sps, jbyteArray pps, jintArray lens)
{
    jbyteArray out[3] = {vps, sps, pps};
    const unsigned char *set[3];
    int set_len[3], wh[2] = {0, 0};
    jsize len = (*env)->GetArrayLength(env, buf);
    jbyte *p = (*env)->GetByteArrayElements(env, buf, NULL);
    parse_sets(type, (const unsigned char *) p, len, set, set_len);
    for (int i = 0; i < 3; i++) {
        if (set[i] != NULL && set_len[i] <= (*env)->GetArrayLength(env, out[i])) {
            (*env)->SetByteArrayRegion(env, out[i], 0, set_len[i], (const jbyte *) set[i]);
        } else {
            set_len[i] = 0;
        }
    }
    if (set_len[1] > 0) {
        sps_size(type, set[1], set_len[1], &wh[0], &wh[1]);
    }
    (*env)->ReleaseByteArrayElements(env, buf, p, JNI_ABORT);
    (*env)->SetIntArrayRegion(env, lens, 0, 3, set_len);
    (*env)->SetIntArrayRegion(env, size, 0, 2, wh);
}

JNIEXPORT jboolean JNICALL Java_com_caltetix_vr_render_CvrRender_parserVideoDataHeader(JNIEnv *env, jclass cls, jint type,
        jbyteArray buf, jintArray res)
{
    const unsigned char *set[3];
    int set_len[3], wh[2] = {0, 0};
    jsize len = (*env)->GetArrayLength(env, buf);
    jbyte *p = (*env)->GetByteArrayElements(env, buf, NULL);
    parse_sets(type, (const unsigned char *) p, len, set, set_len);
    if (set[1] != NULL) {
        sps_size(type, set[1], set_len[1], &wh[0], &wh[1]);
    }
    (*env)->ReleaseByteArrayElements(env, buf, p, JNI_ABORT);
    if (set[1] == NULL) {
        return JNI_FALSE;
    }
    (*env)->SetIntArrayRegion(env, res, 0, 2, wh);
    return JNI_TRUE;
}
