// Stand-in for React Native's bridge (com.facebook.react:react-native, not rebuilt here): a map of values
// sent to JavaScript.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableMap {
    private final HashMap<String, Object> values = new HashMap<>();

    WritableMap() {
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
