/*
 * Stand-in for the native sensor glue library CvrSensor (the headset's sensor glue; not rebuilt here).
 * SetJavaEnv keeps the device class; while one is set, a thread reads the poses (getPoseState 0..2) and
 * the controller events (getControllerEvent 1, 2) through an instance of it on each display refresh
 * (about 60 a second), as the real library does to send them to the cloud, and logs (tag CvrSensor)
 * each reading that differs from the last one of that device. ClearJavaEnv stops it. initSensorValue and
 * updateSensorValue keep the sensor types and the latest value of each.
 * Implements with JNI only the native methods that the Java code calls.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define MAX_SENSOR 12

static JavaVM *jvm;
static jclass log_class;
static jmethodID log_i;

static pthread_t reader;
static volatile int reading;
static jobject device;
static jmethodID get_pose, get_event;
static int left_controller;

static int sensor_types[MAX_SENSOR];
static int sensor_count;
static float sensor_values[MAX_SENSOR][16];
static double sensor_time[MAX_SENSOR];

static void log_line(JNIEnv *env, const char *msg)
{
    jstring tag = (*env)->NewStringUTF(env, "CvrSensor");
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log_class, log_i, tag, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, text);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    jvm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL)
        return JNI_ERR;
    log_class = (*env)->NewGlobalRef(env, log);
    log_i = (*env)->GetStaticMethodID(env, log_class, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    return log_i == NULL ? JNI_ERR : JNI_VERSION_1_6;
}

/* Formats a float[] or int[] reading as "[a, b, ...]" ("null" for none). */
static void format_array(JNIEnv *env, jarray arr, int is_float, char *out, size_t size)
{
    if (arr == NULL) {
        snprintf(out, size, "null");
        return;
    }
    jsize n = (*env)->GetArrayLength(env, arr);
    size_t pos = snprintf(out, size, "[");
    for (jsize i = 0; i < n && i < 16 && pos < size; i++) {
        if (is_float) {
            jfloat v;
            (*env)->GetFloatArrayRegion(env, arr, i, 1, &v);
            pos += snprintf(out + pos, size - pos, i ? ", %g" : "%g", v);
        } else {
            jint v;
            (*env)->GetIntArrayRegion(env, arr, i, 1, &v);
            pos += snprintf(out + pos, size - pos, i ? ", %d" : "%d", v);
        }
    }
    if (pos < size)
        snprintf(out + pos, size - pos, "]");
}

static void *read_loop(void *unused)
{
    JNIEnv *env;
    char last[5][256] = {{0}};
    char text[256], line[300];
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    while (reading) {
        for (int i = 0; i < 5; i++) {
            jarray r = i < 3 ? (*env)->CallObjectMethod(env, device, get_pose, i, 0.0f)
                             : (*env)->CallObjectMethod(env, device, get_event, i - 2);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
                r = NULL;
            }
            format_array(env, r, i < 3, text, sizeof(text));
            if (strcmp(text, last[i]) != 0) {
                strcpy(last[i], text);
                if (i < 3)
                    snprintf(line, sizeof(line), "pose %d %s", i, text);
                else
                    snprintf(line, sizeof(line), "event %d%s %s", i - 2, i - 2 == left_controller ? " (left)" : "", text);
                log_line(env, line);
            }
            if (r != NULL)
                (*env)->DeleteLocalRef(env, r);
        }
        usleep(16667);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_CvrPlayer_ClearJavaEnv(JNIEnv *env, jclass cls)
{
    if (device == NULL)
        return;
    reading = 0;
    pthread_join(reader, NULL);
    (*env)->DeleteGlobalRef(env, device);
    device = NULL;
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_CvrPlayer_SetJavaEnv(JNIEnv *env, jclass cls, jstring className)
{
    Java_com_caltetix_vr_CvrPlayer_ClearJavaEnv(env, cls);
    const char *name = (*env)->GetStringUTFChars(env, className, NULL);
    /* called from Java, so FindClass sees the caller's class loader (a native thread would not) */
    jclass devClass = (*env)->FindClass(env, name);
    (*env)->ReleaseStringUTFChars(env, className, name);
    if (devClass == NULL)
        return;
    get_pose = (*env)->GetMethodID(env, devClass, "getPoseState", "(IF)[F");
    get_event = get_pose ? (*env)->GetMethodID(env, devClass, "getControllerEvent", "(I)[I") : NULL;
    jmethodID init = get_event ? (*env)->GetMethodID(env, devClass, "<init>", "()V") : NULL;
    jobject obj = init ? (*env)->NewObject(env, devClass, init) : NULL;
    if (obj == NULL)
        return;
    device = (*env)->NewGlobalRef(env, obj);
    reading = 1;
    if (pthread_create(&reader, NULL, read_loop, NULL) != 0) {
        reading = 0;
        (*env)->DeleteGlobalRef(env, device);
        device = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_CvrPlayer_SetLeftControler(JNIEnv *env, jclass cls, jint index)
{
    left_controller = index;
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_sensor_CyberSensorManager_initSensorValue(JNIEnv *env, jclass cls, jintArray types)
{
    char text[256], line[300];
    sensor_count = (*env)->GetArrayLength(env, types);
    if (sensor_count > MAX_SENSOR)
        sensor_count = MAX_SENSOR;
    (*env)->GetIntArrayRegion(env, types, 0, sensor_count, sensor_types);
    memset(sensor_values, 0, sizeof(sensor_values));
    format_array(env, types, 0, text, sizeof(text));
    snprintf(line, sizeof(line), "sensors %s", text);
    log_line(env, line);
}

JNIEXPORT void JNICALL Java_com_caltetix_vr_sensor_SensorVo_updateSensorValue(JNIEnv *env, jclass cls, jint type, jfloatArray values, jdouble timestamp)
{
    char text[256], line[300];
    for (int i = 0; i < sensor_count; i++) {
        if (sensor_types[i] != type)
            continue;
        jsize n = (*env)->GetArrayLength(env, values);
        (*env)->GetFloatArrayRegion(env, values, 0, n < 16 ? n : 16, sensor_values[i]);
        sensor_time[i] = timestamp;
        format_array(env, values, 1, text, sizeof(text));
        snprintf(line, sizeof(line), "sensor %d %s at %.3f", type, text, timestamp);
        log_line(env, line);
        return;
    }
}
