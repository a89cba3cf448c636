// Stand-in for React Native's bridge (com.facebook.react:react-native, not rebuilt here): base class of a
// native module that JavaScript finds by its name.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule {

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    public abstract String getName();
}
