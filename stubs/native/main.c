/*
 * Stand-in for libmain.so, the game's native library (the cocos2d-x engine and the game),
 * which is not in this repository. Each JNI function prints one line
 * "native <Class>.<method>(<arguments>)" on stdout and returns its type's zero value.
 * Set NATIVE_STUB_LOG to a file name to get the same lines appended there (the tests read it).
 * The one exception is SysUtils.dumpSaveGames(folder): it returns, built with jansson,
 * a JSON object of the files in that folder (file name -> text content).
 */
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <dirent.h>
#include <sys/stat.h>
#include <jansson.h>

/* Prints the line; also appends it to the file named by NATIVE_STUB_LOG when set, so tests can read it. */
static void say(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vprintf(fmt, ap);
    va_end(ap);
    fflush(stdout);
    const char *log = getenv("NATIVE_STUB_LOG");
    FILE *f = log ? fopen(log, "a") : NULL;
    if (f) {
        va_start(ap, fmt);
        vfprintf(f, fmt, ap);
        va_end(ap);
        fclose(f);
    }
}

JNIEXPORT jstring JNICALL Java_com_velvovan_DCPortableGameClient_utility_SysUtils_dumpSaveGames(JNIEnv *env, jclass c, jstring folder) {
    const char *dir = (*env)->GetStringUTFChars(env, folder, 0);
    say("native SysUtils.dumpSaveGames(%s)\n", dir);
    json_t *dump = json_object();
    DIR *d = opendir(dir);
    struct dirent *e;
    while (d && (e = readdir(d)) != NULL) {
        char path[4096];
        struct stat st;
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        if (stat(path, &st) != 0 || !S_ISREG(st.st_mode)) continue;
        FILE *f = fopen(path, "rb");
        if (!f) continue;
        char *text = malloc(st.st_size + 1);
        size_t n = fread(text, 1, st.st_size, f);
        fclose(f);
        text[n] = 0;
        json_object_set_new(dump, e->d_name, json_stringn(text, n));
        free(text);
    }
    if (d) closedir(d);
    (*env)->ReleaseStringUTFChars(env, folder, dir);
    char *out = json_dumps(dump, JSON_COMPACT | JSON_SORT_KEYS);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    json_decref(dump);
    return result;
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeNewAppVersionAvailable(JNIEnv *env, jobject o, jboolean a0) {
    say("native GalnofenCallbacks.nativeNewAppVersionAvailable(%s)\n", a0 ? "true" : "false");
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnProductPurchaseComplete(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnProductPurchaseComplete(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnProductPurchaseFail(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnProductPurchaseFail(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeTextMessageReceived(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeTextMessageReceived(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnProductRestoreComplete(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnProductRestoreComplete(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnProductRestoreFail(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnProductRestoreFail(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnProductPurchaseCancel(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnProductPurchaseCancel(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnProductPackagesQueryComplete(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnProductPackagesQueryComplete(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnProductPackagesQueryFail(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnProductPackagesQueryFail(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnProductsQueryComplete(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnProductsQueryComplete(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnProductsQueryFail(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnProductsQueryFail(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnSubscriptionCheckComplete(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnSubscriptionCheckComplete(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnSubscriptionCheckFail(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnSubscriptionCheckFail(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeProductMessageReceived(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeProductMessageReceived(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeProductMessageEnd(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeProductMessageEnd(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnBannerAdLoad(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnBannerAdLoad(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnBannerAdDismiss(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnBannerAdDismiss(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnBannerAdFail(JNIEnv *env, jobject o, jstring a0, jstring a1) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    say("native GalnofenCallbacks.nativeOnBannerAdFail(%s, %s)\n", s0, s1);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
}

JNIEXPORT jint JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnBannerAdInit(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnBannerAdInit(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
    return 0;
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnTakeoverRequestStart(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnTakeoverRequestStart(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnTakeoverRequestEnd(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnTakeoverRequestEnd(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT jboolean JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnTakeoverLoad(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnTakeoverLoad(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
    return 0;
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnTakeoverFail(JNIEnv *env, jobject o, jstring a0, jstring a1) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    say("native GalnofenCallbacks.nativeOnTakeoverFail(%s, %s)\n", s0, s1);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnTakeoverDismiss(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnTakeoverDismiss(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnFacebookDialogResponse(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnFacebookDialogResponse(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnFacebookDialogCancel(JNIEnv *env, jobject o) {
    say("native GalnofenCallbacks.nativeOnFacebookDialogCancel()\n");
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnFacebookDialogFail(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnFacebookDialogFail(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnFacebookApiResponse(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnFacebookApiResponse(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnFacebookApiFail(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnFacebookApiFail(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnFacebookLogin(JNIEnv *env, jobject o) {
    say("native GalnofenCallbacks.nativeOnFacebookLogin()\n");
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnFacebookCancel(JNIEnv *env, jobject o) {
    say("native GalnofenCallbacks.nativeOnFacebookCancel()\n");
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnFacebookLogout(JNIEnv *env, jobject o) {
    say("native GalnofenCallbacks.nativeOnFacebookLogout()\n");
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnFacebookFail(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnFacebookFail(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnAppStateBackupComplete(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnAppStateBackupComplete(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnAppStateBackupFail(JNIEnv *env, jobject o, jstring a0, jstring a1) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    say("native GalnofenCallbacks.nativeOnAppStateBackupFail(%s, %s)\n", s0, s1);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnAppStateRestoreComplete(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnAppStateRestoreComplete(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnAppStateRestoreFail(JNIEnv *env, jobject o, jstring a0, jstring a1) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    say("native GalnofenCallbacks.nativeOnAppStateRestoreFail(%s, %s)\n", s0, s1);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnAppStateConflict(JNIEnv *env, jobject o, jstring a0, jstring a1, jlong a2) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    say("native GalnofenCallbacks.nativeOnAppStateConflict(%s, %s, %lld)\n", s0, s1, (long long)a2);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnGalnofenApiFailed(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnGalnofenApiFailed(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnGalnofenApiSuccess(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnGalnofenApiSuccess(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnGalnofenAppEventReceived(JNIEnv *env, jobject o, jstring a0, jstring a1) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    say("native GalnofenCallbacks.nativeOnGalnofenAppEventReceived(%s, %s)\n", s0, s1);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnUnauthorizedAccessDeny(JNIEnv *env, jobject o) {
    say("native GalnofenCallbacks.nativeOnUnauthorizedAccessDeny()\n");
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnGoogleAdvertisingIdReceived(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnGoogleAdvertisingIdReceived(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnMemberCreate(JNIEnv *env, jobject o, jstring a0, jstring a1, jstring a2) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    const char *s2 = a2 ? (*env)->GetStringUTFChars(env, a2, 0) : "null";
    say("native GalnofenCallbacks.nativeOnMemberCreate(%s, %s, %s)\n", s0, s1, s2);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
    if (a2) (*env)->ReleaseStringUTFChars(env, a2, s2);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnMemberCreateFail(JNIEnv *env, jobject o, jstring a0, jstring a1) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    say("native GalnofenCallbacks.nativeOnMemberCreateFail(%s, %s)\n", s0, s1);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnMemberFind(JNIEnv *env, jobject o, jstring a0, jstring a1, jstring a2) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    const char *s2 = a2 ? (*env)->GetStringUTFChars(env, a2, 0) : "null";
    say("native GalnofenCallbacks.nativeOnMemberFind(%s, %s, %s)\n", s0, s1, s2);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
    if (a2) (*env)->ReleaseStringUTFChars(env, a2, s2);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnMemberFindFail(JNIEnv *env, jobject o, jstring a0, jstring a1) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    say("native GalnofenCallbacks.nativeOnMemberFindFail(%s, %s)\n", s0, s1);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnMemberExpire(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native GalnofenCallbacks.nativeOnMemberExpire(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnMemberLink(JNIEnv *env, jobject o, jstring a0, jstring a1, jstring a2) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    const char *s2 = a2 ? (*env)->GetStringUTFChars(env, a2, 0) : "null";
    say("native GalnofenCallbacks.nativeOnMemberLink(%s, %s, %s)\n", s0, s1, s2);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
    if (a2) (*env)->ReleaseStringUTFChars(env, a2, s2);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnMemberLinkFail(JNIEnv *env, jobject o, jstring a0, jstring a1) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    say("native GalnofenCallbacks.nativeOnMemberLinkFail(%s, %s)\n", s0, s1);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnMemberUnlink(JNIEnv *env, jobject o, jstring a0, jstring a1, jstring a2) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    const char *s2 = a2 ? (*env)->GetStringUTFChars(env, a2, 0) : "null";
    say("native GalnofenCallbacks.nativeOnMemberUnlink(%s, %s, %s)\n", s0, s1, s2);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
    if (a2) (*env)->ReleaseStringUTFChars(env, a2, s2);
}

JNIEXPORT void JNICALL Java_galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnMemberUnlinkFail(JNIEnv *env, jobject o, jstring a0, jstring a1) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    say("native GalnofenCallbacks.nativeOnMemberUnlinkFail(%s, %s)\n", s0, s1);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_DCPortableGameClient_nativeClearActiveTakeover(JNIEnv *env, jobject o) {
    say("native DCPortableGameClient.nativeClearActiveTakeover()\n");
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_DCPortableGameClient_nativeOnWindowFocusChanged(JNIEnv *env, jclass c, jboolean a0) {
    say("native DCPortableGameClient.nativeOnWindowFocusChanged(%s)\n", a0 ? "true" : "false");
}

JNIEXPORT jint JNICALL Java_com_velvovan_DCPortableGameClient_DCPortableGameClient_nativeGetAppStoreType(JNIEnv *env, jclass c) {
    say("native DCPortableGameClient.nativeGetAppStoreType()\n");
    return 0;
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_DCPortableGameClient_onAPKExpansionDownloadStart(JNIEnv *env, jclass c) {
    say("native DCPortableGameClient.onAPKExpansionDownloadStart()\n");
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_DCPortableGameClient_onAPKExpansionDownloadProgress(JNIEnv *env, jclass c, jlong a0, jlong a1, jlong a2, jfloat a3) {
    say("native DCPortableGameClient.onAPKExpansionDownloadProgress(%lld, %lld, %lld, %g)\n", (long long)a0, (long long)a1, (long long)a2, (double)a3);
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_DCPortableGameClient_onAPKExpansionDownloadStateChanged(JNIEnv *env, jclass c, jint a0, jstring a1) {
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    say("native DCPortableGameClient.onAPKExpansionDownloadStateChanged(%d, %s)\n", (int)a0, s1);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_CameraView_nativeOnCameraLayerLoaded(JNIEnv *env, jobject o) {
    say("native CameraView.nativeOnCameraLayerLoaded()\n");
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_CameraView_nativeOnCameraLayerLoadFailed(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native CameraView.nativeOnCameraLayerLoadFailed(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_CameraView_nativeOnCameraLayerCaptured(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native CameraView.nativeOnCameraLayerCaptured(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_CameraView_nativeOnCameraLayerCapturing(JNIEnv *env, jobject o) {
    say("native CameraView.nativeOnCameraLayerCapturing()\n");
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_CameraView_nativeOnCameraLayerCaptureFailed(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native CameraView.nativeOnCameraLayerCaptureFailed(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_SocialShareNativeController_nativeOnShareCompleted(JNIEnv *env, jobject o) {
    say("native SocialShareNativeController.nativeOnShareCompleted()\n");
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_SocialShareNativeController_nativeOnShareFailed(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native SocialShareNativeController.nativeOnShareFailed(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_SinaWeiboWrapper_nativeSinaWeiboLogicSuccessNotification(JNIEnv *env, jobject o) {
    say("native SinaWeiboWrapper.nativeSinaWeiboLogicSuccessNotification()\n");
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_SinaWeiboWrapper_nativeSinaWeiboLoginFailNotification(JNIEnv *env, jobject o) {
    say("native SinaWeiboWrapper.nativeSinaWeiboLoginFailNotification()\n");
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_SinaWeiboWrapper_nativeSinaWeiboPostStatusSuccessNotification(JNIEnv *env, jobject o) {
    say("native SinaWeiboWrapper.nativeSinaWeiboPostStatusSuccessNotification()\n");
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_SinaWeiboWrapper_nativeSinaWeiboPostStatusFailNotification(JNIEnv *env, jobject o) {
    say("native SinaWeiboWrapper.nativeSinaWeiboPostStatusFailNotification()\n");
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_SinaWeiboWrapper_nativeSinaWeiboUploadImageSuccessNotification(JNIEnv *env, jobject o) {
    say("native SinaWeiboWrapper.nativeSinaWeiboUploadImageSuccessNotification()\n");
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_SinaWeiboWrapper_nativeSinaWeiboUploadImageFailNotification(JNIEnv *env, jobject o) {
    say("native SinaWeiboWrapper.nativeSinaWeiboUploadImageFailNotification()\n");
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_Camera2View_nativeOnCameraLayerLoadFailed(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native Camera2View.nativeOnCameraLayerLoadFailed(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_Camera2View_nativeOnCameraLayerCaptureFailed(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native Camera2View.nativeOnCameraLayerCaptureFailed(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_Camera2View_nativeOnCameraLayerCaptured(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native Camera2View.nativeOnCameraLayerCaptured(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_Camera2View_nativeOnCameraLayerCapturing(JNIEnv *env, jobject o) {
    say("native Camera2View.nativeOnCameraLayerCapturing()\n");
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_Camera2View_nativeOnCameraLayerLoaded(JNIEnv *env, jobject o) {
    say("native Camera2View.nativeOnCameraLayerLoaded()\n");
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_GoogleServicesWrapper_nativeOnGMSConnected(JNIEnv *env, jobject o) {
    say("native GoogleServicesWrapper.nativeOnGMSConnected()\n");
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_GoogleServicesWrapper_nativeOnGMSSuspended(JNIEnv *env, jobject o) {
    say("native GoogleServicesWrapper.nativeOnGMSSuspended()\n");
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_GoogleServicesWrapper_nativeOnGMSConnectionFailed(JNIEnv *env, jobject o) {
    say("native GoogleServicesWrapper.nativeOnGMSConnectionFailed()\n");
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_OAuthConnector_nativeOnDestroyInstance(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native OAuthConnector.nativeOnDestroyInstance(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_OAuthConnector_nativeOnAuthenticationSuccess(JNIEnv *env, jobject o, jstring a0, jstring a1, jstring a2) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    const char *s2 = a2 ? (*env)->GetStringUTFChars(env, a2, 0) : "null";
    say("native OAuthConnector.nativeOnAuthenticationSuccess(%s, %s, %s)\n", s0, s1, s2);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
    if (a2) (*env)->ReleaseStringUTFChars(env, a2, s2);
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_OAuthConnector_nativeOnAuthenticationFailed(JNIEnv *env, jobject o, jstring a0, jstring a1) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    say("native OAuthConnector.nativeOnAuthenticationFailed(%s, %s)\n", s0, s1);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_OAuthConnector_nativeOnRequestComplete(JNIEnv *env, jobject o, jint a0, jstring a1, jint a2, jstring a3) {
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    const char *s3 = a3 ? (*env)->GetStringUTFChars(env, a3, 0) : "null";
    say("native OAuthConnector.nativeOnRequestComplete(%d, %s, %d, %s)\n", (int)a0, s1, (int)a2, s3);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
    if (a3) (*env)->ReleaseStringUTFChars(env, a3, s3);
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_OAuthConnector_nativeOnRequestFailed(JNIEnv *env, jobject o, jint a0, jstring a1, jstring a2) {
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    const char *s2 = a2 ? (*env)->GetStringUTFChars(env, a2, 0) : "null";
    say("native OAuthConnector.nativeOnRequestFailed(%d, %s, %s)\n", (int)a0, s1, s2);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
    if (a2) (*env)->ReleaseStringUTFChars(env, a2, s2);
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_VideoPlayerView_nativeOnVideoPlayerPlayFailed(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native VideoPlayerView.nativeOnVideoPlayerPlayFailed(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_VideoPlayerView_nativeOnVideoPlayerPlayEnded(JNIEnv *env, jobject o) {
    say("native VideoPlayerView.nativeOnVideoPlayerPlayEnded()\n");
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_VideoPlayerView_nativeOnVideoPlayerOpenFailed(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native VideoPlayerView.nativeOnVideoPlayerOpenFailed(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_VideoPlayerView_nativeOnVideoPlayerOpened(JNIEnv *env, jobject o) {
    say("native VideoPlayerView.nativeOnVideoPlayerOpened()\n");
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_SocialShareConnector_nativeOnKeyPress(JNIEnv *env, jclass c, jint a0) {
    say("native SocialShareConnector.nativeOnKeyPress(%d)\n", (int)a0);
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_CameraBaseView_nativeOnCameraLayerSaved(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native CameraBaseView.nativeOnCameraLayerSaved(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_CameraBaseView_nativeOnCameraLayerSaveFailed(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native CameraBaseView.nativeOnCameraLayerSaveFailed(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_PermissionManager_nativeOnRequestPermissionResult(JNIEnv *env, jclass c, jint a0, jstring a1, jstring a2) {
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    const char *s2 = a2 ? (*env)->GetStringUTFChars(env, a2, 0) : "null";
    say("native PermissionManager.nativeOnRequestPermissionResult(%d, %s, %s)\n", (int)a0, s1, s2);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
    if (a2) (*env)->ReleaseStringUTFChars(env, a2, s2);
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_utility_SysUtils_progress_1callback(JNIEnv *env, jclass c, jint a0, jdouble a1, jdouble a2) {
    say("native SysUtils.progress_callback(%d, %g, %g)\n", (int)a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_velvovan_DCPortableGameClient_utility_AlertDialogFragment_didDismissAlertDialog(JNIEnv *env, jclass c, jint a0, jint a1) {
    say("native AlertDialogFragment.didDismissAlertDialog(%d, %d)\n", (int)a0, (int)a1);
}

JNIEXPORT void JNICALL Java_com_velvovan_NativeAds_InMobiNativeAdsWrapper_nativeOnPlacementLoaded(JNIEnv *env, jobject o, jstring a0, jstring a1, jstring a2, jstring a3, jdouble a4, jdouble a5, jstring a6, jbyteArray a7, jint a8, jbyteArray a9, jint a10) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    const char *s2 = a2 ? (*env)->GetStringUTFChars(env, a2, 0) : "null";
    const char *s3 = a3 ? (*env)->GetStringUTFChars(env, a3, 0) : "null";
    const char *s6 = a6 ? (*env)->GetStringUTFChars(env, a6, 0) : "null";
    say("native InMobiNativeAdsWrapper.nativeOnPlacementLoaded(%s, %s, %s, %s, %g, %g, %s, byte[%d], %d, byte[%d], %d)\n", s0, s1, s2, s3, a4, a5, s6, a7 ? (int)(*env)->GetArrayLength(env, a7) : -1, (int)a8, a9 ? (int)(*env)->GetArrayLength(env, a9) : -1, (int)a10);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
    if (a2) (*env)->ReleaseStringUTFChars(env, a2, s2);
    if (a3) (*env)->ReleaseStringUTFChars(env, a3, s3);
    if (a6) (*env)->ReleaseStringUTFChars(env, a6, s6);
}

JNIEXPORT void JNICALL Java_com_velvovan_NativeAds_InMobiNativeAdsWrapper_nativeOnPlacementClicked(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native InMobiNativeAdsWrapper.nativeOnPlacementClicked(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}

JNIEXPORT void JNICALL Java_com_velvovan_NativeAds_InMobiNativeAdsWrapper_nativeOnPlacementLoadFailed(JNIEnv *env, jobject o, jstring a0, jstring a1) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    say("native InMobiNativeAdsWrapper.nativeOnPlacementLoadFailed(%s, %s)\n", s0, s1);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
}

JNIEXPORT void JNICALL Java_com_velvovan_NativeAds_FacebookNativeAdsWrapper_nativeOnPlacementLoadFailed(JNIEnv *env, jobject o, jstring a0, jstring a1) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    say("native FacebookNativeAdsWrapper.nativeOnPlacementLoadFailed(%s, %s)\n", s0, s1);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
}

JNIEXPORT void JNICALL Java_com_velvovan_NativeAds_FacebookNativeAdsWrapper_nativeOnPlacementLoaded(JNIEnv *env, jobject o, jstring a0, jstring a1, jstring a2, jstring a3, jdouble a4, jdouble a5, jstring a6, jbyteArray a7, jint a8, jbyteArray a9, jint a10) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    const char *s1 = a1 ? (*env)->GetStringUTFChars(env, a1, 0) : "null";
    const char *s2 = a2 ? (*env)->GetStringUTFChars(env, a2, 0) : "null";
    const char *s3 = a3 ? (*env)->GetStringUTFChars(env, a3, 0) : "null";
    const char *s6 = a6 ? (*env)->GetStringUTFChars(env, a6, 0) : "null";
    say("native FacebookNativeAdsWrapper.nativeOnPlacementLoaded(%s, %s, %s, %s, %g, %g, %s, byte[%d], %d, byte[%d], %d)\n", s0, s1, s2, s3, a4, a5, s6, a7 ? (int)(*env)->GetArrayLength(env, a7) : -1, (int)a8, a9 ? (int)(*env)->GetArrayLength(env, a9) : -1, (int)a10);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
    if (a1) (*env)->ReleaseStringUTFChars(env, a1, s1);
    if (a2) (*env)->ReleaseStringUTFChars(env, a2, s2);
    if (a3) (*env)->ReleaseStringUTFChars(env, a3, s3);
    if (a6) (*env)->ReleaseStringUTFChars(env, a6, s6);
}

JNIEXPORT void JNICALL Java_com_velvovan_NativeAds_FacebookNativeAdsWrapper_nativeOnPlacementClicked(JNIEnv *env, jobject o, jstring a0) {
    const char *s0 = a0 ? (*env)->GetStringUTFChars(env, a0, 0) : "null";
    say("native FacebookNativeAdsWrapper.nativeOnPlacementClicked(%s)\n", s0);
    if (a0) (*env)->ReleaseStringUTFChars(env, a0, s0);
}
