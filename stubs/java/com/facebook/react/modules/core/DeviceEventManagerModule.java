// Stand-in for React Native's bridge (com.facebook.react:react-android), which does not run on a desktop JVM:
// only the members that this project calls.
package com.facebook.react.modules.core;

import javax.annotation.Nullable;

public class DeviceEventManagerModule {

    /** The JS side's event emitter: each event reaches the listeners of its name. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, @Nullable Object data);
    }
}
