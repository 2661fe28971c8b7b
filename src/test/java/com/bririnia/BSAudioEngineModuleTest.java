/*
 * Drives BSAudioEngine through its React methods and checks, in one ordered log, everything that
 * reached the JS side. The context's emitter appends events, and the callback and promise helpers
 * append their answers, so each test asserts both what was sent and in what order. JUnit builds a
 * new instance per test method, so each test gets a fresh engine and an empty log.
 */
package com.bririnia;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BSAudioEngineModuleTest {

    /** What reached the JS side, in order: events as "name data", callbacks as "name [args]". */
    private final List<String> received = new ArrayList<>();

    /**
     * Field initialisers run top to bottom, so received exists before the engine is built and can
     * receive its events.
     */
    private final BSAudioEngineModule engine = (BSAudioEngineModule) new BririniaPackage().createNativeModules(
            new ReactApplicationContext(RuntimeEnvironment.getApplication(), (name, data) -> received.add(name + " " + data)))
            .get(1);

    private Callback callback(String name) {
        // Arrays.toString shows a call with no arguments as [], as in "finished []".
        return args -> received.add(name + " " + Arrays.toString(args));
    }

    private Promise promise(String name) {
        // String concatenation logs the resolved value, for example "resumed true".
        return value -> received.add(name + " " + value);
    }

    private void assertReceived(String... expected) {
        // The whole log is compared, so an extra entry, a missing entry or a different order
        // fails.
        assertEquals(Arrays.asList(expected), received);
    }

    @Test
    public void engineLifecycle() {
        engine.reactInitialiseEngine(true, promise("initialised"));
        engine.reactResumeEngine(true, promise("resumed"));
        engine.reactPauseEngine(promise("paused"));
        engine.reactShutdownEngine(promise("shut down"));
        // Initialisation is expected to emit BluetoothConnected with false before its promise
        // resolves.
        assertReceived("BluetoothConnected {bluetoothConnected=false}", "initialised true",
                "resumed true", "paused true", "shut down true");
    }

    @Test
    public void loopModeIsKeptPerTrack() {
        engine.reactSetLoopMode(1, true);
        engine.reactGetLoopMode(1, promise("track 1"));
        // Track 0 was never set and reads false, so loop mode starts off and is kept per track
        // index.
        engine.reactGetLoopMode(0, promise("track 0"));
        engine.reactSetLoopMode(1, false);
        engine.reactGetLoopMode(1, promise("track 1"));
        assertReceived("track 1 true", "track 0 false", "track 1 false");
    }

    @Test
    public void playSendsProgressLevelsAndBeatThenFinishes() {
        engine.reactSetNumTracks(2);
        engine.reactSetTrackGain(0, 0.5f);
        engine.reactSetTrackGain(1, 0.25f);
        engine.reactSetMainGain(0.75f);
        engine.reactSetInputGain(0.125f);
        engine.reactSendInputLevelData(true);
        engine.reactSetMetronomeStatus(true);
        // These gains are exact binary fractions, so widening float to double prints them as 0.75
        // or 0.125 without extra digits. One play is expected to send progress at the given 1000,
        // the main gain as main level, the two track gains in order, a beat and the input gain as
        // input level, then "finished" with no arguments.
        engine.reactPlay(1000, callback("finished"));
        assertReceived("PlaybackProgress {position=1000}", "MainOutputLevel {mainOutputLevel=0.75}",
                "TrackOutputLevels {trackOutputLevels=[0.5, 0.25]}", "onMetronomeBeat {}",
                "InputLevel {inputLevel=0.125}", "finished []");
    }

    @Test
    public void countInRecordAndStop() {
        engine.reactSetMaxFileLength(2);
        engine.reactSetCountInBars(1, callback("count-in finished"));
        engine.reactRecord(3, 0, callback("recording stopped"));
        engine.reactStop();
        // The count-in callback must come before the stop callback. 88200 is 2 × 44100 and follows
        // the max file length of 2; the file name carries track 3 and take 1.
        assertReceived("count-in finished []", "recording stopped [88200, 0, track3_take1.wav]");
    }

    @Test
    public void cutTrack() {
        engine.reactCutTrack(2, 1.0f, 1.5f, callback("cut"));
        // 22050 is (1.5 − 1.0) × 44100, so the expected length follows the span between the two
        // cut points.
        assertReceived("cut [22050, 0, track2_cut.wav]");
    }

    @Test
    public void compressSelectedTakesAnswersTheRecordedPathsAsJson() {
        // A count-in of 0 with a null callback, plus cleared takes, leaves the two recordings as
        // the only takes in the JSON list.
        engine.reactSetCountInBars(0, null);
        engine.reactClearAllTrackTakes();
        engine.reactRecord(0, 0, callback("stopped"));
        engine.reactStop();
        engine.reactRecord(1, 0, callback("stopped"));
        engine.reactStop();
        // Clearing the log drops the stop callbacks, so only the compress answer is compared.
        received.clear();
        engine.reactCompressSelectedTakes(callback("compressed"));
        assertReceived("compressed [[\"track0_take1.wav\",\"track1_take1.wav\"]]");
    }

    @Test
    public void eachCompressFileCallAnswersThroughItsOwnCallback() {
        engine.reactCompressFile("/takes/a.wav", callback("first"));
        engine.reactCompressFile("/takes/b.wav", callback("second"));
        // Each answer goes to its own callback in call order, with _compressed added before the
        // extension.
        assertReceived("first [/takes/a_compressed.wav]", "second [/takes/b_compressed.wav]");
    }

    @Test
    public void mixdown() {
        engine.reactMixdown(callback("mixdown"));
        assertReceived("mixdown [mixdown.wav]");
    }

    @Test
    public void readFile() {
        engine.reactReadFile("/takes/song.wav", 0, 4096, false, callback("read"));
        // The expected answer repeats the numbers passed in, 4096 and 0, followed by the path.
        assertReceived("read [4096, 0, /takes/song.wav]");
    }

    @Test
    public void deviceNameReachesCallbackAndEvent() {
        engine.reactGetDeviceName(callback("device"));
        // The name is expected twice, first through the callback, then as a DeviceName event.
        assertReceived("device [BS stand-in audio device]", "DeviceName {deviceName=BS stand-in audio device}");
    }
}
