/*
 * Builds the ongoing foreground-service notification and adds stop actions to it. Each action is a
 * PendingIntent that starts the given service class with a fixed action string. The safe-stop
 * action is added only when the caller allows it. The class also finishes every task of the app
 * and reports whether ProSubscriptionStore says it is active.
 */
package cyvovel.aiocam;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public abstract class NotificationHelper {

    /**
     * Safe stop uses requestCode + 1. The action strings must match those checked in
     * NotificationActions.actionFor.
     */
    static void addNotificationActions(Context context, Class<?> serviceClass, int requestCode, boolean safeStopAvailable, NotificationCompat.Builder builder) {
        builder.addAction(ViewIds.stopRecordingIcon, context.getString(ResourceIds.stopRecordingLabel), buildActionIntent(context, serviceClass, requestCode, "cyvovel.aiocam.action.STOP_RECORDING_FROM_NOTIFICATION"));
        if (safeStopAvailable) {
            builder.addAction(ViewIds.safeStopIcon, context.getString(ResourceIds.safeStopLabel), buildActionIntent(context, serviceClass, requestCode + 1, "cyvovel.aiocam.action.SAFE_STOP_AND_CLOSE_FROM_NOTIFICATION"));
        }
    }

    /**
     * setProgress(0, 0, true) shows an indeterminate bar. Ongoing, silent and alert-once settings
     * keep repeated posts of this builder from alerting the user again.
     */
    static NotificationCompat.Builder buildNotification(Context context, String channelId, PendingIntent pendingIntent) {
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(ViewIds.notificationIcon)
                .setContentTitle(context.getString(ResourceIds.notificationTitle))
                .setContentText(context.getString(ResourceIds.notificationText))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(ResourceIds.notificationText)))
                .setContentIntent(pendingIntent)
                .setProgress(0, 0, true)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW);
    }

    private static PendingIntent buildActionIntent(Context context, Class<?> serviceClass, int requestCode, String action) {
        // setPackage limits the intent to this app. FLAG_IMMUTABLE stops senders from filling in
        // the intent, and FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent instead
        // of keeping stale extras.
        return PendingIntent.getService(context, requestCode, new Intent(context, serviceClass).setAction(action).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void finishAppTasks(Context context) {
        var manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // With no ActivityManager available, no task is finished.
        if (manager == null) {
            return;
        }
        try {
            // Each app task is finished and removed from recents. A runtime failure ends the loop
            // early and is only logged.
            for (var task : manager.getAppTasks()) {
                task.finishAndRemoveTask();
            }
        } catch (RuntimeException error) {
            Log.w("RecordingNotification", "Unable to remove the app task after safe recording shutdown", error);
        }
    }

    static boolean isRecordingActive(Context context) {
        return new ProSubscriptionStore(context).isActive();
    }
}
