// Stand-in for the Zoom Meeting SDK's MeetingServiceListener (us.zoom.sdk, not served by a registry): told of
// meeting status changes.
package us.zoom.sdk;

public interface MeetingServiceListener {
    void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode, int internalErrorCode);
}
