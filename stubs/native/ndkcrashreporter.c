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

#define JNI(ret, sym) JNIEXPORT ret JNICALL Java_##sym

#define V_(sym, label) JNI(void, sym)(JNIEnv *env, jobject o) { say("native " label "()\n"); }

V_(com_dalmevia_ndkcrashreporter_NDKCrashReporter_disableBreakpadExceptionHandler, "NDKCrashReporter.disableBreakpadExceptionHandler")
V_(com_dalmevia_ndkcrashreporter_NDKCrashReporter_enableBreakpadExceptionHandler, "NDKCrashReporter.enableBreakpadExceptionHandler")
