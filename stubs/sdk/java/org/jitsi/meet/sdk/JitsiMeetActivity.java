// Stand-in for the Jitsi Meet SDK's JitsiMeetActivity (org.jitsi.react:jitsi-meet-sdk, not served by a
// registry here; its React Native conference engine is not rebuilt): takes the "JitsiMeetConferenceOptions"
// extra, creates the React context and registers EvneDorModule in it as the SDK does, receives the
// conference events (hands raised and lowered, termination) and leaves when asked. Shows no conference.
package org.jitsi.meet.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.Map;

public class JitsiMeetActivity extends FragmentActivity {
    private static final String TAG = "JitsiMeetSDK";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private JitsiMeetConferenceOptions options;
    private ReactApplicationContext reactContext;
    private boolean terminated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reactContext = new ReactApplicationContext(this);
        new EvneDorModule(reactContext);
        options = (JitsiMeetConferenceOptions) getIntent().getSerializableExtra("JitsiMeetConferenceOptions");
        Log.i(TAG, "Entrando na conferência " + (options == null ? null : options.room));
    }

    /** The React context of this conference; JavaScript events sent through it are kept by its emitter. */
    public ReactApplicationContext getReactContext() {
        return reactContext;
    }

    /** Hangs up; may be called from any thread. The termination is reported on the main thread. */
    public void leave() {
        mainHandler.post(() -> {
            if (terminated) {
                return;
            }
            terminated = true;
            Map<String, Object> data = new HashMap<>();
            data.put("url", options == null ? null : options.room);
            onConferenceTerminated(data);
        });
    }

    protected void onPersonHandUp(Map<String, Object> data) {
        Log.i(TAG, "onPersonHandUp " + data);
    }

    protected void onPersonHandDown(Map<String, Object> data) {
        Log.i(TAG, "onPersonHandDown " + data);
    }

    protected void onConferenceTerminated(Map<String, Object> data) {
        Log.i(TAG, "onConferenceTerminated " + data);
        finish();
    }
}
