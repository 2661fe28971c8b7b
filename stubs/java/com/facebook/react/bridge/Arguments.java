// Stand-in for React Native's bridge (com.facebook.react:react-android), which does not run on a desktop JVM:
// only the members that this project calls.
package com.facebook.react.bridge;

public class Arguments {

    public static WritableMap createMap() {
        return new WritableMap();
    }

    /** A float[] becomes an array of those numbers, in order, as doubles. */
    public static WritableArray fromArray(Object array) {
        WritableArray result = new WritableArray();
        for (float value : (float[]) array) {
            result.add((double) value);
        }
        return result;
    }
}
