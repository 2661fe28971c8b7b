/*
 * Bridges a native audio engine, loaded from the BSAudioEngine library, to React Native. Each
 * react-prefixed method forwards its arguments to the matching native function. Methods that take
 * a Callback first store it in a field, and the package-private method of the same name later
 * invokes the stored callback with the engine's results. Engine state calls resolve a Promise with
 * the native boolean. Streaming data such as playback position and meter levels goes out as device
 * events instead. Because each result callback lives in a single field, a second request of the
 * same kind replaces the first caller's callback.
 */
package com.bririnia;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;

import java.util.HashMap;

public class BSAudioEngineModule extends ReactContextBaseJavaModule {

    static {
        // Runs when the class is first initialised, so every native method below is bound before
        // any bridge call reaches it; if the library cannot be found, class loading fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("BSAudioEngine");
    }

    BSAudioEngineModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "BSAudioEngine";
    }

    public native void TestFunction();

    public native boolean BSInitialiseEngine(boolean monitoring);

    public native boolean BSResumeEngine(boolean monitoring);

    public native boolean BSPauseEngine();

    public native boolean BSShutdownEngine();

    public native void BSListener(boolean enable);

    public native void BSPlay(int playheadPosition);

    public native void BSRecord(int trackIndex, int recordMode);

    public native void BSStop();

    public native void BSSetTrackGain(int trackIndex, float gain);

    public native void BSSetTrackPan(int trackIndex, float pan);

    public native void BSSetTrackTake(int trackIndex, int take);

    public native void BSCutTrack(int trackIndex, float start, float end);

    public native void BSSetLoopMode(int trackIndex, boolean enable);

    public native boolean BSGetLoopMode(int trackIndex);

    public native void BSClearAllUnusedTrackTakes();

    public native void BSSetMaxFileLength(int seconds);

    public native void BSClearAllTrackTakes();

    public native void BSClearTrackTakes(int trackIndex);

    public native void BSDeleteTake(int trackIndex, int take);

    public native void BSSetNumTracks(int numTracks);

    public native void BSAddTrack();

    public native void BSRemoveTrack(int trackIndex);

    public native void BSDeleteTrack(int trackIndex);

    public native void BSSetMainGain(float gain);

    public native void BSSetMainPan(float pan);

    public native void BSSetBPM(int bpm);

    public native void BSSetMonitoring(boolean on);

    public native void BSSendInputLevelData(boolean enable);

    public native void BSSetInputMonitoringGain(float gain);

    public native void BSSetInputGain(float gain);

    public native void BSSetCompressionValues(int threshold, int ratio, int limiter);

    public native void BSCompressSelectedTakes();

    /**
     * The int carries the key under which reactCompressFile stored the caller's callback;
     * compressFileCallback receives it back alongside the result path.
     */
    public native void BSCompressFile(String sourcePath, int callback);

    public native void BSSetManualLatencyOverride(boolean manual);

    public native void BSSetManualLatency(int latency);

    public native void BSSetMetronomeStatus(boolean mStatus);

    public native void BSSetTimeSignature(int beatsPerBar, int beatVal);

    public native void BSSetMetronomeSound(String high, String low);

    public native void BSSetMetronomeLevel(float level);

    public native void BSSetCountInBars(int bars);

    public native void BSMixdown();

    public native void BSReadFile(String path, int start, int size, boolean forVocalRemover);

    public native void BSAddTrackEffect(int track, String effect);

    public native void BSRemoveTrackEffects(int track);

    public native void BSSetEffectMixValue(int slot, float value);

    public native void BSAddMainBusEffect(String effect);


    public native void BSSetMainBusMixValue(float value);

    public native void BSResetMainBusEffect();

    public native void BSClearEngine();

    public native void BSSetCurrentPreview(String path, boolean mMonitoring);

    public native void BSPreviewPauseToggle(boolean pause);

    public native void BSPreviewMetronomeToggle(boolean enable);

    public native void BSGetDeviceName();


    /**
     * Set by reactRecord; it stays null until then, so recordingStoppedCallback throws
     * NullPointerException if reached first.
     */
    Callback recordingStoppedCallback;

    void recordingStoppedCallback(long totalSamplesWritten, int resultCode, String realPathToSound, float[] values) {
        // The sample count is sent as a decimal string because the React Native bridge has no
        // 64-bit integer type; the values array is not forwarded.
        recordingStoppedCallback.invoke(Long.toString(totalSamplesWritten), resultCode, realPathToSound.toString());
    }

    /**
     * Set by reactCutTrack.
     */
    Callback cutTrackCallback;

    void cutTrackCallback(long totalSamplesWritten, int resultCode, String realPathToSound) {
        cutTrackCallback.invoke(Long.toString(totalSamplesWritten), resultCode, realPathToSound.toString());
    }

    Callback compressFilesCallback;

    void compressFilesCallback(String[] paths) {
        // Gson serialises the whole path array into one JSON string, e.g. ["a.wav","b.wav"], so
        // JavaScript receives text and must parse it.
        compressFilesCallback.invoke(new Gson().toJson(paths));
    }


    /**
     * Set by reactMixdown.
     */
    Callback writeMixdownCallback;

    void writeMixdownCallback(String realPathToSound) {
        writeMixdownCallback.invoke(realPathToSound.toString());
    }

    /**
     * Pending single-file compressions, keyed by the hash code of each caller's Callback;
     * reactCompressFile adds entries and compressFileCallback takes them out.
     */
    HashMap<Integer, Callback> compressCallbacksMap = new HashMap<>();

    void compressFileCallback(String realPathToSound, int hashCode) {
        Log.d("COMPRESS_FIX", hashCode + " " + realPathToSound.toString());
        // The int passed back with the path selects which pending caller's callback runs; the
        // entry is removed, as each callback answers once.
        Callback callback = compressCallbacksMap.remove(hashCode);
        // If no entry matches the returned int, remove yields null and this call throws
        // NullPointerException.
        callback.invoke(realPathToSound.toString());

    }

    /**
     * Set by reactReadFile.
     */
    Callback readFileCallback;

    void readFileCallback(long totalSamplesWritten, int resultCode, String realPathToSound, float[] values) {

        // Same shape as the recording result: sample count as a string, result code, then path;
        // values is not forwarded.
        readFileCallback.invoke(Long.toString(totalSamplesWritten), resultCode, realPathToSound.toString());

    }

    Callback playTrackFinishedCallback;

    void playTrackFinishedCallback() {
        playTrackFinishedCallback.invoke();
    }

    /**
     * Set by reactPlay; invoked with no arguments.
     */
    Callback multitrackPlayFinishedCallback;

    void multitrackPlayFinishedCallback() {
        multitrackPlayFinishedCallback.invoke();
    }

    /**
     * Set by reactSetCountInBars.
     */
    Callback countInFinished;

    void countInFinished() {
        countInFinished.invoke();
    }

    /**
     * Set by reactGetDeviceName.
     */
    Callback deviceNameCallback;

    void deviceNameCallback(String deviceName) {
        deviceNameCallback.invoke(deviceName.toString());
    }

    private void sendEvent(String eventName, WritableMap params) {
        // Emits through RCTDeviceEventEmitter, so JavaScript receives these by subscribing to the
        // event name. Unlike the stored Callbacks, an event can fire any number of times.
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    void sendPlaybackProgress(int position) {
        WritableMap map = Arguments.createMap();
        // Payload is {position: n}, with the int passed through unchanged.
        map.putInt("position", position);
        sendEvent("PlaybackProgress", map);
    }

    void sendInputLevel(float inputLevel) {
        WritableMap map = Arguments.createMap();
        // WritableMap has no float setter, so the level is widened to double; for example 0.5f
        // arrives as 0.5.
        map.putDouble("inputLevel", inputLevel);
        sendEvent("InputLevel", map);
    }

    void sendMainOutputLevel(float val) {
        WritableMap map = Arguments.createMap();
        map.putDouble("mainOutputLevel", val);
        sendEvent("MainOutputLevel", map);
    }

    void sendTrackOutputLevels(float[] trackOutputs) {
        WritableMap map = Arguments.createMap();
        // Converts the float array into a bridge array, one entry per element in the order the
        // engine supplied.
        WritableArray outputLevels = Arguments.fromArray(trackOutputs);
        map.putArray("trackOutputLevels", outputLevels);
        sendEvent("TrackOutputLevels", map);
    }

    void sendOnMetronomeBeat() {
        // The map is empty: the event itself marks the beat.
        WritableMap map = Arguments.createMap();
        sendEvent("onMetronomeBeat", map);
    }

    void sendBluetoothConnected(boolean val) {
        WritableMap map = Arguments.createMap();
        // Payload is {bluetoothConnected: true|false}.
        map.putBoolean("bluetoothConnected", val);
        sendEvent("BluetoothConnected", map);
    }

    void sendDeviceName(String name) {
        WritableMap map = Arguments.createMap();
        map.putString("deviceName", name);
        sendEvent("DeviceName", map);
    }

    // REACT METHODS

    @ReactMethod
    void reactTestFunction() {
        TestFunction();
    }

    @ReactMethod
    void reactInitialiseEngine(boolean monitoring, Promise promise) {
        // Starts the engine with the monitoring flag, then enables the listener whatever the
        // result. The promise resolves with the native boolean and is never rejected.
        boolean result = BSInitialiseEngine(monitoring);
        BSListener(true);
        promise.resolve(result);
    }

    @ReactMethod
    void reactResumeEngine(boolean monitoring, Promise promise) {
        // False is a resolved value here, not a rejection; the same holds for pause and shutdown
        // below.
        boolean result = BSResumeEngine(monitoring);
        promise.resolve(result);
    }

    @ReactMethod
    void reactPauseEngine(Promise promise) {
        boolean result = BSPauseEngine();
        promise.resolve(result);
    }

    @ReactMethod
    void reactShutdownEngine(Promise promise) {
        boolean result = BSShutdownEngine();
        promise.resolve(result);
    }

    @ReactMethod
    void reactPlay(int playheadPosition, Callback multitrackPlayFinishedCallback) {
        // The finish callback is stored before playback starts, so it is already in place when the
        // engine reports the end.
        this.multitrackPlayFinishedCallback = multitrackPlayFinishedCallback;
        BSPlay(playheadPosition);
    }

    @ReactMethod
    void reactRecord(int trackIndex, int take, Callback recordingStoppedCallback) {
        // The second argument goes to the native recordMode parameter.
        this.recordingStoppedCallback = recordingStoppedCallback;
        BSRecord(trackIndex, take);
    }

    @ReactMethod
    void reactStop() {
        BSStop();
    }

    @ReactMethod
    void reactSetTrackGain(int trackIndex, float gain) {
        BSSetTrackGain(trackIndex, gain);
    }

    @ReactMethod
    void reactSetTrackPan(int trackIndex, float pan) {
        BSSetTrackPan(trackIndex, pan);
    }

    @ReactMethod
    void reactSetTrackTake(int trackIndex, int take) {
        BSSetTrackTake(trackIndex, take);
    }

    @ReactMethod
    void reactCutTrack(int trackIndex, float start, float end, Callback cutTrackCallback) {
        // Stored before BSCutTrack runs, as the cut result comes back through cutTrackCallback.
        this.cutTrackCallback = cutTrackCallback;
        BSCutTrack(trackIndex, start, end);
    }

    @ReactMethod
    void reactSetLoopMode(int trackIndex, boolean isOn) {
        BSSetLoopMode(trackIndex, isOn);
    }

    @ReactMethod
    void reactGetLoopMode(int trackIndex, Promise promise) {
        boolean result = BSGetLoopMode(trackIndex);
        // Resolves with the native loop flag for that track.
        promise.resolve(result);
    }

    @ReactMethod
    void reactClearAllUnusedTrackTakes() {
        BSClearAllUnusedTrackTakes();
    }

    @ReactMethod
    void reactSetMaxFileLength(int seconds) {
        BSSetMaxFileLength(seconds);
    }

    @ReactMethod
    void reactClearAllTrackTakes() {
        BSClearAllTrackTakes();
    }

    @ReactMethod
    void reactClearTrackTakes(int trackIndex) {
        BSClearTrackTakes(trackIndex);
    }

    @ReactMethod
    void reactDeleteTake(int trackIndex, int takeIndex) {
        BSDeleteTake(trackIndex, takeIndex);
    }

    @ReactMethod
    void reactSetNumTracks(int numTracks) {
        BSSetNumTracks(numTracks);
    }

    @ReactMethod
    void reactAddTrack() {
        BSAddTrack();
    }

    @ReactMethod
    void reactRemoveTrack(int trackIndex) {
        BSRemoveTrack(trackIndex);
    }

    @ReactMethod
    void reactDeleteTrack(int trackIndex) {
        BSDeleteTrack(trackIndex);
    }

    @ReactMethod
    void reactSetMainGain(float gain) {
        BSSetMainGain(gain);
    }

    @ReactMethod
    void reactSetMainPan(float pan) {
        BSSetMainPan(pan);
    }

    @ReactMethod
    void reactSetBPM(int bpm) {
        BSSetBPM(bpm);
    }

    @ReactMethod
    void reactSetMonitoring(boolean enable) {
        BSSetMonitoring(enable);
    }

    @ReactMethod
    void reactSendInputLevelData(boolean enable) {
        BSSendInputLevelData(enable);
    }

    @ReactMethod
    void reactSetInputMonitoringGain(float gain) {
        BSSetInputMonitoringGain(gain);
    }

    @ReactMethod
    void reactSetInputGain(float gain) {
        BSSetInputGain(gain);
    }

    @ReactMethod
    void reactSetCompressionValues(int threshold, int ratio, int limiter) {
        BSSetCompressionValues(threshold, ratio, limiter);
    }

    @ReactMethod
    void reactCompressSelectedTakes(Callback compressFilesCallback) {
        // The batch result arrives as a single JSON string through compressFilesCallback.
        this.compressFilesCallback = compressFilesCallback;
        BSCompressSelectedTakes();
    }

    @ReactMethod
    void reactCompressFile(String sourcePath, Callback callback) {
        // The callback's hash code is the key both in the map and in the native call. Two pending
        // callbacks with equal hash codes share one key, and the later put replaces the earlier
        // entry.
        int hashCode = callback.hashCode();
        // Stored before the native call, so the entry exists by the time the result returns.
        compressCallbacksMap.put(hashCode, callback);
        BSCompressFile(sourcePath, hashCode);

    }

    @ReactMethod
    void reactSetManualLatencyOverride(boolean manual) {
        BSSetManualLatencyOverride(manual);
    }

    @ReactMethod
    void reactSetManualLatency(int latency) {
        BSSetManualLatency(latency);
    }

    @ReactMethod
    void reactSetMetronomeStatus(boolean metronomeStatus) {
        BSSetMetronomeStatus(metronomeStatus);
    }

    @ReactMethod
    void reactSetTimeSignature(int beatsPerBar, int beatVal) {
        BSSetTimeSignature(beatsPerBar, beatVal);
    }

    @ReactMethod
    void reactSetMetronomeSound(String pathToHigh, String pathToLow) {
        BSSetMetronomeSound(pathToHigh, pathToLow);
    }

    @ReactMethod
    void reactSetMetronomeLevel(float level) {
        BSSetMetronomeLevel(level);
    }

    @ReactMethod
    void reactSetCountInBars(int bars, Callback countInFinished) {
        // The count-in length and its finish callback are set together; the callback fires through
        // countInFinished.
        this.countInFinished = countInFinished;
        BSSetCountInBars(bars);
    }

    @ReactMethod
    void reactMixdown(Callback writeMixdownCallback) {
        // The mixdown path comes back as a string through writeMixdownCallback.
        this.writeMixdownCallback = writeMixdownCallback;
        BSMixdown();
    }

    @ReactMethod
    void reactReadFile(String pathToFile, int trackIndex, int take, boolean startRecording, Callback readFileCallback) {
        // Results come back through readFileCallback.
        this.readFileCallback = readFileCallback;
        BSReadFile(pathToFile, trackIndex, take, startRecording);
    }

    @ReactMethod
    void reactAddTrackEffect(int track, String effect) {
        BSAddTrackEffect(track, effect);
    }

    @ReactMethod
    void reactRemoveTrackEffects(int track) {
        BSRemoveTrackEffects(track);
    }

    @ReactMethod
    void reactSetEffectMixValue(int slot, float value) {
        BSSetEffectMixValue(slot, value);
    }

    @ReactMethod
    void reactAddMainBusEffect(String mainBusEffect) {
        BSAddMainBusEffect(mainBusEffect);
    }

    @ReactMethod
    void reactResetMainBusEffect() {
        BSResetMainBusEffect();
    }

    @ReactMethod
    void reactSetMainBusMixValue(float value) {
        BSSetMainBusMixValue(value);
    }

    @ReactMethod
    void reactClearEngine() {
        BSClearEngine();
    }

    @ReactMethod
    void reactSetCurrentPreview(String pathToLoop, boolean playLoop) {
        BSSetCurrentPreview(pathToLoop, playLoop);
    }

    @ReactMethod
    void reactPreviewPauseToggle(boolean start) {
        BSPreviewPauseToggle(start);
    }

    @ReactMethod
    void reactPreviewMetronomeToggle(boolean start) {
        BSPreviewMetronomeToggle(start);
    }

    @ReactMethod
    void reactGetDeviceName(Callback deviceNameCallback) {
        // The name comes back through deviceNameCallback as a string.
        this.deviceNameCallback = deviceNameCallback;
        BSGetDeviceName();
    }

}
