// Stand-in for the Zoom Meeting SDK's ZoomSDKInitParams (us.zoom.sdk, not served by a registry): what the SDK
// is initialised with.
package us.zoom.sdk;

public class ZoomSDKInitParams {
    public String jwtToken;
    public String domain;
}
