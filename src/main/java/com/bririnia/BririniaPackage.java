/*
 * Registers two native modules with a React Native host. createNativeModules builds them on the
 * given context, and createViewManagers gives an empty list, so the package adds no views.
 */
package com.bririnia;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The package that an app lists in its getPackages(): it creates MergeAudio and BSAudioEngine. */
public class BririniaPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Callers take modules by index: 0 is AudioReactModule and 1 is BSAudioEngineModule.
        // Arrays.asList gives a fixed-size list.
        return Arrays.asList(new AudioReactModule(reactContext), new BSAudioEngineModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
