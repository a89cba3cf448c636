// Stand-in for the Zoom Meeting SDK's MeetingService (us.zoom.sdk, not served by a registry): joining moves
// the status to MEETING_STATUS_CONNECTING and then MEETING_STATUS_INMEETING, reported to the listeners on
// the main thread; leaving (the user's hang-up in Zoom's own screen) returns it to MEETING_STATUS_IDLE.
package us.zoom.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MeetingService {
    /** MeetingError.MEETING_ERROR_SUCCESS */
    private static final int MEETING_ERROR_SUCCESS = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<MeetingServiceListener> listeners = new CopyOnWriteArraySet<>();
    private volatile MeetingStatus status = MeetingStatus.MEETING_STATUS_IDLE;
    private JoinMeetingParam4WithoutLogin lastParams;
    private JoinMeetingOptions lastOptions;

    MeetingService() {
    }

    public MeetingStatus getMeetingStatus() {
        return status;
    }

    /** Not in the SDK: what the last join was given, for the tests. */
    public JoinMeetingParam4WithoutLogin getLastJoinParams() {
        return lastParams;
    }

    public JoinMeetingOptions getLastJoinOptions() {
        return lastOptions;
    }

    public void addListener(MeetingServiceListener listener) {
        listeners.add(listener);
    }

    public int joinMeetingWithParams(Context context, JoinMeetingParam4WithoutLogin params, JoinMeetingOptions options) {
        lastParams = params;
        lastOptions = options;
        changeStatus(MeetingStatus.MEETING_STATUS_CONNECTING);
        mainHandler.post(() -> changeStatus(MeetingStatus.MEETING_STATUS_INMEETING));
        return MEETING_ERROR_SUCCESS;
    }

    public void leaveCurrentMeeting(boolean end) {
        mainHandler.post(() -> changeStatus(MeetingStatus.MEETING_STATUS_IDLE));
    }

    private void changeStatus(MeetingStatus newStatus) {
        status = newStatus;
        mainHandler.post(() -> {
            for (MeetingServiceListener listener : listeners) {
                listener.onMeetingStatusChanged(newStatus, MEETING_ERROR_SUCCESS, 0);
            }
        });
    }
}
