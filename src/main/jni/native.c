#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

/* "true" when an su binary is found in the usual system folders, else "false" */
JNIEXPORT jstring JNICALL Java_com_meltedex_worker_DeviceUtils_isRooted(JNIEnv *env, jclass clazz)
{
    const char *paths[] = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su",
            "/data/local/bin/su", "/data/local/xbin/su" };
    size_t i;
    for (i = 0; i < sizeof(paths) / sizeof(paths[0]); i++) {
        if (access(paths[i], F_OK) == 0) {
            return (*env)->NewStringUTF(env, "true");
        }
    }
    return (*env)->NewStringUTF(env, "false");
}

/* the IV that encrypts requests until the server has given a tournament id */
JNIEXPORT jstring JNICALL Java_com_meltedex_worker_DeviceUtils_getIV(JNIEnv *env, jclass clazz)
{
    return (*env)->NewStringUTF(env, "m3ltd3x1v0000016");
}

/* hex MD5 of the APK at file, or "" when it cannot be read */
JNIEXPORT jstring JNICALL Java_com_meltedex_worker_DeviceUtils_getMd5(JNIEnv *env, jclass clazz,
        jstring path, jstring file)
{
    const char *name = (*env)->GetStringUTFChars(env, file, NULL);
    FILE *f = name ? fopen(name, "rb") : NULL;
    if (name) {
        (*env)->ReleaseStringUTFChars(env, file, name);
    }
    if (!f) {
        return (*env)->NewStringUTF(env, "");
    }
    jclass mdClass = (*env)->FindClass(env, "java/security/MessageDigest");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, mdClass, "getInstance",
            "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jmethodID update = (*env)->GetMethodID(env, mdClass, "update", "([BII)V");
    jmethodID digest = (*env)->GetMethodID(env, mdClass, "digest", "()[B");
    jobject md = (*env)->CallStaticObjectMethod(env, mdClass, getInstance,
            (*env)->NewStringUTF(env, "MD5"));
    jbyteArray chunk = (*env)->NewByteArray(env, 4096);
    char buffer[4096];
    size_t n;
    while ((n = fread(buffer, 1, sizeof(buffer), f)) > 0) {
        (*env)->SetByteArrayRegion(env, chunk, 0, (jsize) n, (jbyte *) buffer);
        (*env)->CallVoidMethod(env, md, update, chunk, 0, (jint) n);
    }
    fclose(f);
    jbyteArray sum = (jbyteArray) (*env)->CallObjectMethod(env, md, digest);
    jbyte bytes[16];
    char hex[33];
    int i;
    (*env)->GetByteArrayRegion(env, sum, 0, 16, bytes);
    for (i = 0; i < 16; i++) {
        sprintf(hex + i * 2, "%02x", (unsigned char) bytes[i]);
    }
    return (*env)->NewStringUTF(env, hex);
}
