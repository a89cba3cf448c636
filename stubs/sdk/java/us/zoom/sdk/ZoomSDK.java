// Stand-in for the Zoom Meeting SDK for Android (us.zoom.sdk, not served by a registry; its meeting engine is
// not rebuilt here): initialises on the main thread, failing only without a JWT token, and hands out the
// meeting service once initialised.
package us.zoom.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ZoomSDK {
    private static final ZoomSDK INSTANCE = new ZoomSDK();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MeetingService meetingService = new MeetingService();
    private volatile boolean initialized;

    private ZoomSDK() {
    }

    public static ZoomSDK getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, ZoomSDKInitializeListener listener, ZoomSDKInitParams params) {
        mainHandler.post(() -> {
            int errorCode = (params.jwtToken == null || params.jwtToken.isEmpty())
                    ? ZoomError.ZOOM_ERROR_INVALID_ARGUMENTS : ZoomError.ZOOM_ERROR_SUCCESS;
            if (errorCode == ZoomError.ZOOM_ERROR_SUCCESS) {
                initialized = true;
            }
            listener.onZoomSDKInitializeResult(errorCode, 0);
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public MeetingService getMeetingService() {
        return initialized ? meetingService : null;
    }
}
