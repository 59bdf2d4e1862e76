/*
 * Stand-in for libffmpeg-cmd, the native ffmpeg command runner that com.belsato.own.app.JNI loads.
 * No media tool is built here: run() converts nothing and answers with ffmpeg's failure exit
 * code (1), the tool reports itself finished with no progress, and retrieveInfo knows nothing.
 * Built by gcc in the Maven build (pom.xml) against the JDK's JNI headers.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_belsato_own_app_JNI_run(JNIEnv *env, jobject self, jint cmdLen, jobjectArray cmd)
{
    return 1;
}

JNIEXPORT jstring JNICALL Java_com_belsato_own_app_JNI_retrieveInfo(JNIEnv *env, jobject self, jstring mediaPath)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jboolean JNICALL Java_com_belsato_own_app_JNI_isFinish(JNIEnv *env, jobject self)
{
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_belsato_own_app_JNI_getProgress(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jdouble JNICALL Java_com_belsato_own_app_JNI_getSpeed(JNIEnv *env, jobject self)
{
    return 0.0;
}
