/*
 * Turns each incoming push message that carries a notification payload into a local notification
 * that opens MainMenu; data-only messages are ignored. On Android 8.0 and later the channel is
 * created on every message, and recreating an existing channel does not reset its settings. Every
 * notification uses id 0, so a new one replaces the previous one. Token refreshes are only logged,
 * without the token value.
 */
package cyvovel.aiocam;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFireBaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();

            Intent intent = new Intent(this, MainMenu.class);
            // CLEAR_TOP finishes activities above an existing MainMenu and brings it forward
            // instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Android 12 and later require an explicit mutability flag on a PendingIntent, so
            // IMMUTABLE is added there; ONE_SHOT lets the intent fire only once.
            int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                    : PendingIntent.FLAG_ONE_SHOT;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    flag);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, "FireBase_NINJACAM_ID")
                            .setSmallIcon(R.drawable.ninja_cam)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            String channelName = "Channel Name";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id must match the one given to the builder, or the notification is
                // not shown on Android 8.0 and later.
                notificationManager.createNotificationChannel(new NotificationChannel("FireBase_NINJACAM_ID", channelName, NotificationManager.IMPORTANCE_HIGH));
            }

            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d("FCM Log", "Refreshed token");
    }
}
