/*
 * Decides whether video stabilization can be offered for the camera that the settings select, and
 * stores the user's choice under spVideoStabilization. supportsStabilization routes by spCamera2,
 * which defaults to true. The Camera2 path picks an id through selectCameraId and reads its
 * available modes; the Camera1 path briefly opens the chosen camera to read its parameters. Both
 * paths log any camera error and report false.
 */
package cyvovel.aiocam;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

abstract class VideoStabilization {
    static boolean isStabilizationPreferred(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("spVideoStabilization", false);
    }

    /**
     * ON is preferred, and preview stabilization counts only on Android 13 or later. For example,
     * modes {OFF, PREVIEW_STABILIZATION} on Android 12 give OFF, as does a null list.
     */
    static int stabilizationModeOf(CameraCharacteristics characteristics) {
        final int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        if (containsValue(modes, CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON)) {
            return CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && containsValue(modes, CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_PREVIEW_STABILIZATION)) {
            return CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_PREVIEW_STABILIZATION;
        }
        return CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF;
    }

    static boolean supportsStabilization(Context context, SharedPreferences sharedPreferences) {
        if (sharedPreferences.getBoolean("spCamera2", true)) {
            return camera2SupportsStabilization(context, sharedPreferences);
        }
        return camera1SupportsStabilization(context, sharedPreferences);
    }

    static void saveStabilizationPreference(SharedPreferences sharedPreferences, boolean enabled) {
        // apply() writes in the background, but later reads from the same preferences see the new
        // value at once.
        sharedPreferences.edit()
                .putBoolean("spVideoStabilization", enabled)
                .apply();
    }

    private static boolean camera1SupportsStabilization(Context context,
                                                        SharedPreferences sharedPreferences) {
        // Returns false before opening anything when camera permission is missing.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) return false;

        // spDefaultCam is used directly as a Camera1 facing value, where 0 is back and 1 is front.
        final int facing = sharedPreferences.getInt("spDefaultCam", 0);
        final int cameraId = findCameraIdByFacing(facing);
        if (cameraId < 0) return false;

        // For the back camera with photo wide mode on, the wide lens id is tried first. A negative
        // id falls back to the facing match; for example, wide id -1 with back camera 0 selects 0.
        final int trialCameraId = facing == Camera.CameraInfo.CAMERA_FACING_BACK
                && WideAngleSupport.isPhotoWideEnabled(context, sharedPreferences)
                ? WideAngleSupport.getPhotoWideCamera1Id(context, sharedPreferences)
                : cameraId;
        final int selectedCameraId = trialCameraId >= 0 ? trialCameraId : cameraId;
        Camera camera = null;
        try {
            // The camera must be opened to read its parameters; finally releases it on every path
            // and logs any release failure.
            camera = Camera.open(selectedCameraId);
            final Camera.Parameters parameters = camera.getParameters();
            return parameters != null && parameters.isVideoStabilizationSupported();
        } catch (RuntimeException e) {
            Log.w("VideoStabilization", "Unable to inspect Camera1 stabilization support", e);
            return false;
        } finally {
            if (camera != null) {
                try {
                    camera.release();
                } catch (RuntimeException e) {
                    Log.w("VideoStabilization",
                            "Unable to release Camera1 after capability check",
                            e);
                }
            }
        }
    }

    private static boolean camera2SupportsStabilization(Context context,
                                                        SharedPreferences sharedPreferences) {
        // A missing camera service counts as no support.
        final CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) return false;
        try {
            final String cameraId = selectCameraId(context, sharedPreferences, manager);
            if (cameraId == null) return false;
            return stabilizationModeOf(manager.getCameraCharacteristics(cameraId))
                    != CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF;
        } catch (CameraAccessException | RuntimeException e) {
            Log.w("VideoStabilization", "Unable to inspect Camera2 stabilization support", e);
            return false;
        }
    }

    static String selectCameraId(Context context, SharedPreferences sharedPreferences,
                                 CameraManager manager) throws CameraAccessException {
        // Only the value 1 maps to the front lens; 0 and any other value map to the back lens.
        final int defaultCameraReference = sharedPreferences.getInt("spDefaultCam", 0);
        final int lensFacing = defaultCameraReference == 1
                ? CameraCharacteristics.LENS_FACING_FRONT
                : CameraCharacteristics.LENS_FACING_BACK;
        final String[] cameraIds = manager.getCameraIdList();

        // Order for the back lens: a configured optical zoom camera that appears in the id list,
        // then a video wide selection, then the first id with matching facing.
        if (lensFacing == CameraCharacteristics.LENS_FACING_BACK
                && OpticalZoomSupport.isOpticalZoomEnabled(sharedPreferences)) {
            final String opticalZoomCameraId = OpticalZoomSupport.getOpticalZoomCameraId(
                    sharedPreferences);
            if (opticalZoomCameraId != null && Arrays.asList(cameraIds).contains(opticalZoomCameraId)) {
                return opticalZoomCameraId;
            }
        }

        if (lensFacing == CameraCharacteristics.LENS_FACING_BACK
                && WideAngleSupport.isVideoWideEnabled(context, sharedPreferences)) {
            final WideAngleSupport.VideoWideSelection wideSelection = WideAngleSupport.getVideoWideSelection(
                    context, sharedPreferences);
            if (wideSelection != null) return wideSelection.getCameraId();
        }

        // Returns the first matching id in getCameraIdList order, or null if none matches.
        for (String cameraId : cameraIds) {
            final Integer cameraLensFacing = manager.getCameraCharacteristics(cameraId).get(
                    CameraCharacteristics.LENS_FACING);
            if (cameraLensFacing != null && cameraLensFacing == lensFacing) return cameraId;
        }
        return null;
    }

    /**
     * Returns the lowest Camera1 index with the given facing, or -1; an index whose info cannot be
     * read is logged and skipped.
     */
    static int findCameraIdByFacing(int facing) {
        final int numberOfCameras = Camera.getNumberOfCameras();
        for (int cameraId = 0; cameraId < numberOfCameras; cameraId++) {
            final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            try {
                Camera.getCameraInfo(cameraId, cameraInfo);
                if (cameraInfo.facing == facing) return cameraId;
            } catch (RuntimeException e) {
                Log.w("VideoStabilization", "Unable to inspect Camera1 id " + cameraId, e);
            }
        }
        return -1;
    }

    static boolean containsValue(int[] values, int requestedValue) {
        // A null array, which CameraCharacteristics.get returns for an absent key, contains
        // nothing.
        if (values == null) return false;
        for (int value : values) {
            if (value == requestedValue) return true;
        }
        return false;
    }
}
