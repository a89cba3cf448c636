// Stand-in for the Zoom Meeting SDK's JoinMeetingOptions (us.zoom.sdk, not served by a registry): how the
// meeting screen is set up when joining.
package us.zoom.sdk;

public class JoinMeetingOptions {
    public boolean no_driving_mode;
    public boolean no_invite;
    public int meeting_views_options;
    public String webinar_token;
}
