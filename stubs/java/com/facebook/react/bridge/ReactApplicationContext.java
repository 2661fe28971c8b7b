// Stand-in for React Native's bridge (com.facebook.react:react-android), which does not run on a desktop JVM:
// only the members that this project calls.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

/** Wraps the application's context; the host hands in the JS side that receives the events. */
public class ReactApplicationContext extends ContextWrapper {

    private final DeviceEventManagerModule.RCTDeviceEventEmitter jsEventEmitter;

    public ReactApplicationContext(Context context, DeviceEventManagerModule.RCTDeviceEventEmitter jsEventEmitter) {
        super(context);
        this.jsEventEmitter = jsEventEmitter;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(jsEventEmitter);
    }
}
