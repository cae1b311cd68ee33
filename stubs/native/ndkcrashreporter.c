/*
 * Stand-in for libndkcrashreporter.so, the crash reporter's native half (a breakpad
 * exception handler), which is device code not in this repository. Each JNI function
 * prints one line "native <Class>.<method>()" on stdout and returns.
 */
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>

static void say(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vprintf(fmt, ap);
    va_end(ap);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_dalmevia_ndkcrashreporter_NDKCrashReporter_enableBreakpadExceptionHandler(JNIEnv *env, jobject o) {
    say("native NDKCrashReporter.enableBreakpadExceptionHandler()\n");
}

JNIEXPORT void JNICALL Java_com_dalmevia_ndkcrashreporter_NDKCrashReporter_disableBreakpadExceptionHandler(JNIEnv *env, jobject o) {
    say("native NDKCrashReporter.disableBreakpadExceptionHandler()\n");
}
