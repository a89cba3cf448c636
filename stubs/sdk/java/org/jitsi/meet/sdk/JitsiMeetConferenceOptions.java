// Stand-in for the Jitsi Meet SDK (org.jitsi.react:jitsi-meet-sdk, not served by a registry here; its
// conference engine is not rebuilt): the conference to join, handed to JitsiMeetActivity as an intent extra.
package org.jitsi.meet.sdk;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The Builder's values are copied in, and the flag map is copied again on each getFeatureFlags
 * call, so later changes to the Builder or to a returned map do not reach these options. This stub
 * is Serializable and read back with getSerializableExtra, unlike the SDK's class, which is
 * Parcelable.
 */
public class JitsiMeetConferenceOptions implements Serializable {
    final String room;
    private final String subject;
    private final String token;
    private final JitsiMeetUserInfo userInfo;
    private final boolean audioMuted;
    private final boolean videoMuted;
    private final HashMap<String, Boolean> featureFlags;

    private JitsiMeetConferenceOptions(Builder builder) {
        room = builder.room;
        subject = builder.subject;
        token = builder.token;
        userInfo = builder.userInfo;
        audioMuted = builder.audioMuted;
        videoMuted = builder.videoMuted;
        featureFlags = new HashMap<>(builder.featureFlags);
    }

    public String getRoom() {
        return room;
    }

    public String getSubject() {
        return subject;
    }

    public String getToken() {
        return token;
    }

    public JitsiMeetUserInfo getUserInfo() {
        return userInfo;
    }

    public boolean getAudioMuted() {
        return audioMuted;
    }

    public boolean getVideoMuted() {
        return videoMuted;
    }

    /** The SDK gives a Bundle; here the same flags as a map. */
    public HashMap<String, Boolean> getFeatureFlags() {
        return new HashMap<>(featureFlags);
    }

    public static class Builder {
        private String room;
        private String subject;
        private String token;
        private JitsiMeetUserInfo userInfo;
        private boolean audioMuted;
        private boolean videoMuted;
        private final HashMap<String, Boolean> featureFlags = new HashMap<>();

        public Builder setRoom(String room) {
            this.room = room;
            return this;
        }

        public Builder setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setUserInfo(JitsiMeetUserInfo userInfo) {
            this.userInfo = userInfo;
            return this;
        }

        public Builder setAudioMuted(boolean audioMuted) {
            this.audioMuted = audioMuted;
            return this;
        }

        public Builder setVideoMuted(boolean videoMuted) {
            this.videoMuted = videoMuted;
            return this;
        }

        /** As in the SDK, the welcome page is a feature flag. */
        public Builder setWelcomePageEnabled(boolean enabled) {
            return setFeatureFlag("welcomepage.enabled", enabled);
        }

        public Builder setFeatureFlag(String flag, boolean value) {
            featureFlags.put(flag, value);
            return this;
        }

        public JitsiMeetConferenceOptions build() {
            return new JitsiMeetConferenceOptions(this);
        }
    }
}
