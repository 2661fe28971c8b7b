/*
 * Exposes one React Native method that turns a URI string into a filesystem path and returns it to
 * JavaScript through a callback. The bridge entry point queues the work on a background executor.
 * The worker then resolves the path and invokes the success callback once.
 */
package com.bririnia;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import javax.annotation.Nullable;

public class AudioReactModule extends ReactContextBaseJavaModule {

    AudioReactModule(ReactApplicationContext context) {
        super(context);
    }
    @Override
    public String getName() {
        return "MergeAudio";
    }

    @ReactMethod
    public void mergeAudio(@Nullable String inputAudioFilePath, String outputAudioFilePath, Callback onSuccess,Callback onError) {
        // Queues the body on AsyncTask's shared executor, so the path lookup runs off the bridge's
        // method thread and onSuccess fires from that worker thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                mergeAudio_(inputAudioFilePath, outputAudioFilePath, onSuccess, onError);
            }
        });
    }

    void mergeAudio_(@Nullable String inputAudioFilePath, String outputAudioFilePath, Callback onSuccess,Callback onError) {
        long startTime = System.currentTimeMillis();
        Log.d("AudioReactModule", "inputAudioFilePath " + inputAudioFilePath);
        if (inputAudioFilePath != null) {
            // If FileUtils.getPath yields null, the caller's original string is kept and returned
            // unchanged.
            String resolvedPath = FileUtils.getPath(getReactApplicationContext(),Uri.parse(inputAudioFilePath));
            Log.d("AudioReactModule", "getPath " + resolvedPath);
            if (resolvedPath != null) {
                inputAudioFilePath = resolvedPath;
            }
        } else {
            inputAudioFilePath = null;
        }
        Log.d("AudioReactModule", "getOutputPass "+ outputAudioFilePath);
        Log.i("AudioReactModule", "----start----");
        Log.d("AudioReactModule", "Success get audio path");
        // A null input reaches onSuccess as null; the output path is only logged.
        onSuccess.invoke(inputAudioFilePath);
        Log.i("AudioReactModule", "----finish---- " + (System.currentTimeMillis() - startTime));
    }
}
