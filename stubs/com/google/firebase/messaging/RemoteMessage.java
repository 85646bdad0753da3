package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's push message, which no registry here serves. It is made from the extras
 * the push host delivers: "gcm.notification.body" is the notification's body, every other string
 * extra is data.
 */
public class RemoteMessage {
    private static final String NOTIFICATION_BODY = "gcm.notification.body";

    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Other "gcm." keys stay in data here; Firebase leaves its reserved keys out.
            if (!NOTIFICATION_BODY.equals(key) && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        String body = extras.getString(NOTIFICATION_BODY);
        notification = body == null ? null : new Notification(body);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
