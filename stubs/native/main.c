/*
 * Stand-in for libmain.so, the game's native library (the cocos2d-x engine and the game),
 * which is not in this repository. Each JNI function prints one line
 * "native <Class>.<method>(<arguments>)" on stdout and returns its type's zero value.
 * Set NATIVE_STUB_LOG to a file name to get the same lines appended there (the tests read it).
 * The exceptions: GalnofenCallbacks.nativeOnTakeoverLoad answers true (the game agrees to show a
 * loaded takeover); SysUtils.dumpSaveGames(folder) returns, built with jansson,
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

/* Each native method below is one line: a macro named for its signature (return type, then the
 * argument types: V void, I int, J long, F float, D double, Z boolean, S String, B byte[]). */
#define JNI(ret, sym) JNIEXPORT ret JNICALL Java_##sym
#define STR(i) const char *s##i = a##i ? (*env)->GetStringUTFChars(env, a##i, 0) : "null"
#define REL(i) if (a##i) (*env)->ReleaseStringUTFChars(env, a##i, s##i)
#define BOOL(x) ((x) ? "true" : "false")
#define LEN(a) ((a) ? (int)(*env)->GetArrayLength(env, a) : -1)

#define I_(sym, label) JNI(jint, sym)(JNIEnv *env, jobject o) { say("native " label "()\n"); return 0; }
#define I_S(sym, label) JNI(jint, sym)(JNIEnv *env, jobject o, jstring a0) { STR(0); say("native " label "(%s)\n", s0); REL(0); return 0; }
#define V_(sym, label) JNI(void, sym)(JNIEnv *env, jobject o) { say("native " label "()\n"); }
#define V_I(sym, label) JNI(void, sym)(JNIEnv *env, jobject o, jint a0) { say("native " label "(%d)\n", (int)a0); }
#define V_IDD(sym, label) JNI(void, sym)(JNIEnv *env, jobject o, jint a0, jdouble a1, jdouble a2) { say("native " label "(%d, %g, %g)\n", (int)a0, a1, a2); }
#define V_II(sym, label) JNI(void, sym)(JNIEnv *env, jobject o, jint a0, jint a1) { say("native " label "(%d, %d)\n", (int)a0, (int)a1); }
#define V_IS(sym, label) JNI(void, sym)(JNIEnv *env, jobject o, jint a0, jstring a1) { STR(1); say("native " label "(%d, %s)\n", (int)a0, s1); REL(1); }
#define V_ISIS(sym, label) JNI(void, sym)(JNIEnv *env, jobject o, jint a0, jstring a1, jint a2, jstring a3) { STR(1); STR(3); say("native " label "(%d, %s, %d, %s)\n", (int)a0, s1, (int)a2, s3); REL(1); REL(3); }
#define V_ISS(sym, label) JNI(void, sym)(JNIEnv *env, jobject o, jint a0, jstring a1, jstring a2) { STR(1); STR(2); say("native " label "(%d, %s, %s)\n", (int)a0, s1, s2); REL(1); REL(2); }
#define V_JJJF(sym, label) JNI(void, sym)(JNIEnv *env, jobject o, jlong a0, jlong a1, jlong a2, jfloat a3) { say("native " label "(%lld, %lld, %lld, %g)\n", (long long)a0, (long long)a1, (long long)a2, (double)a3); }
#define V_S(sym, label) JNI(void, sym)(JNIEnv *env, jobject o, jstring a0) { STR(0); say("native " label "(%s)\n", s0); REL(0); }
#define V_SS(sym, label) JNI(void, sym)(JNIEnv *env, jobject o, jstring a0, jstring a1) { STR(0); STR(1); say("native " label "(%s, %s)\n", s0, s1); REL(0); REL(1); }
#define V_SSJ(sym, label) JNI(void, sym)(JNIEnv *env, jobject o, jstring a0, jstring a1, jlong a2) { STR(0); STR(1); say("native " label "(%s, %s, %lld)\n", s0, s1, (long long)a2); REL(0); REL(1); }
#define V_SSS(sym, label) JNI(void, sym)(JNIEnv *env, jobject o, jstring a0, jstring a1, jstring a2) { STR(0); STR(1); STR(2); say("native " label "(%s, %s, %s)\n", s0, s1, s2); REL(0); REL(1); REL(2); }
#define V_SSSSDDSBIBI(sym, label) JNI(void, sym)(JNIEnv *env, jobject o, jstring a0, jstring a1, jstring a2, jstring a3, jdouble a4, jdouble a5, jstring a6, jbyteArray a7, jint a8, jbyteArray a9, jint a10) { STR(0); STR(1); STR(2); STR(3); STR(6); say("native " label "(%s, %s, %s, %s, %g, %g, %s, byte[%d], %d, byte[%d], %d)\n", s0, s1, s2, s3, a4, a5, s6, LEN(a7), (int)a8, LEN(a9), (int)a10); REL(0); REL(1); REL(2); REL(3); REL(6); }
#define V_Z(sym, label) JNI(void, sym)(JNIEnv *env, jobject o, jboolean a0) { say("native " label "(%s)\n", BOOL(a0)); }
#define Z_S(sym, label, ret) JNI(jboolean, sym)(JNIEnv *env, jobject o, jstring a0) { STR(0); say("native " label "(%s)\n", s0); REL(0); return ret; }

V_S(com_velvovan_DCPortableGameClient_Camera2View_nativeOnCameraLayerCaptureFailed, "Camera2View.nativeOnCameraLayerCaptureFailed")
V_S(com_velvovan_DCPortableGameClient_Camera2View_nativeOnCameraLayerCaptured, "Camera2View.nativeOnCameraLayerCaptured")
V_(com_velvovan_DCPortableGameClient_Camera2View_nativeOnCameraLayerCapturing, "Camera2View.nativeOnCameraLayerCapturing")
V_S(com_velvovan_DCPortableGameClient_Camera2View_nativeOnCameraLayerLoadFailed, "Camera2View.nativeOnCameraLayerLoadFailed")
V_(com_velvovan_DCPortableGameClient_Camera2View_nativeOnCameraLayerLoaded, "Camera2View.nativeOnCameraLayerLoaded")
V_S(com_velvovan_DCPortableGameClient_CameraBaseView_nativeOnCameraLayerSaveFailed, "CameraBaseView.nativeOnCameraLayerSaveFailed")
V_S(com_velvovan_DCPortableGameClient_CameraBaseView_nativeOnCameraLayerSaved, "CameraBaseView.nativeOnCameraLayerSaved")
V_S(com_velvovan_DCPortableGameClient_CameraView_nativeOnCameraLayerCaptureFailed, "CameraView.nativeOnCameraLayerCaptureFailed")
V_S(com_velvovan_DCPortableGameClient_CameraView_nativeOnCameraLayerCaptured, "CameraView.nativeOnCameraLayerCaptured")
V_(com_velvovan_DCPortableGameClient_CameraView_nativeOnCameraLayerCapturing, "CameraView.nativeOnCameraLayerCapturing")
V_S(com_velvovan_DCPortableGameClient_CameraView_nativeOnCameraLayerLoadFailed, "CameraView.nativeOnCameraLayerLoadFailed")
V_(com_velvovan_DCPortableGameClient_CameraView_nativeOnCameraLayerLoaded, "CameraView.nativeOnCameraLayerLoaded")
V_(com_velvovan_DCPortableGameClient_DCPortableGameClient_nativeClearActiveTakeover, "DCPortableGameClient.nativeClearActiveTakeover")
I_(com_velvovan_DCPortableGameClient_DCPortableGameClient_nativeGetAppStoreType, "DCPortableGameClient.nativeGetAppStoreType")
V_Z(com_velvovan_DCPortableGameClient_DCPortableGameClient_nativeOnWindowFocusChanged, "DCPortableGameClient.nativeOnWindowFocusChanged")
V_JJJF(com_velvovan_DCPortableGameClient_DCPortableGameClient_onAPKExpansionDownloadProgress, "DCPortableGameClient.onAPKExpansionDownloadProgress")
V_(com_velvovan_DCPortableGameClient_DCPortableGameClient_onAPKExpansionDownloadStart, "DCPortableGameClient.onAPKExpansionDownloadStart")
V_IS(com_velvovan_DCPortableGameClient_DCPortableGameClient_onAPKExpansionDownloadStateChanged, "DCPortableGameClient.onAPKExpansionDownloadStateChanged")
V_(com_velvovan_DCPortableGameClient_GoogleServicesWrapper_nativeOnGMSConnected, "GoogleServicesWrapper.nativeOnGMSConnected")
V_(com_velvovan_DCPortableGameClient_GoogleServicesWrapper_nativeOnGMSConnectionFailed, "GoogleServicesWrapper.nativeOnGMSConnectionFailed")
V_(com_velvovan_DCPortableGameClient_GoogleServicesWrapper_nativeOnGMSSuspended, "GoogleServicesWrapper.nativeOnGMSSuspended")
V_SS(com_velvovan_DCPortableGameClient_OAuthConnector_nativeOnAuthenticationFailed, "OAuthConnector.nativeOnAuthenticationFailed")
V_SSS(com_velvovan_DCPortableGameClient_OAuthConnector_nativeOnAuthenticationSuccess, "OAuthConnector.nativeOnAuthenticationSuccess")
V_S(com_velvovan_DCPortableGameClient_OAuthConnector_nativeOnDestroyInstance, "OAuthConnector.nativeOnDestroyInstance")
V_ISIS(com_velvovan_DCPortableGameClient_OAuthConnector_nativeOnRequestComplete, "OAuthConnector.nativeOnRequestComplete")
V_ISS(com_velvovan_DCPortableGameClient_OAuthConnector_nativeOnRequestFailed, "OAuthConnector.nativeOnRequestFailed")
V_ISS(com_velvovan_DCPortableGameClient_PermissionManager_nativeOnRequestPermissionResult, "PermissionManager.nativeOnRequestPermissionResult")
V_(com_velvovan_DCPortableGameClient_SinaWeiboWrapper_nativeSinaWeiboLogicSuccessNotification, "SinaWeiboWrapper.nativeSinaWeiboLogicSuccessNotification")
V_(com_velvovan_DCPortableGameClient_SinaWeiboWrapper_nativeSinaWeiboLoginFailNotification, "SinaWeiboWrapper.nativeSinaWeiboLoginFailNotification")
V_(com_velvovan_DCPortableGameClient_SinaWeiboWrapper_nativeSinaWeiboPostStatusFailNotification, "SinaWeiboWrapper.nativeSinaWeiboPostStatusFailNotification")
V_(com_velvovan_DCPortableGameClient_SinaWeiboWrapper_nativeSinaWeiboPostStatusSuccessNotification, "SinaWeiboWrapper.nativeSinaWeiboPostStatusSuccessNotification")
V_(com_velvovan_DCPortableGameClient_SinaWeiboWrapper_nativeSinaWeiboUploadImageFailNotification, "SinaWeiboWrapper.nativeSinaWeiboUploadImageFailNotification")
V_(com_velvovan_DCPortableGameClient_SinaWeiboWrapper_nativeSinaWeiboUploadImageSuccessNotification, "SinaWeiboWrapper.nativeSinaWeiboUploadImageSuccessNotification")
V_I(com_velvovan_DCPortableGameClient_SocialShareConnector_nativeOnKeyPress, "SocialShareConnector.nativeOnKeyPress")
V_(com_velvovan_DCPortableGameClient_SocialShareNativeController_nativeOnShareCompleted, "SocialShareNativeController.nativeOnShareCompleted")
V_S(com_velvovan_DCPortableGameClient_SocialShareNativeController_nativeOnShareFailed, "SocialShareNativeController.nativeOnShareFailed")
V_S(com_velvovan_DCPortableGameClient_VideoPlayerView_nativeOnVideoPlayerOpenFailed, "VideoPlayerView.nativeOnVideoPlayerOpenFailed")
V_(com_velvovan_DCPortableGameClient_VideoPlayerView_nativeOnVideoPlayerOpened, "VideoPlayerView.nativeOnVideoPlayerOpened")
V_(com_velvovan_DCPortableGameClient_VideoPlayerView_nativeOnVideoPlayerPlayEnded, "VideoPlayerView.nativeOnVideoPlayerPlayEnded")
V_S(com_velvovan_DCPortableGameClient_VideoPlayerView_nativeOnVideoPlayerPlayFailed, "VideoPlayerView.nativeOnVideoPlayerPlayFailed")
V_II(com_velvovan_DCPortableGameClient_utility_AlertDialogFragment_didDismissAlertDialog, "AlertDialogFragment.didDismissAlertDialog")
V_IDD(com_velvovan_DCPortableGameClient_utility_SysUtils_progress_1callback, "SysUtils.progress_callback")
V_S(com_velvovan_NativeAds_FacebookNativeAdsWrapper_nativeOnPlacementClicked, "FacebookNativeAdsWrapper.nativeOnPlacementClicked")
V_SS(com_velvovan_NativeAds_FacebookNativeAdsWrapper_nativeOnPlacementLoadFailed, "FacebookNativeAdsWrapper.nativeOnPlacementLoadFailed")
V_SSSSDDSBIBI(com_velvovan_NativeAds_FacebookNativeAdsWrapper_nativeOnPlacementLoaded, "FacebookNativeAdsWrapper.nativeOnPlacementLoaded")
V_S(com_velvovan_NativeAds_InMobiNativeAdsWrapper_nativeOnPlacementClicked, "InMobiNativeAdsWrapper.nativeOnPlacementClicked")
V_SS(com_velvovan_NativeAds_InMobiNativeAdsWrapper_nativeOnPlacementLoadFailed, "InMobiNativeAdsWrapper.nativeOnPlacementLoadFailed")
V_SSSSDDSBIBI(com_velvovan_NativeAds_InMobiNativeAdsWrapper_nativeOnPlacementLoaded, "InMobiNativeAdsWrapper.nativeOnPlacementLoaded")
Z_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnTakeoverLoad, "GalnofenCallbacks.nativeOnTakeoverLoad", JNI_TRUE)
I_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnBannerAdInit, "GalnofenCallbacks.nativeOnBannerAdInit")
V_Z(galnofen_android_cppwrapper_GalnofenCallbacks_nativeNewAppVersionAvailable, "GalnofenCallbacks.nativeNewAppVersionAvailable")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnAppStateBackupComplete, "GalnofenCallbacks.nativeOnAppStateBackupComplete")
V_SS(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnAppStateBackupFail, "GalnofenCallbacks.nativeOnAppStateBackupFail")
V_SSJ(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnAppStateConflict, "GalnofenCallbacks.nativeOnAppStateConflict")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnAppStateRestoreComplete, "GalnofenCallbacks.nativeOnAppStateRestoreComplete")
V_SS(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnAppStateRestoreFail, "GalnofenCallbacks.nativeOnAppStateRestoreFail")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnBannerAdDismiss, "GalnofenCallbacks.nativeOnBannerAdDismiss")
V_SS(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnBannerAdFail, "GalnofenCallbacks.nativeOnBannerAdFail")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnBannerAdLoad, "GalnofenCallbacks.nativeOnBannerAdLoad")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnFacebookApiFail, "GalnofenCallbacks.nativeOnFacebookApiFail")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnFacebookApiResponse, "GalnofenCallbacks.nativeOnFacebookApiResponse")
V_(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnFacebookCancel, "GalnofenCallbacks.nativeOnFacebookCancel")
V_(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnFacebookDialogCancel, "GalnofenCallbacks.nativeOnFacebookDialogCancel")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnFacebookDialogFail, "GalnofenCallbacks.nativeOnFacebookDialogFail")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnFacebookDialogResponse, "GalnofenCallbacks.nativeOnFacebookDialogResponse")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnFacebookFail, "GalnofenCallbacks.nativeOnFacebookFail")
V_(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnFacebookLogin, "GalnofenCallbacks.nativeOnFacebookLogin")
V_(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnFacebookLogout, "GalnofenCallbacks.nativeOnFacebookLogout")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnGalnofenApiFailed, "GalnofenCallbacks.nativeOnGalnofenApiFailed")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnGalnofenApiSuccess, "GalnofenCallbacks.nativeOnGalnofenApiSuccess")
V_SS(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnGalnofenAppEventReceived, "GalnofenCallbacks.nativeOnGalnofenAppEventReceived")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnGoogleAdvertisingIdReceived, "GalnofenCallbacks.nativeOnGoogleAdvertisingIdReceived")
V_SSS(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnMemberCreate, "GalnofenCallbacks.nativeOnMemberCreate")
V_SS(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnMemberCreateFail, "GalnofenCallbacks.nativeOnMemberCreateFail")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnMemberExpire, "GalnofenCallbacks.nativeOnMemberExpire")
V_SSS(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnMemberFind, "GalnofenCallbacks.nativeOnMemberFind")
V_SS(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnMemberFindFail, "GalnofenCallbacks.nativeOnMemberFindFail")
V_SSS(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnMemberLink, "GalnofenCallbacks.nativeOnMemberLink")
V_SS(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnMemberLinkFail, "GalnofenCallbacks.nativeOnMemberLinkFail")
V_SSS(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnMemberUnlink, "GalnofenCallbacks.nativeOnMemberUnlink")
V_SS(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnMemberUnlinkFail, "GalnofenCallbacks.nativeOnMemberUnlinkFail")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnProductPackagesQueryComplete, "GalnofenCallbacks.nativeOnProductPackagesQueryComplete")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnProductPackagesQueryFail, "GalnofenCallbacks.nativeOnProductPackagesQueryFail")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnProductPurchaseCancel, "GalnofenCallbacks.nativeOnProductPurchaseCancel")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnProductPurchaseComplete, "GalnofenCallbacks.nativeOnProductPurchaseComplete")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnProductPurchaseFail, "GalnofenCallbacks.nativeOnProductPurchaseFail")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnProductRestoreComplete, "GalnofenCallbacks.nativeOnProductRestoreComplete")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnProductRestoreFail, "GalnofenCallbacks.nativeOnProductRestoreFail")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnProductsQueryComplete, "GalnofenCallbacks.nativeOnProductsQueryComplete")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnProductsQueryFail, "GalnofenCallbacks.nativeOnProductsQueryFail")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnSubscriptionCheckComplete, "GalnofenCallbacks.nativeOnSubscriptionCheckComplete")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnSubscriptionCheckFail, "GalnofenCallbacks.nativeOnSubscriptionCheckFail")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnTakeoverDismiss, "GalnofenCallbacks.nativeOnTakeoverDismiss")
V_SS(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnTakeoverFail, "GalnofenCallbacks.nativeOnTakeoverFail")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnTakeoverRequestEnd, "GalnofenCallbacks.nativeOnTakeoverRequestEnd")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnTakeoverRequestStart, "GalnofenCallbacks.nativeOnTakeoverRequestStart")
V_(galnofen_android_cppwrapper_GalnofenCallbacks_nativeOnUnauthorizedAccessDeny, "GalnofenCallbacks.nativeOnUnauthorizedAccessDeny")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeProductMessageEnd, "GalnofenCallbacks.nativeProductMessageEnd")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeProductMessageReceived, "GalnofenCallbacks.nativeProductMessageReceived")
V_S(galnofen_android_cppwrapper_GalnofenCallbacks_nativeTextMessageReceived, "GalnofenCallbacks.nativeTextMessageReceived")
