/*
 * Stand-in for the native library CvrAudioPlayer (the OpenSL ES PCM player behind CvrAudioDecoder; not
 * rebuilt here): plays nothing; counts the PCM bytes it is handed and logs the total (android.util.Log,
 * tag "CvrAudioPlayer") when it is torn down.
 */
#include <jni.h>
#include <stdio.h>

static long long pcm_bytes;

JNIEXPORT void JNICALL Java_com_caltetix_vr_decoder_CvrAudioDecoder_nativeOSLInit(JNIEnv *env, jclass cls)
{
    pcm_bytes = 0;
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_decoder_CvrAudioDecoder_nativeOSLPlay(JNIEnv *env, jclass cls,
        jbyteArray frame, jint size)
{
    if (size > 0)
        pcm_bytes += size;
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_decoder_CvrAudioDecoder_nativeOSLUninit(JNIEnv *env, jclass cls)
{
    char msg[64];
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (!log)
        return;
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (!i)
        return;
    snprintf(msg, sizeof(msg), "played %lld bytes of PCM", pcm_bytes);
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "CvrAudioPlayer"), (*env)->NewStringUTF(env, msg));
}
