// Stand-in for the Zoom Meeting SDK's MeetingStatus (us.zoom.sdk, not served by a registry): meeting states.
package us.zoom.sdk;

public enum MeetingStatus {
    MEETING_STATUS_IDLE,
    MEETING_STATUS_CONNECTING,
    MEETING_STATUS_INMEETING,
    MEETING_STATUS_FAILED
}
