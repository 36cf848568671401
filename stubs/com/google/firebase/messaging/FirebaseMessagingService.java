// Stand-in for Firebase Cloud Messaging (not served by any registry): no message arrives by itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, whereas the real service returns a binder.
        return null;
    }
}
