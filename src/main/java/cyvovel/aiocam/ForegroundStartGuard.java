/*
 * Checks permissions before asking the system to start a foreground service, reporting the outcome
 * as a StartResult instead of throwing. The full path checks overlay, then camera, then microphone
 * if requested, returning the first one missing; the microphone path checks only the microphone.
 * Both send an intent with the action "startForeground" and turn a RuntimeException from the start
 * call into START_FAILED after logging it. The activity overlay check also saves its result in
 * default shared preferences, which the service-side checks do not touch.
 */
package cyvovel.aiocam;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

abstract class ForegroundStartGuard {
    enum StartResult {
        STARTED,
        OVERLAY_PERMISSION_REQUIRED,
        CAMERA_PERMISSION_REQUIRED,
        MICROPHONE_PERMISSION_REQUIRED,
        START_FAILED
    }

    static boolean checkOverlayPermission(Activity activity) {
        // Before Android 6.0 overlay drawing needs no runtime grant, so it counts as allowed.
        boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.canDrawOverlays(activity);
        savePermissionOverlay(activity, allowed);
        return allowed;
    }

    static boolean hasOverlayPermission(Service service) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.canDrawOverlays(service);
    }

    static boolean hasCameraPermission(Service service) {
        return PermissionChecks.hasCameraPermission(service);
    }

    static boolean hasMicrophonePermission(Service service) {
        return PermissionChecks.hasMicPermission(service);
    }

    static StartResult startForegroundService(
            Activity activity,
            Class serviceClass,
            boolean requiresMicrophone) {
        // Order matters: a missing overlay permission is reported even when camera or microphone
        // is also missing.
        if (!checkOverlayPermission(activity)) {
            return StartResult.OVERLAY_PERMISSION_REQUIRED;
        }
        if (!PermissionChecks.hasCameraPermission(activity)) {
            return StartResult.CAMERA_PERMISSION_REQUIRED;
        }
        if (requiresMicrophone && !PermissionChecks.hasMicPermission(activity)) {
            return StartResult.MICROPHONE_PERMISSION_REQUIRED;
        }

        Intent startServiceIntent = new Intent(activity, serviceClass);
        startServiceIntent.setAction("startForeground");
        try {
            // ContextCompat calls startForegroundService on Android 8.0 and later and startService
            // before that; the started service must then call startForeground itself.
            ContextCompat.startForegroundService(activity, startServiceIntent);
        } catch (RuntimeException e) {
            Log.e("FgsStartGuard",
                    "Foreground service start rejected: " + serviceClass.getSimpleName(), e);
            return StartResult.START_FAILED;
        }
        return StartResult.STARTED;
    }

    static StartResult startMicrophoneForegroundService(Activity activity, Class serviceClass) {
        if (!PermissionChecks.hasMicPermission(activity)) {
            return StartResult.MICROPHONE_PERMISSION_REQUIRED;
        }

        Intent startServiceIntent = new Intent(activity, serviceClass);
        startServiceIntent.setAction("startForeground");
        try {
            ContextCompat.startForegroundService(activity, startServiceIntent);
        } catch (RuntimeException e) {
            Log.e("FgsStartGuard",
                    "Microphone foreground service start rejected: "
                            + serviceClass.getSimpleName(), e);
            return StartResult.START_FAILED;
        }
        return StartResult.STARTED;
    }

    private static void savePermissionOverlay(Activity activity, boolean allowed) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit()
                .putBoolean("spPermissionOverlay", allowed)
                .apply();
    }
}
