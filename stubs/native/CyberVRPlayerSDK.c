/*
 * Stand-in for the native renderer library CyberVRPlayerSDK (a renderer; not rebuilt here).
 * Implements with JNI only the native methods that the Java code calls.
 */
#include <jni.h>

static int log_level = 4;

JNIEXPORT void JNICALL Java_com_caltetix_vr_CvrLog_NativeSetLevel(JNIEnv *env, jclass cls, jint level)
{
    log_level = level;
}
