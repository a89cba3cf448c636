// Stand-in for React Native's bridge (com.facebook.react:react-native, whose JavaScript engine is not rebuilt
// here): the application context the native modules get, giving them the JavaScript modules they call.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ContextWrapper {
    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter = new DeviceEventManagerModule.RCTDeviceEventEmitter();

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return jsInterface.cast(eventEmitter);
        }
        throw new IllegalArgumentException("Módulo JavaScript não disponível: " + jsInterface.getName());
    }
}
