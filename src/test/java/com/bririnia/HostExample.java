/*
 * Runs the library end to end as an app would, printing every callback, promise value and event
 * instead of asserting. It merges the input audio, drives the engine through initialise, record,
 * play, mixdown and device name, then converts the audio and video with CustomMuxer. Both the
 * audio and video system properties must be set, since new File throws NullPointerException on
 * null.
 */
package com.bririnia;

import android.net.Uri;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The React Native host's part, with Robolectric as the Android host: creates the context, takes the
 * modules from the package and calls them as a JS app would. Not part of the test run; started with
 * mvn -q test -Dtest=HostExample -Daudio=/path/in.wav -Dvideo=/path/in.mp4
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private static Callback print(String name) {
        return args -> System.out.println(name + " " + Arrays.toString(args));
    }

    @Test
    public void run() throws InterruptedException {
        // getAbsoluteFile ensures a parent directory even for a bare file name; the converted
        // files are written there.
        File audio = new File(System.getProperty("audio")).getAbsoluteFile();
        File video = new File(System.getProperty("video")).getAbsoluteFile();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication(),
                (name, data) -> System.out.println("event " + name + " " + data));
        List<NativeModule> modules = new BririniaPackage().createNativeModules(context);

        AudioReactModule mergeAudio = (AudioReactModule) modules.get(0);
        CountDownLatch merged = new CountDownLatch(1);
        // The audio goes in as a file Uri, the same form a JS app passes, with a null output.
        mergeAudio.mergeAudio(Uri.fromFile(audio).toString(), null, args -> {
            print("MergeAudio.mergeAudio onSuccess").invoke(args);
            merged.countDown();
        }, print("MergeAudio.mergeAudio onError"));
        // The await result is ignored, so the run goes on after 10 seconds even without a success
        // callback.
        merged.await(10, TimeUnit.SECONDS);

        BSAudioEngineModule engine = (BSAudioEngineModule) modules.get(1);
        engine.reactInitialiseEngine(true, value -> System.out.println("reactInitialiseEngine resolved " + value));
        engine.reactSetNumTracks(2);
        engine.reactSetCountInBars(1, print("countInFinished"));
        engine.reactRecord(0, 0, print("recordingStoppedCallback"));
        // Stopping before play means playback and mixdown come after a finished take.
        engine.reactStop();
        engine.reactPlay(0, print("multitrackPlayFinishedCallback"));
        engine.reactMixdown(print("writeMixdownCallback"));
        engine.reactGetDeviceName(print("deviceNameCallback"));

        File convertedAudio = new File(audio.getParentFile(), "converted_audio.m4a");
        File convertedVideo = new File(video.getParentFile(), "converted_video.mp4");
        // A single CustomMuxer does both conversions, each writing next to its input.
        CustomMuxer muxer = new CustomMuxer();
        muxer.convertAudio(audio.getPath(), convertedAudio.getPath());
        muxer.convertFFmpegVideo(video.getPath(), convertedVideo.getPath());
        // A file that was never written reports 0 bytes here.
        System.out.println("convertAudio: " + convertedAudio + ", " + convertedAudio.length() + " bytes");
        System.out.println("convertFFmpegVideo: " + convertedVideo + ", " + convertedVideo.length() + " bytes");
    }
}
