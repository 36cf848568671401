/*
 * Static checks of runtime permission state, all going through one ContextCompat helper. They are
 * combined into camera, microphone and notification requirements. The notification and legacy
 * storage checks depend on the Android version.
 */
package cyvovel.aiocam;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

abstract class PermissionChecks {
    static String[] missingPermissions(Context context) {
        List<String> permissions = new ArrayList<>();
        if (!hasCameraPermission(context)) permissions.add(Manifest.permission.CAMERA);
        if (!hasMicPermission(context)) permissions.add(Manifest.permission.RECORD_AUDIO);
        // Lists camera before microphone and omits granted ones; an empty array means both are
        // granted.
        return permissions.toArray(new String[0]);
    }

    static boolean hasCameraPermission(Context context) {
        return isPermissionGranted(context, Manifest.permission.CAMERA);
    }

    static boolean hasCameraAndMicPermission(Context context) {
        return hasCameraPermission(context) && hasMicPermission(context);
    }

    static boolean hasMicPermission(Context context) {
        return isPermissionGranted(context, Manifest.permission.RECORD_AUDIO);
    }

    static boolean hasNotificationPermission(Context context) {
        // Below Android 13 (TIRAMISU), notifications need no runtime grant, so this returns true
        // without checking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || isPermissionGranted(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    static boolean hasCameraMicAndNotificationPermission(Context context) {
        return hasCameraAndMicPermission(context) && hasNotificationPermission(context);
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean needsLegacyStoragePermission(Context context) {
        // True only on Android 9 (P) or lower while write storage access is not granted; newer
        // versions always give false.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && !isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
