/*
 * Keeps three on/off flags (audio, video, raise hand) for a React Native bridge module and reports
 * each one to JavaScript as a device event whose map holds a single "disabled" boolean. Native
 * code changes a flag through its setter, which stores it and then emits the event, while
 * JavaScript can ask for any current flag through the matching fire method.
 */
package org.jitsi.meet.sdk;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class EvneDorModule extends ReactContextBaseJavaModule {

    private boolean audioDisabled = false;
    private boolean videoDisabled = false;

    /**
     * Unlike the two fields above it has no initializer, so it starts at Java's default of false.
     */
    private boolean raiseHandDisabled;

    /**
     * Each constructor call overwrites this, so it refers to the most recently built module and
     * stays null until one exists.
     */
    public static EvneDorModule instance = null;

    private ReactApplicationContext reactContext;
    EvneDorModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        instance = this;
    }

    /**
     * JavaScript receives the answer as an "audio_disabled" event, not as a return value.
     */
    @ReactMethod
    private void fireAudioDisabled() {
        sendEvent("audio_disabled", createMap("disabled", audioDisabled));
    }

    @ReactMethod
    private void fireVideoDisabled() {
        sendEvent("video_disabled", createMap("disabled", videoDisabled));
    }

    @ReactMethod
    private void fireRaiseHandDisabled() {
        sendEvent("raise_hand_disabled", createMap("disabled", raiseHandDisabled));
    }

    /**
     * The field is set before firing so the event carries the new value, e.g.
     * setAudioDisabled(true) emits audio_disabled with {disabled: true}.
     */
    public void setAudioDisabled(boolean audioDisabled) {
        this.audioDisabled = audioDisabled;
        fireAudioDisabled();
    }

    public void setVideoDisabled(boolean videoDisabled) {
        this.videoDisabled = videoDisabled;
        fireVideoDisabled();
    }

    public void setRaiseHandDisabled(boolean raiseHandDisabled) {
        this.raiseHandDisabled = raiseHandDisabled;
        fireRaiseHandDisabled();
    }

    /**
     * JavaScript listeners pick the event up by this name through the RCTDeviceEventEmitter
     * module.
     */
    private void sendEvent(String eventName, WritableMap params) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
    }

    private WritableMap createMap(String name, boolean disabled) {
        WritableMap map = Arguments.createMap();
        map.putBoolean(name, disabled);
        return map;
    }

    @Override
    public String getName() {
        return "EvneDor";
    }
}
