/*
 * Stand-in for libbudo, the app's native engine and renderer, which is not rebuilt here.
 * It holds the JNI function of every native method that BudoActivity, BudoView and MidiHelper
 * declare, and each one only logs what it received through android.util.Log, tag "budo".
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *format, ...) {
    char line[512];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "budo");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

#define ACTIVITY(name) Java_com_pridadex_midi_1preset_1saver_BudoActivity_##name
#define VIEW(name) Java_com_pridadex_midi_1preset_1saver_BudoView_##name
#define MIDI(name) Java_com_pridadex_midi_1preset_1saver_MidiHelper_##name

JNIEXPORT void JNICALL ACTIVITY(nativeInit)(JNIEnv *env, jobject self, jobject assets, jstring filesDir) {
    const char *dir = (*env)->GetStringUTFChars(env, filesDir, NULL);
    say(env, "init %s", dir);
    (*env)->ReleaseStringUTFChars(env, filesDir, dir);
}

JNIEXPORT void JNICALL ACTIVITY(nativeOnFilePermissionResult)(JNIEnv *env, jobject self, jboolean granted) {
    say(env, "file permission %s", granted ? "granted" : "denied");
}

JNIEXPORT void JNICALL ACTIVITY(nativeResume)(JNIEnv *env, jobject self) {
    say(env, "resume");
}

JNIEXPORT void JNICALL ACTIVITY(nativePause)(JNIEnv *env, jobject self) {
    say(env, "pause");
}

JNIEXPORT void JNICALL ACTIVITY(nativeDestroy)(JNIEnv *env, jobject self) {
    say(env, "destroy");
}

JNIEXPORT void JNICALL VIEW(nativeSetDisplayDensity)(JNIEnv *env, jclass type, jfloat density) {
    say(env, "density %.1f", density);
}

JNIEXPORT void JNICALL VIEW(nativeSurfaceCreated)(JNIEnv *env, jclass type) {
    say(env, "surface created");
}

JNIEXPORT void JNICALL VIEW(nativeSurfaceChanged)(JNIEnv *env, jclass type, jint width, jint height) {
    say(env, "surface %dx%d", width, height);
}

JNIEXPORT void JNICALL VIEW(nativeDrawFrame)(JNIEnv *env, jclass type) {
    say(env, "frame");
}

JNIEXPORT void JNICALL VIEW(nativeTouchDown)(JNIEnv *env, jclass type, jint id, jfloat x, jfloat y) {
    say(env, "touch down %d %.1f %.1f", id, x, y);
}

JNIEXPORT void JNICALL VIEW(nativeTouchUp)(JNIEnv *env, jclass type, jint id, jfloat x, jfloat y) {
    say(env, "touch up %d %.1f %.1f", id, x, y);
}

JNIEXPORT void JNICALL VIEW(nativeTouchMove)(JNIEnv *env, jclass type, jint id, jfloat x, jfloat y) {
    say(env, "touch move %d %.1f %.1f", id, x, y);
}

JNIEXPORT void JNICALL VIEW(nativeTouchCancel)(JNIEnv *env, jclass type) {
    say(env, "touch cancel");
}

JNIEXPORT void JNICALL MIDI(nativeOnMidiMessage)(JNIEnv *env, jclass type, jint handle, jint status,
                                                 jint data1, jint data2, jlong timestampUs) {
    say(env, "midi %d %02X %d %d", handle, status, data1, data2);
}

JNIEXPORT void JNICALL MIDI(nativeOnMidiSysEx)(JNIEnv *env, jclass type, jint handle, jbyteArray data) {
    say(env, "sysex %d %d bytes", handle, (*env)->GetArrayLength(env, data));
}
