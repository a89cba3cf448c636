// Stand-in for the Zoom Meeting SDK's JoinMeetingParam4WithoutLogin (us.zoom.sdk, not served by a registry):
// the meeting to join and who joins it.
package us.zoom.sdk;

public class JoinMeetingParam4WithoutLogin {
    public String meetingNo;
    public String password;
    public String displayName;
    public String zoomAccessToken;
}
