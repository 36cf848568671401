/*
 * Chooses a low-light strategy for video recording on the selected camera and applies it through
 * either the Camera2 capture request or the legacy Camera parameters. detectActive checks the
 * camera permission and the stored API choice, picks a camera, and probes it with detectCamera2 or
 * detectLegacy. Each probe tries native low-light boost first (Camera2 on API 35 or above only),
 * then a target frame-rate range whose upper bound is 10 to 15 fps, then a positive exposure
 * compensation near +2 EV. The resulting immutable CameraSetting is pushed into a capture with
 * applyRequestParams or applyLegacyParams, cleared again with resetRequestParams, and labelled by
 * describeMode. Any failure or missing capability gives the unsupported setting, whose mode is
 * NONE.
 */
package cyvovel.aiocam;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.util.Range;
import android.util.Rational;

import java.util.List;

abstract class CameraParams {
    /**
     * NONE marks a setting as unsupported; the detectors try the other three modes in the order
     * NATIVE_BOOST, LOW_FPS, EXPOSURE_COMPENSATION and return the first one that fits.
     */
    enum BoostMode {
        NONE,
        NATIVE_BOOST,
        LOW_FPS,
        EXPOSURE_COMPENSATION
    }

    /**
     * A LOW_FPS setting carries either fpsRange (from Camera2) or fpsRangeArray (legacy values
     * multiplied by 1000), never both. exposureCompensation is a count of device steps and is
     * nonzero only in EXPOSURE_COMPENSATION mode. lowLight only selects label text, and it is
     * always false for NATIVE_BOOST.
     */
    static final class CameraSetting {
        final BoostMode mode;
        final String cameraId;
        final int facing;
        final Range fpsRange;
        final int[] fpsRangeArray;
        final int exposureCompensation;
        final boolean lowLight;

        private CameraSetting(BoostMode mode, String cameraId, int facing,
                              Range fpsRange, int[] fpsRangeArray,
                              int exposureCompensation, boolean lowLight) {
            this.mode = mode;
            this.cameraId = cameraId;
            this.facing = facing;
            this.fpsRange = fpsRange;
            this.fpsRangeArray = fpsRangeArray;
            this.exposureCompensation = exposureCompensation;
            this.lowLight = lowLight;
        }

        /**
         * cameraId "-1" and facing -1 are placeholders; callers should test isSupported() rather
         * than these fields.
         */
        static CameraSetting unsupported() {
            return new CameraSetting(BoostMode.NONE, "-1", -1, null, null, 0, false);
        }

        boolean isSupported() {
            return mode != BoostMode.NONE;
        }

        /**
         * A Camera2 range gives its upper bound directly. A legacy pair is divided by 1000 and
         * floored at 1, so {10000, 15000} gives 15 and {0, 999} gives 1. Settings without a range,
         * such as NATIVE_BOOST and EXPOSURE_COMPENSATION, give 0.
         */
        int getMaxFps() {
            if (fpsRange != null) {
                return (Integer) fpsRange.getUpper();
            }
            if (fpsRangeArray != null && fpsRangeArray.length >= 2) {
                return Math.max(1, fpsRangeArray[1] / 1000);
            }
            return 0;
        }
    }

    /**
     * Only changes the Parameters object. NATIVE_BOOST and NONE leave it unchanged, and so does a
     * LOW_FPS setting that came from Camera2 and has no int[] pair.
     */
    static void applyLegacyParams(Camera.Parameters parameters, CameraSetting setting) {
        if (setting.mode == BoostMode.LOW_FPS
                && setting.fpsRangeArray != null
                && setting.fpsRangeArray.length >= 2) {
            parameters.setPreviewFpsRange(
                    setting.fpsRangeArray[0],
                    setting.fpsRangeArray[1]
            );
        } else if (setting.mode == BoostMode.EXPOSURE_COMPENSATION) {
            parameters.setExposureCompensation(setting.exposureCompensation);
        }
    }

    /**
     * The API level test repeats the one in detectCamera2, which offers NATIVE_BOOST only on API
     * 35 or above. A LOW_FPS setting detected through the legacy API has a null fpsRange and sets
     * nothing here.
     */
    static void applyRequestParams(CaptureRequest.Builder builder, CameraSetting setting) {
        switch (setting.mode) {
            case NATIVE_BOOST:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    builder.set(
                            CaptureRequest.CONTROL_AE_MODE,
                            CameraMetadata.CONTROL_AE_MODE_ON_LOW_LIGHT_BOOST_BRIGHTNESS_PRIORITY
                    );
                }
                break;
            case LOW_FPS:
                if (setting.fpsRange != null) {
                    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, setting.fpsRange);
                }
                break;
            case EXPOSURE_COMPENSATION:
                builder.set(
                        CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                        setting.exposureCompensation
                );
                break;
            case NONE:
                break;
        }
    }

    /**
     * Builds the inner mode text, then wraps it in the shared format string. LOW_FPS passes
     * getMaxFps() as a format argument, and lowLight switches LOW_FPS and EXPOSURE_COMPENSATION to
     * their "bright" string variants.
     */
    static String describeMode(Context context, CameraSetting setting) {
        String modeText;
        switch (setting.mode) {
            case NATIVE_BOOST:
                modeText = context.getString(StringRes.camParamsLowLight);
                break;
            case LOW_FPS:
                modeText = context.getString(
                        setting.lowLight ? StringRes.camParamsBrightFps : StringRes.camParamsLowFps,
                        setting.getMaxFps()
                );
                break;
            case EXPOSURE_COMPENSATION:
                modeText = context.getString(
                        setting.lowLight ? StringRes.camParamsBrightExposure : StringRes.camParamsExposure
                );
                break;
            case NONE:
            default:
                modeText = context.getString(StringRes.camParamsStandard);
                break;
        }
        return context.getString(StringRes.camParamsModeFormat, modeText);
    }

    /**
     * Restores the one key that applyRequestParams set for each mode: the AE mode back to ON, the
     * target FPS range to null, or the compensation to 0.
     */
    static void resetRequestParams(CaptureRequest.Builder builder, CameraSetting setting) {
        switch (setting.mode) {
            case NATIVE_BOOST:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                break;
            case LOW_FPS:
                builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, null);
                break;
            case EXPOSURE_COMPENSATION:
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
                break;
            case NONE:
            default:
                break;
        }
    }

    /**
     * The value is false when "spLowLightVideo" has never been written.
     */
    static boolean isLowLightVideo(SharedPreferences preferences) {
        return preferences.getBoolean("spLowLightVideo", false);
    }

    static void setLowLightVideo(SharedPreferences preferences, boolean enabled) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        preferences.edit()
                .putBoolean("spLowLightVideo", enabled)
                .apply();
    }

    /**
     * Without the CAMERA permission, returns unsupported before touching any camera. "spCamera2"
     * defaults to true, so the Camera2 path runs unless it has been turned off. The user's
     * low-light choice is read from RecordingSettings and passed into the detected setting.
     */
    static CameraSetting detectActive(Context context, SharedPreferences preferences) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return CameraSetting.unsupported();
        }
        boolean lowLight = new RecordingSettings(context).isLowLightEnabled();
        if (preferences.getBoolean("spCamera2", true)) {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                return CameraSetting.unsupported();
            }
            try {
                String cameraId = VideoStabilization.selectCameraId(
                        context,
                        preferences,
                        manager
                );
                return detectCamera2(context, cameraId, lowLight);
            } catch (Exception e) {
                return CameraSetting.unsupported();
            }
        }
        Camera camera = null;
        try {
            int cameraId = VideoStabilization.findCameraIdByFacing(
                    preferences.getInt("spDefaultCam", Camera.CameraInfo.CAMERA_FACING_BACK)
            );
            // A negative id means no camera with the stored facing was found.
            if (cameraId < 0) {
                return CameraSetting.unsupported();
            }
            // The legacy probe must open the camera to read its Parameters. Camera.open throws a
            // RuntimeException when the camera is unavailable, and that is caught below.
            camera = Camera.open(cameraId);
            return detectLegacy(cameraId, camera.getParameters(), lowLight);
        } catch (RuntimeException e) {
            return CameraSetting.unsupported();
        } finally {
            // Releases the camera on every path, including after an exception. A failure during
            // release is ignored so it cannot replace the result.
            if (camera != null) {
                try {
                    camera.release();
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * Returns unsupported for a null id, a missing CameraManager, or any exception from reading
     * characteristics, for example an unknown camera id.
     */
    static CameraSetting detectCamera2(Context context, String cameraId, boolean lowLight) {
        if (cameraId == null) {
            return CameraSetting.unsupported();
        }
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return CameraSetting.unsupported();
        }
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // facing holds the raw LENS_FACING value, or -1 when the key is absent.
            int facing = lensFacing != null ? lensFacing : -1;
            int[] aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            // The brightness-priority AE mode exists only from API 35, and it is used only when
            // the camera lists it among its available AE modes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                    && containsValue(
                    aeModes,
                    CameraMetadata.CONTROL_AE_MODE_ON_LOW_LIGHT_BOOST_BRIGHTNESS_PRIORITY
            )) {
                return new CameraSetting(
                        BoostMode.NATIVE_BOOST,
                        cameraId,
                        facing,
                        null,
                        null,
                        0,
                        false
                );
            }
            Range[] ranges = characteristics.get(
                    CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES
            );
            // Falls through to exposure compensation when the camera reports no ranges or none
            // with an upper bound of 10 to 15 fps.
            Range fpsRange = pickTargetFpsRange(ranges);
            if (fpsRange != null) {
                return new CameraSetting(
                        BoostMode.LOW_FPS,
                        cameraId,
                        facing,
                        fpsRange,
                        null,
                        0,
                        lowLight
                );
            }
            int compensation = exposureCompLimit(
                    characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE),
                    characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
            );
            // A zero limit, for example when the camera has no positive compensation range, leaves
            // the camera unsupported.
            if (compensation > 0) {
                return new CameraSetting(
                        BoostMode.EXPOSURE_COMPENSATION,
                        cameraId,
                        facing,
                        null,
                        null,
                        compensation,
                        lowLight
                );
            }
        } catch (Exception ignored) {
        }
        return CameraSetting.unsupported();
    }

    /**
     * The legacy API has no native boost, so only LOW_FPS and EXPOSURE_COMPENSATION can be
     * detected. The int camera id is stored as a string to match the Camera2 settings.
     */
    static CameraSetting detectLegacy(int cameraId, Camera.Parameters parameters, boolean lowLight) {
        if (parameters == null) {
            return CameraSetting.unsupported();
        }
        // Gives 0 for front and 1 for back, the same numbers that Camera2 LENS_FACING uses for
        // front and back, unlike the legacy constants where back is 0.
        int facing = toFacingIndex(cameraId);
        List fpsRanges = parameters.getSupportedPreviewFpsRange();
        int[] fpsRange = pickFpsRange(fpsRanges);
        if (fpsRange != null) {
            return new CameraSetting(
                    BoostMode.LOW_FPS,
                    String.valueOf(cameraId),
                    facing,
                    null,
                    fpsRange,
                    0,
                    lowLight
            );
        }
        int compensation = clampExposure(
                parameters.getMinExposureCompensation(),
                parameters.getMaxExposureCompensation(),
                parameters.getExposureCompensationStep()
        );
        if (compensation > 0) {
            return new CameraSetting(
                    BoostMode.EXPOSURE_COMPENSATION,
                    String.valueOf(cameraId),
                    facing,
                    null,
                    null,
                    compensation,
                    lowLight
            );
        }
        return CameraSetting.unsupported();
    }

    // 0 for a front-facing camera, 1 otherwise, -1 if the camera info is unavailable.
    private static int toFacingIndex(int cameraId) {
        // getCameraInfo throws a RuntimeException for an invalid id, and that case maps to -1.
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? 0
                    : 1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Keeps only ranges whose upper bound is between 10 and 15 fps inclusive, then prefers the
     * highest upper bound and, on a tie, the highest lower bound. For example, from (7,15),
     * (15,15), (10,12) and (30,30), the range (30,30) is skipped, (10,12) loses to (7,15), and
     * (15,15) wins the tie with (7,15). The result is null when nothing qualifies.
     */
    private static Range pickTargetFpsRange(Range[] ranges) {
        if (ranges == null) {
            return null;
        }
        Range selected = null;
        for (Range range : ranges) {
            if (range == null) {
                continue;
            }
            int upper = (Integer) range.getUpper();
            if (upper < 10 || upper > 15) {
                continue;
            }
            if (selected == null
                    || upper > (Integer) selected.getUpper()
                    || upper == (Integer) selected.getUpper()
                    && (Integer) range.getLower() > (Integer) selected.getLower()) {
                selected = range;
            }
        }
        return selected;
    }

    // Legacy preview FPS ranges are scaled by 1000.
    private static int[] pickFpsRange(List ranges) {
        if (ranges == null) {
            return null;
        }
        // Uses the same selection rule as pickTargetFpsRange on values multiplied by 1000, and
        // copies the winning pair into a new array. For example, {7500,15000}, {15000,15000} and
        // {30000,30000} give {15000,15000}.
        int[] selected = null;
        for (Object item : ranges) {
            int[] range = (int[]) item;
            if (range == null || range.length < 2) {
                continue;
            }
            int minFps = range[0];
            int maxFps = range[1];
            // The bounds are inclusive, so 10 fps (10000) and 15 fps (15000) both qualify.
            if (maxFps < 10000 || maxFps > 15000) {
                continue;
            }
            if (selected == null
                    || maxFps > selected[1]
                    || maxFps == selected[1] && minFps > selected[0]) {
                selected = new int[]{minFps, maxFps};
            }
        }
        return selected;
    }

    /**
     * Converts +2 EV into device steps, caps the result at the range's upper bound, and floors it
     * at 0. For example, a step of 1/3 gives round(6.0) = 6, and an upper bound of 4 cuts it to 4.
     * A missing range or step, or a step of 0 or less, gives 0.
     */
    private static int exposureCompLimit(Range range, Rational step) {
        if (range == null || step == null || step.doubleValue() <= 0) {
            return 0;
        }
        int desired = (int) Math.round(2.0 / step.doubleValue());
        return Math.max(0, Math.min(desired, (Integer) range.getUpper()));
    }

    /**
     * The legacy version of exposureCompLimit: round(2 / step) is capped at max and then raised to
     * at least max(0, min). For example, max 12 with step 0.5 gives 4, and max 3 with step 0.5
     * gives 3. A non-positive max or step gives 0, which the caller treats as unsupported.
     */
    private static int clampExposure(int min, int max, float step) {
        if (max <= 0 || step <= 0) {
            return 0;
        }
        int desired = Math.round(2.0f / step);
        return Math.max(Math.max(0, min), Math.min(desired, max));
    }

    /**
     * A null array counts as not containing the value.
     */
    private static boolean containsValue(int[] values, int target) {
        if (values == null) {
            return false;
        }
        for (int value : values) {
            if (value == target) {
                return true;
            }
        }
        return false;
    }
}
