// Stand-in for Firebase Cloud Messaging (not served by any registry): no message arrives by itself.
package com.google.firebase.messaging;

import android.os.Bundle;

/** A message built from a Bundle; its notification part is read from the keys "title" and "body". */
public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** Null when the Bundle holds neither a title nor a body. */
    public Notification getNotification() {
        // The real class reads prefixed notification keys from the Bundle, not plain "title" and
        // "body".
        if (!bundle.containsKey("title") && !bundle.containsKey("body")) return null;
        return new Notification(bundle.getString("title"), bundle.getString("body"));
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
