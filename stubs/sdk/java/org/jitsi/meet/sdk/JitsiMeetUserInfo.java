// Stand-in for the Jitsi Meet SDK (org.jitsi.react:jitsi-meet-sdk, not served by a registry here; its
// conference engine is not rebuilt): who joins the conference.
package org.jitsi.meet.sdk;

import java.io.Serializable;
import java.net.URL;

public class JitsiMeetUserInfo implements Serializable {
    private String displayName;
    private String email;
    private URL avatar;

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public URL getAvatar() {
        return avatar;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAvatar(URL avatar) {
        this.avatar = avatar;
    }
}
