// Stand-in for the Zoom Meeting SDK's ZoomSDKInitializeListener (us.zoom.sdk, not served by a registry): told
// how initialisation ended.
package us.zoom.sdk;

public interface ZoomSDKInitializeListener {
    void onZoomSDKInitializeResult(int errorCode, int internalErrorCode);

    void onZoomAuthIdentityExpired();
}
