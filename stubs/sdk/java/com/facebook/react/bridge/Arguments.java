// Stand-in for React Native's bridge (com.facebook.react:react-native, not rebuilt here): creates the maps
// sent to JavaScript.
package com.facebook.react.bridge;

public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new WritableMap();
    }
}
