// Stand-in for React Native's DeviceEventManagerModule (com.facebook.react:react-native, whose JavaScript
// side is not rebuilt here): events emitted to JavaScript are logged (tag "RCTDeviceEventEmitter") and kept
// in order, readable with getEmittedEvents().
package com.facebook.react.modules.core;

import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    public static class RCTDeviceEventEmitter {
        private final List<Map.Entry<String, Object>> events = new ArrayList<>();

        public synchronized void emit(String eventName, Object data) {
            Log.i("RCTDeviceEventEmitter", eventName + " " + data);
            events.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
        }

        public synchronized List<Map.Entry<String, Object>> getEmittedEvents() {
            return new ArrayList<>(events);
        }
    }
}
