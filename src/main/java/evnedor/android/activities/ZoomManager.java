/*
 * Joins or starts a Zoom meeting without login, through the Zoom SDK. joinMeeting and startMeeting
 * store the meeting parameters in fields, then initialize the SDK with the JWT token.
 * Initialization is asynchronous; onZoomSDKInitializeResult then registers this object as a
 * meeting listener and joins using those stored fields. A second call overwrites them, and the
 * join uses whatever values are stored when the callback fires. Failures are only logged to Timber
 * and Crashlytics and never reported back to the caller.
 */
package evnedor.android.activities;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.JoinMeetingParam4WithoutLogin;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomError;
import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomSDKInitParams;
import us.zoom.sdk.ZoomSDKInitializeListener;

public class ZoomManager implements MeetingServiceListener, ZoomSDKInitializeListener {

    private static final String TAG = "ZoomMeetingManager";
    private static final String WEB_DOMAIN = "zoom.us";

    @NonNull
    private Context context;
    private String sdkToken;
    private String meetingId;
    private String meetingPassword;
    private String userName;
    private String registrantToken;
    private String zoomAccessToken;

    public ZoomManager(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Clears zoomAccessToken so a token from an earlier startMeeting is not reused;
     * registrantToken becomes the webinar token.
     */
    public void joinMeeting(@NonNull String sdkToken, @NonNull String meetingId, @Nullable String meetingPassword, @NonNull String userName, @Nullable String registrantToken) {
        this.sdkToken = sdkToken;
        this.meetingId = meetingId;
        this.meetingPassword = meetingPassword;
        this.userName = userName;
        this.registrantToken = registrantToken;
        this.zoomAccessToken = null;

        this.initializeSdk();
    }

    /**
     * Same as joinMeeting except that it clears registrantToken and keeps zoomAccessToken, which
     * is then set on the join params.
     */
    public void startMeeting(@NonNull String sdkToken, @NonNull String meetingId, @Nullable String meetingPassword, @NonNull String userName, @Nullable String zoomAccessToken) {
        this.sdkToken = sdkToken;
        this.meetingId = meetingId;
        this.meetingPassword = meetingPassword;
        this.userName = userName;
        this.zoomAccessToken = zoomAccessToken;
        this.registrantToken = null;

        this.initializeSdk();
    }

    /**
     * Initializes again on every call; the outcome arrives only through onZoomSDKInitializeResult.
     */
    private void initializeSdk() {
        ZoomSDK zoomSDK = ZoomSDK.getInstance();

        ZoomSDKInitParams initParams = new ZoomSDKInitParams();
        initParams.jwtToken = this.sdkToken;
        initParams.domain = WEB_DOMAIN;

        zoomSDK.initialize(this.context, this, initParams);
    }

    @Override
    public void onMeetingStatusChanged(@NonNull MeetingStatus meetingStatus, int errorCode, int internalErrorCode) {
        // Only failures are logged; every other status change is ignored.
        if (meetingStatus == MeetingStatus.MEETING_STATUS_FAILED) {
            Timber.tag(TAG).e("MeetingStatusChanged: ErrorCode=%d, internalErrorCode=%d", errorCode, internalErrorCode);
            FirebaseCrashlytics.getInstance().log("MeetingStatusChanged: ErrorCode=" + errorCode + ", internalErrorCode=" + internalErrorCode);
        }
    }

    @Override
    public void onZoomSDKInitializeResult(int errorCode, int internalErrorCode) {
        if (errorCode != ZoomError.ZOOM_ERROR_SUCCESS) {
            Timber.tag(TAG).e("ZoomSDKInitializeError: ErrorCode=%d, internalErrorCode=%d", errorCode, internalErrorCode);
            FirebaseCrashlytics.getInstance().log("ZoomSDKInitializeError: ErrorCode: " + errorCode + ", internalErrorCode=" + internalErrorCode);
        }
        else {
            // The listener is added before joining, so status changes during the join are
            // observed.
            this.registerMeetingServiceListener();
            this.joinMeetingWithParams();
        }
    }

    @Override
    public void onZoomAuthIdentityExpired() {
        Timber.tag(TAG).e("ZoomAuthIdentityExpired");
        FirebaseCrashlytics.getInstance().log("ZoomAuthIdentityExpired");
    }

    /**
     * Returns silently if there is no meeting service or a meeting is not idle. An uninitialized
     * SDK or a null meetingId is logged before returning.
     */
    private void joinMeetingWithParams() {
        ZoomSDK zoomSDK = ZoomSDK.getInstance();
        MeetingService meetingService = zoomSDK.getMeetingService();

        if(meetingService == null) {
            return;
        }

        if(meetingService.getMeetingStatus() != MeetingStatus.MEETING_STATUS_IDLE) {
            return;
        }

        if(!zoomSDK.isInitialized()) {
            Timber.tag(TAG).e("ZoomConferenceStartError, ZoomSDK has not been initialized successfully");
            FirebaseCrashlytics.getInstance().log("ZoomConferenceStartError, ZoomSDK has not been initialized successfully");
            return;
        }

        if(meetingId == null) {
            Timber.tag(TAG).e("ZoomConferenceStartError, the informed meeting_id is null");
            FirebaseCrashlytics.getInstance().log("ZoomConferenceStartError, the informed meeting_id is null");
            return;
        }

        JoinMeetingOptions options = new JoinMeetingOptions();
        options.no_driving_mode = true;
        options.no_invite = true;
        options.meeting_views_options = 32;

        if(registrantToken != null) {
            options.webinar_token = registrantToken;
        }

        JoinMeetingParam4WithoutLogin params = new JoinMeetingParam4WithoutLogin();
        params.meetingNo = meetingId;
        // May be null when no password was given.
        params.password = meetingPassword;
        params.displayName = userName;

        if(zoomAccessToken != null) {
            params.zoomAccessToken = zoomAccessToken;
        }

        // Uses the stored context, which is the same one passed to SDK initialization.
        meetingService.joinMeetingWithParams(this.context, params, options);
    }

    private void registerMeetingServiceListener() {
        MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();

        if(meetingService != null) {
            meetingService.addListener(this);
        }
    }

}
