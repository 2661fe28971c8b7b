/*
 * Stand-in for BSAudioEngine's native audio engine (recording and playing through the audio device,
 * effects, compression, mixdown), which is not rebuilt here. It implements each native method of
 * com.bririnia.BSAudioEngineModule, works synchronously on the calling thread, and answers the
 * module's callbacks and events from what the calls gave it.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define JNI(name) Java_com_bririnia_BSAudioEngineModule_##name
#define MAX_TRACKS 64
#define MAX_TAKES 256
#define SAMPLE_RATE 44100
#define DEVICE_NAME "BS stand-in audio device"

static jboolean initialised;
static int numTracks;
static float trackGains[MAX_TRACKS] = {[0 ... MAX_TRACKS - 1] = 1.0f};
static jboolean loopModes[MAX_TRACKS];
static float mainGain = 1.0f, inputGain = 1.0f;
static jboolean metronomeOn, inputLevelDataOn;
static int countInBars, maxFileLength;
static int takeCounts[MAX_TRACKS];
static int recordingTrack = -1;
static char takes[MAX_TAKES][64];
static int numTakes;

static int validTrack(int track) { return track >= 0 && track < MAX_TRACKS; }

/* Calls a void method of the module, whatever its access. */
static void callModule(JNIEnv *env, jobject module, const char *name, const char *signature, ...) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, module), name, signature);
    va_list args;
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, module, method, args);
    va_end(args);
}

static jfloatArray floats(JNIEnv *env, const float *values, int count) {
    jfloatArray array = (*env)->NewFloatArray(env, count);
    (*env)->SetFloatArrayRegion(env, array, 0, count, values);
    return array;
}

JNIEXPORT void JNICALL JNI(TestFunction)(JNIEnv *env, jobject thiz) {}

JNIEXPORT jboolean JNICALL JNI(BSInitialiseEngine)(JNIEnv *env, jobject thiz, jboolean monitoring) {
    initialised = JNI_TRUE;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(BSResumeEngine)(JNIEnv *env, jobject thiz, jboolean monitoring) { return initialised; }

JNIEXPORT jboolean JNICALL JNI(BSPauseEngine)(JNIEnv *env, jobject thiz) { return initialised; }

JNIEXPORT jboolean JNICALL JNI(BSShutdownEngine)(JNIEnv *env, jobject thiz) {
    initialised = JNI_FALSE;
    return JNI_TRUE;
}

/* No Bluetooth device is here: the route is reported once, as not Bluetooth. */
JNIEXPORT void JNICALL JNI(BSListener)(JNIEnv *env, jobject thiz, jboolean on) {
    if (on) callModule(env, thiz, "sendBluetoothConnected", "(Z)V", JNI_FALSE);
}

JNIEXPORT void JNICALL JNI(BSPlay)(JNIEnv *env, jobject thiz, jint position) {
    int count = numTracks < MAX_TRACKS ? numTracks : MAX_TRACKS;
    callModule(env, thiz, "sendPlaybackProgress", "(I)V", position);
    callModule(env, thiz, "sendMainOutputLevel", "(F)V", (double) mainGain);
    callModule(env, thiz, "sendTrackOutputLevels", "([F)V", floats(env, trackGains, count));
    if (metronomeOn) callModule(env, thiz, "sendOnMetronomeBeat", "()V");
    if (inputLevelDataOn) callModule(env, thiz, "sendInputLevel", "(F)V", (double) inputGain);
    callModule(env, thiz, "multitrackPlayFinishedCallback", "()V");
}

JNIEXPORT void JNICALL JNI(BSRecord)(JNIEnv *env, jobject thiz, jint track, jint mode) {
    if (!validTrack(track)) return;
    if (countInBars > 0) callModule(env, thiz, "countInFinished", "()V");
    takeCounts[track]++;
    recordingTrack = track;
}

JNIEXPORT void JNICALL JNI(BSStop)(JNIEnv *env, jobject thiz) {
    if (recordingTrack < 0) return;
    char path[64];
    snprintf(path, sizeof path, "track%d_take%d.wav", recordingTrack, takeCounts[recordingTrack]);
    recordingTrack = -1;
    if (numTakes < MAX_TAKES) strcpy(takes[numTakes++], path);
    callModule(env, thiz, "recordingStoppedCallback", "(JILjava/lang/String;[F)V",
               (jlong) maxFileLength * SAMPLE_RATE, 0, (*env)->NewStringUTF(env, path), floats(env, NULL, 0));
}

JNIEXPORT void JNICALL JNI(BSSetTrackGain)(JNIEnv *env, jobject thiz, jint track, jfloat gain) {
    if (!validTrack(track)) return;
    trackGains[track] = gain;
}

JNIEXPORT void JNICALL JNI(BSSetTrackPan)(JNIEnv *env, jobject thiz, jint track, jfloat pan) {}

JNIEXPORT void JNICALL JNI(BSSetTrackTake)(JNIEnv *env, jobject thiz, jint track, jint take) {}

JNIEXPORT void JNICALL JNI(BSCutTrack)(JNIEnv *env, jobject thiz, jint track, jfloat start, jfloat end) {
    char path[64];
    snprintf(path, sizeof path, "track%d_cut.wav", track);
    callModule(env, thiz, "cutTrackCallback", "(JILjava/lang/String;)V",
               (jlong) ((end - start) * SAMPLE_RATE), 0, (*env)->NewStringUTF(env, path));
}

JNIEXPORT void JNICALL JNI(BSSetLoopMode)(JNIEnv *env, jobject thiz, jint track, jboolean enable) {
    if (validTrack(track)) loopModes[track] = enable;
}

JNIEXPORT jboolean JNICALL JNI(BSGetLoopMode)(JNIEnv *env, jobject thiz, jint track) {
    return validTrack(track) && loopModes[track];
}

JNIEXPORT void JNICALL JNI(BSClearAllUnusedTrackTakes)(JNIEnv *env, jobject thiz) {}

JNIEXPORT void JNICALL JNI(BSSetMaxFileLength)(JNIEnv *env, jobject thiz, jint seconds) { maxFileLength = seconds; }

JNIEXPORT void JNICALL JNI(BSClearAllTrackTakes)(JNIEnv *env, jobject thiz) { numTakes = 0; }

JNIEXPORT void JNICALL JNI(BSClearTrackTakes)(JNIEnv *env, jobject thiz, jint track) {}

JNIEXPORT void JNICALL JNI(BSDeleteTake)(JNIEnv *env, jobject thiz, jint track, jint take) {}

JNIEXPORT void JNICALL JNI(BSSetNumTracks)(JNIEnv *env, jobject thiz, jint count) { numTracks = count; }

JNIEXPORT void JNICALL JNI(BSAddTrack)(JNIEnv *env, jobject thiz) { numTracks++; }

JNIEXPORT void JNICALL JNI(BSRemoveTrack)(JNIEnv *env, jobject thiz, jint track) { if (numTracks > 0) numTracks--; }

JNIEXPORT void JNICALL JNI(BSDeleteTrack)(JNIEnv *env, jobject thiz, jint track) { if (numTracks > 0) numTracks--; }

JNIEXPORT void JNICALL JNI(BSSetMainGain)(JNIEnv *env, jobject thiz, jfloat gain) { mainGain = gain; }

JNIEXPORT void JNICALL JNI(BSSetMainPan)(JNIEnv *env, jobject thiz, jfloat pan) {}

JNIEXPORT void JNICALL JNI(BSSetBPM)(JNIEnv *env, jobject thiz, jint bpm) {}

JNIEXPORT void JNICALL JNI(BSSetMonitoring)(JNIEnv *env, jobject thiz, jboolean on) {}

JNIEXPORT void JNICALL JNI(BSSendInputLevelData)(JNIEnv *env, jobject thiz, jboolean enable) { inputLevelDataOn = enable; }

JNIEXPORT void JNICALL JNI(BSSetInputMonitoringGain)(JNIEnv *env, jobject thiz, jfloat gain) {}

JNIEXPORT void JNICALL JNI(BSSetInputGain)(JNIEnv *env, jobject thiz, jfloat gain) { inputGain = gain; }

JNIEXPORT void JNICALL JNI(BSSetCompressionValues)(JNIEnv *env, jobject thiz, jint threshold, jint ratio, jint limiter) {}

JNIEXPORT void JNICALL JNI(BSCompressSelectedTakes)(JNIEnv *env, jobject thiz) {
    jobjectArray paths = (*env)->NewObjectArray(env, numTakes, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < numTakes; i++) (*env)->SetObjectArrayElement(env, paths, i, (*env)->NewStringUTF(env, takes[i]));
    callModule(env, thiz, "compressFilesCallback", "([Ljava/lang/String;)V", paths);
}

/* Answers with "_compressed" put before the path's extension. */
JNIEXPORT void JNICALL JNI(BSCompressFile)(JNIEnv *env, jobject thiz, jstring sourcePath, jint key) {
    const char *source = (*env)->GetStringUTFChars(env, sourcePath, NULL);
    size_t length = strlen(source);
    const char *dot = strrchr(source, '.');
    const char *slash = strrchr(source, '/');
    size_t stem = dot && (!slash || dot > slash) ? (size_t) (dot - source) : length;
    char compressed[length + sizeof "_compressed"];
    snprintf(compressed, sizeof compressed, "%.*s_compressed%s", (int) stem, source, source + stem);
    (*env)->ReleaseStringUTFChars(env, sourcePath, source);
    callModule(env, thiz, "compressFileCallback", "(Ljava/lang/String;I)V", (*env)->NewStringUTF(env, compressed), key);
}

JNIEXPORT void JNICALL JNI(BSSetManualLatencyOverride)(JNIEnv *env, jobject thiz, jboolean manual) {}

JNIEXPORT void JNICALL JNI(BSSetManualLatency)(JNIEnv *env, jobject thiz, jint latency) {}

JNIEXPORT void JNICALL JNI(BSSetMetronomeStatus)(JNIEnv *env, jobject thiz, jboolean on) { metronomeOn = on; }

JNIEXPORT void JNICALL JNI(BSSetTimeSignature)(JNIEnv *env, jobject thiz, jint beatsPerBar, jint beatValue) {}

JNIEXPORT void JNICALL JNI(BSSetMetronomeSound)(JNIEnv *env, jobject thiz, jstring high, jstring low) {}

JNIEXPORT void JNICALL JNI(BSSetMetronomeLevel)(JNIEnv *env, jobject thiz, jfloat level) {}

JNIEXPORT void JNICALL JNI(BSSetCountInBars)(JNIEnv *env, jobject thiz, jint bars) { countInBars = bars; }

JNIEXPORT void JNICALL JNI(BSMixdown)(JNIEnv *env, jobject thiz) {
    callModule(env, thiz, "writeMixdownCallback", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, "mixdown.wav"));
}

JNIEXPORT void JNICALL JNI(BSReadFile)(JNIEnv *env, jobject thiz, jstring path, jint start, jint size, jboolean forVocalRemover) {
    callModule(env, thiz, "readFileCallback", "(JILjava/lang/String;[F)V", (jlong) size, 0, path, floats(env, NULL, 0));
}

JNIEXPORT void JNICALL JNI(BSAddTrackEffect)(JNIEnv *env, jobject thiz, jint track, jstring effect) {}

JNIEXPORT void JNICALL JNI(BSRemoveTrackEffects)(JNIEnv *env, jobject thiz, jint track) {}

JNIEXPORT void JNICALL JNI(BSSetEffectMixValue)(JNIEnv *env, jobject thiz, jint slot, jfloat value) {}

JNIEXPORT void JNICALL JNI(BSAddMainBusEffect)(JNIEnv *env, jobject thiz, jstring effect) {}

JNIEXPORT void JNICALL JNI(BSSetMainBusMixValue)(JNIEnv *env, jobject thiz, jfloat value) {}

JNIEXPORT void JNICALL JNI(BSResetMainBusEffect)(JNIEnv *env, jobject thiz) {}

JNIEXPORT void JNICALL JNI(BSClearEngine)(JNIEnv *env, jobject thiz) {}

JNIEXPORT void JNICALL JNI(BSSetCurrentPreview)(JNIEnv *env, jobject thiz, jstring path, jboolean monitoring) {}

JNIEXPORT void JNICALL JNI(BSPreviewPauseToggle)(JNIEnv *env, jobject thiz, jboolean pause) {}

JNIEXPORT void JNICALL JNI(BSPreviewMetronomeToggle)(JNIEnv *env, jobject thiz, jboolean enable) {}

JNIEXPORT void JNICALL JNI(BSGetDeviceName)(JNIEnv *env, jobject thiz) {
    jstring name = (*env)->NewStringUTF(env, DEVICE_NAME);
    callModule(env, thiz, "deviceNameCallback", "(Ljava/lang/String;)V", name);
    callModule(env, thiz, "sendDeviceName", "(Ljava/lang/String;)V", name);
}
