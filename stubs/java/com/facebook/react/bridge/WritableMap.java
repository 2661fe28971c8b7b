// Stand-in for React Native's bridge (com.facebook.react:react-android), which does not run on a desktop JVM:
// only the members that this project calls.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

import javax.annotation.Nullable;

/** The map's entries in the order they were put. */
public class WritableMap extends LinkedHashMap<String, Object> {

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putDouble(String key, double value) {
        put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public void putString(String key, @Nullable String value) {
        put(key, value);
    }

    public void putArray(String key, @Nullable WritableArray value) {
        put(key, value);
    }
}
