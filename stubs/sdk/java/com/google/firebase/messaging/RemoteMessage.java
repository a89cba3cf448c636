// Stand-in for the Firebase Cloud Messaging SDK's RemoteMessage (not served by a registry here): a message's
// data and, when it has any of tag, title or body, its notification.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, String tag, String title, String body) {
        this.data = data == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(data));
        this.notification = (tag == null && title == null && body == null) ? null : new Notification(tag, title, body);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String tag;
        private final String title;
        private final String body;

        Notification(String tag, String title, String body) {
            this.tag = tag;
            this.title = title;
            this.body = body;
        }

        public String getTag() {
            return tag;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        @Override
        public String toString() {
            return "Notification{tag=" + tag + ", title=" + title + ", body=" + body + "}";
        }
    }
}
