/*
 * Finds a back camera whose field of view is at least 10 degrees wider than the main back camera.
 * The photo choice is stored in SharedPreferences as a legacy Camera1 int id, and the video choice
 * as a Camera2 string id plus a zoom ratio. Detection starts from the first back camera in the
 * Camera1 API and maps it to a Camera2 id that offers JPEG and MediaRecorder outputs. It then
 * compares angles computed from the shortest focal length and the sensor width. The public getters
 * and is-enabled checks first run migrateWideAnglePrefs, which converts the old "spDual" keys
 * once. The save and disable methods stamp the migration version so that later migration cannot
 * overwrite them. The getters re-check saved ids against current hardware and return -1 or null
 * when those ids no longer qualify.
 */
package cyvovel.aiocam;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

public abstract class WideAngleSupport {
    /**
     * Example: a base angle of 77.3 degrees needs a candidate of at least 87.3 degrees.
     */
    private static final int MIN_WIDE_ANGLE_DELTA_DEGREES = 10;
    /**
     * Stored under spWideAngleMigrationVersion. Once a stored value is 3 or higher,
     * migrateWideAnglePrefs returns without probing.
     */
    private static final int WIDE_ANGLE_MIGRATION_VERSION = 3;
    private static final String TAG = "WideAngleSupport";

    /**
     * Uses the angle formula 2·atan((width/2)/focal). Example: a 6.4 mm wide sensor with a 4.0 mm
     * lens gives 2·atan(3.2/4.0) ≈ 77.3 degrees. A camera that lacks either value returns -1, and
     * callers treat -1 as unusable.
     */
    private static float fieldOfViewDegrees(CameraCharacteristics characteristics) {
        float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        if (focalLengths == null || focalLengths.length == 0 || sensorSize == null) return -1f;
        float shortestFocalLength = Float.MAX_VALUE;
        for (float focalLength : focalLengths) {
            // Focal lengths of zero or less are skipped. If every length is skipped, the MAX_VALUE
            // check below returns -1.
            if (focalLength > 0f && focalLength < shortestFocalLength) {
                shortestFocalLength = focalLength;
            }
        }
        if (shortestFocalLength == Float.MAX_VALUE || sensorSize.getWidth() <= 0f) return -1f;
        return (float) Math.toDegrees(2.0 * Math.atan2(sensorSize.getWidth() / 2.0, shortestFocalLength));
    }

    /**
     * Stamping the migration version here keeps a later migration from re-detecting a lens and
     * enabling it again.
     */
    public static void disablePhotoWide(SharedPreferences prefs) {
        prefs.edit()
                .putInt("spWideAngleMigrationVersion", WIDE_ANGLE_MIGRATION_VERSION)
                .putBoolean("spPhotoWideEnabled", false)
                .remove("spPhotoWideCamera1Id")
                .apply();
    }

    public static void disableVideoWide(SharedPreferences prefs) {
        prefs.edit()
                .putInt("spWideAngleMigrationVersion", WIDE_ANGLE_MIGRATION_VERSION)
                .putBoolean("spVideoWideEnabled", false)
                .remove("spVideoWideCamera2Id")
                .remove("spVideoWideCamera2ZoomRatio")
                .apply();
    }

    /**
     * widestFov starts at the base angle and the comparison is strict, so only a strictly wider
     * lens replaces the current best, and the first of equal angles is kept.
     */
    private static Camera1Choice findWideCamera1(CameraManager manager, String[] cameraIds, int facingBackId,
                                                 String facingBackCameraId, float baseFov)
            throws CameraAccessException {
        int bestId = -1;
        float widestFov = baseFov;
        for (String id : cameraIds) {
            if (facingBackCameraId.equals(id)) continue;
            Integer parsedId = parseCamera1Id(id);
            // A candidate must be a valid Camera1 id that differs from the base and faces back in
            // Camera1. It must also face back in Camera2, which is checked below.
            if (parsedId == null || parsedId == facingBackId || !isBackCamera1(parsedId)) continue;
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            if (!isBackFacing(characteristics)) continue;
            float fov = fieldOfViewDegrees(characteristics);
            if (fov > widestFov) {
                widestFov = fov;
                bestId = parsedId;
            }
        }
        if (bestId < 0 || widestFov < baseFov + MIN_WIDE_ANGLE_DELTA_DEGREES) return Camera1Choice.none();
        return Camera1Choice.ofCamera(bestId);
    }

    /**
     * Unlike the Camera1 search, this accepts any back-facing Camera2 id with JPEG and recorder
     * outputs, numeric or not.
     */
    private static Camera2Choice findWideCamera2(CameraManager manager, String[] cameraIds, String facingBackCameraId,
                                                 CameraCharacteristics baseCharacteristics) throws CameraAccessException {
        float baseFov = fieldOfViewDegrees(baseCharacteristics);
        if (baseFov <= 0f) return Camera2Choice.none();

        String bestId = null;
        float widestFov = baseFov;
        for (String id : cameraIds) {
            if (facingBackCameraId.equals(id)) continue;
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            if (!isBackFacing(characteristics) || !hasStreamOutputs(characteristics)) continue;
            float fov = fieldOfViewDegrees(characteristics);
            if (fov > widestFov) {
                widestFov = fov;
                bestId = id;
            }
        }
        if (bestId == null || widestFov < baseFov + MIN_WIDE_ANGLE_DELTA_DEGREES) return Camera2Choice.none();
        // A separate physical camera is opened at its native zoom, so the ratio is 1.
        return Camera2Choice.ofCamera2(bestId, 1f);
    }

    private static Camera1Choice findWideFromPhysicalIds(CameraManager manager, int baseCameraId,
                                                         CameraCharacteristics baseCharacteristics, float baseFov)
            throws CameraAccessException {
        // supportsLogicalMultiCamera is false below Android P, which also guards the call to
        // getPhysicalCameraIds.
        if (!supportsLogicalMultiCamera(baseCharacteristics)) return Camera1Choice.none();
        int bestId = -1;
        float widestFov = baseFov;
        for (String physicalId : baseCharacteristics.getPhysicalCameraIds()) {
            Integer parsedId = parseCamera1Id(physicalId);
            // Physical ids are accepted only if they are valid back-facing Camera1 ids. Their
            // Camera2 facing is not checked here.
            if (parsedId == null || parsedId == baseCameraId || !isBackCamera1(parsedId)) continue;
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(physicalId);
            float fov = fieldOfViewDegrees(characteristics);
            if (fov > widestFov) {
                widestFov = fov;
                bestId = parsedId;
            }
        }
        if (bestId < 0 || widestFov < baseFov + MIN_WIDE_ANGLE_DELTA_DEGREES) return Camera1Choice.none();
        return Camera1Choice.ofCamera(bestId);
    }

    public static Camera1Choice detectCamera1Wide(Context context) {
        if (!hasCameraPermission(context)) return Camera1Choice.none();
        int facingBackId = findCameraIdByFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        if (facingBackId < 0) return Camera1Choice.none();

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) return Camera1Choice.none();

        try {
            String[] cameraIds = manager.getCameraIdList();
            String facingBackCameraId = findUsableCameraId(manager, cameraIds, facingBackId);
            if (facingBackCameraId == null) return Camera1Choice.none();
            CameraCharacteristics baseCharacteristics = manager.getCameraCharacteristics(facingBackCameraId);
            float baseFov = fieldOfViewDegrees(baseCharacteristics);
            if (baseFov <= 0f) return Camera1Choice.none();

            // A physical lens inside the logical main camera is preferred. Only when none is found
            // wide enough are all listed camera ids scanned.
            Camera1Choice physicalWideChoice = findWideFromPhysicalIds(
                    manager,
                    facingBackId,
                    baseCharacteristics,
                    baseFov
            );
            if (physicalWideChoice.isEnabled()) return physicalWideChoice;

            return findWideCamera1(manager, cameraIds, facingBackId, facingBackCameraId, baseFov);
        } catch (CameraAccessException | RuntimeException e) {
            Log.w(TAG, "Unable to inspect Camera1 wide-angle metadata safely", e);
            return Camera1Choice.none();
        }
    }

    public static Camera2Choice detectCamera2Wide(Context context) {
        if (!hasCameraPermission(context)) return Camera2Choice.none();
        int facingBackId = findCameraIdByFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        if (facingBackId < 0) return Camera2Choice.none();

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) return Camera2Choice.none();

        try {
            String[] cameraIds = manager.getCameraIdList();
            String facingBackCameraId = findUsableCameraId(manager, cameraIds, facingBackId);
            if (facingBackCameraId == null) return Camera2Choice.none();
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(facingBackCameraId);
            // CONTROL_ZOOM_RATIO_RANGE exists only from Android R. A logical camera that can zoom
            // out is used directly instead of switching to another lens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && supportsLogicalMultiCamera(characteristics)
                    && hasStreamOutputs(characteristics)) {
                Range<Float> zoomRange = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                // Example: a lower bound of 0.6 returns the main id with ratio 0.6. A lower bound
                // of 0.995 is not below 0.99, so the lens search runs instead.
                if (zoomRange != null && zoomRange.getLower() < 0.99f) {
                    return Camera2Choice.ofCamera2(facingBackCameraId, zoomRange.getLower());
                }
            }
            return findWideCamera2(manager, cameraIds, facingBackCameraId, characteristics);
        } catch (CameraAccessException | RuntimeException e) {
            Log.w(TAG, "Unable to inspect Camera2 wide-angle metadata safely", e);
            return Camera2Choice.none();
        }
    }

    public static synchronized void migrateWideAnglePrefs(Context context, SharedPreferences prefs) {
        // A missing permission returns before the version is stamped, so migration runs again on a
        // later call once the camera permission is granted.
        if (prefs.getInt("spWideAngleMigrationVersion", 0) >= WIDE_ANGLE_MIGRATION_VERSION) return;
        // Migration probes lens candidates only if the camera permission is already granted.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) return;

        // Lenses are probed only when the old dual setting was on. Otherwise both wide options are
        // stored as disabled.
        boolean oldDualEnabled = prefs.getBoolean("spDual", false);
        Camera1Choice photoWide = oldDualEnabled
                ? detectCamera1Wide(context)
                : Camera1Choice.none();
        Camera2Choice videoWide = oldDualEnabled
                ? detectCamera2Wide(context)
                : Camera2Choice.none();

        // The old dual keys are removed in the same edit that stamps the version, so the
        // conversion happens only once.
        SharedPreferences.Editor editor = prefs.edit()
                .putInt("spWideAngleMigrationVersion", WIDE_ANGLE_MIGRATION_VERSION)
                .putBoolean("spPhotoWideEnabled", photoWide.isEnabled())
                .putBoolean("spVideoWideEnabled", videoWide.isEnabled())
                .remove("spDual")
                .remove("spDualCamID")
                .remove("spDualCamera2Id")
                .remove("spDualCamera2ZoomRatio")
                .remove("spDualSelectionVersion");
        if (photoWide.isEnabled()) {
            editor.putInt("spPhotoWideCamera1Id", photoWide.getCameraId());
        } else {
            editor.remove("spPhotoWideCamera1Id");
        }
        // A video choice without a camera id is stored as disabled, and its id and zoom keys are
        // removed.
        if (videoWide.isEnabled() && videoWide.getCameraId() != null) {
            editor.putString("spVideoWideCamera2Id", videoWide.getCameraId())
                    .putFloat("spVideoWideCamera2ZoomRatio", videoWide.getZoomRatio());
        } else {
            editor.remove("spVideoWideCamera2Id").remove("spVideoWideCamera2ZoomRatio");
        }
        editor.apply();
    }

    /**
     * Returns the first id with the requested facing, or -1. Ids whose info cannot be read are
     * logged and skipped.
     */
    private static int findCameraIdByFacing(int facing) {
        int count = Camera.getNumberOfCameras();
        for (int id = 0; id < count; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            try {
                Camera.getCameraInfo(id, info);
                if (info.facing == facing) return id;
            } catch (RuntimeException e) {
                Log.w(TAG, "Unable to read Camera1 info for id " + id, e);
            }
        }
        return -1;
    }

    /**
     * The Camera1 id is tried first as a Camera2 string id. If it is not listed or not usable, the
     * first back camera in list order with JPEG and recorder outputs is returned, which may be a
     * different camera.
     */
    private static String findUsableCameraId(CameraManager manager, String[] cameraIds, int preferredId)
            throws CameraAccessException {
        String preferredCameraId = String.valueOf(preferredId);
        if (java.util.Arrays.asList(cameraIds).contains(preferredCameraId)) {
            CameraCharacteristics preferredCharacteristics = manager.getCameraCharacteristics(preferredCameraId);
            if (isBackFacing(preferredCharacteristics) && hasStreamOutputs(preferredCharacteristics)) {
                return preferredCameraId;
            }
        }
        for (String id : cameraIds) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            if (isBackFacing(characteristics) && hasStreamOutputs(characteristics)) return id;
        }
        return null;
    }

    public static int getPhotoWideCamera1Id(Context context, SharedPreferences prefs) {
        migrateWideAnglePrefs(context, prefs);
        int cameraId = prefs.getInt("spPhotoWideCamera1Id", -1);
        // A saved id that is no longer a back-facing Camera1 camera is reported as -1, the same as
        // no saved id.
        return isBackCamera1(cameraId) ? cameraId : -1;
    }

    public static VideoWideSelection getVideoWideSelection(Context context, SharedPreferences prefs) {
        migrateWideAnglePrefs(context, prefs);
        String cameraId = prefs.getString("spVideoWideCamera2Id", null);
        // With no saved ratio the default of 1 is used, which needs no zoom-range check below.
        float zoomRatio = prefs.getFloat("spVideoWideCamera2ZoomRatio", 1f);
        if (cameraId == null || zoomRatio <= 0f) return null;

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) return null;
        try {
            if (!java.util.Arrays.asList(manager.getCameraIdList()).contains(cameraId)) return null;
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            if (!isBackFacing(characteristics) || !hasStreamOutputs(characteristics)) return null;

            // Ratios below 1 must lie within the camera's zoom range and need Android R for that
            // range. Ratios of 1 or more are not range-checked.
            if (zoomRatio < 1f) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
                Range<Float> zoomRange = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                if (zoomRange == null || zoomRatio < zoomRange.getLower() || zoomRatio > zoomRange.getUpper()) {
                    return null;
                }
            }
            return new VideoWideSelection(cameraId, zoomRatio);
        } catch (CameraAccessException | RuntimeException e) {
            Log.w(TAG, "Saved video wide-angle camera is no longer available", e);
            return null;
        }
    }

    private static boolean hasCameraPermission(Context context) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isBackCamera1(int cameraId) {
        // The id is range-checked before getCameraInfo, so a negative id such as the default -1
        // returns false without a call.
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) return false;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraId, cameraInfo);
            return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to validate Camera1 id " + cameraId, e);
            return false;
        }
    }

    private static boolean supportsLogicalMultiCamera(CameraCharacteristics characteristics) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (capabilities == null) return false;
        for (int capability : capabilities) {
            if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPhotoWideEnabled(Context context, SharedPreferences prefs) {
        migrateWideAnglePrefs(context, prefs);
        // True only when the flag is set and the saved id still passes getPhotoWideCamera1Id's
        // hardware check.
        return prefs.getBoolean("spPhotoWideEnabled", false)
                && getPhotoWideCamera1Id(context, prefs) >= 0;
    }

    private static boolean isBackFacing(CameraCharacteristics characteristics) {
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        return facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
    }

    public static boolean isVideoWideEnabled(Context context, SharedPreferences prefs) {
        migrateWideAnglePrefs(context, prefs);
        // Both the flag and a currently valid saved camera and zoom ratio are required.
        return prefs.getBoolean("spVideoWideEnabled", false)
                && getVideoWideSelection(context, prefs) != null;
    }

    /**
     * Returns null for non-numeric ids and for numbers outside the Camera1 range. Example: "5" on
     * a device with four Camera1 cameras gives null.
     */
    private static Integer parseCamera1Id(String cameraId) {
        try {
            int parsedId = Integer.parseInt(cameraId);
            if (parsedId >= 0 && parsedId < Camera.getNumberOfCameras()) return parsedId;
        } catch (NumberFormatException ignored) {
        }
        return null;
    }

    public static void savePhotoWideChoice(SharedPreferences prefs, Camera1Choice choice) {
        // A disabled choice clears the stored id, and the version is still stamped through
        // disablePhotoWide.
        if (!choice.isEnabled()) {
            disablePhotoWide(prefs);
            return;
        }
        prefs.edit()
                .putInt("spWideAngleMigrationVersion", WIDE_ANGLE_MIGRATION_VERSION)
                .putBoolean("spPhotoWideEnabled", true)
                .putInt("spPhotoWideCamera1Id", choice.getCameraId())
                .apply();
    }

    public static void saveVideoWideChoice(SharedPreferences prefs, Camera2Choice choice) {
        // An enabled choice without an id is saved as disabled.
        if (!choice.isEnabled() || choice.getCameraId() == null) {
            disableVideoWide(prefs);
            return;
        }
        prefs.edit()
                .putInt("spWideAngleMigrationVersion", WIDE_ANGLE_MIGRATION_VERSION)
                .putBoolean("spVideoWideEnabled", true)
                .putString("spVideoWideCamera2Id", choice.getCameraId())
                .putFloat("spVideoWideCamera2ZoomRatio", choice.getZoomRatio())
                .apply();
    }

    /**
     * A camera counts as usable only if it offers at least one JPEG size and at least one
     * MediaRecorder size.
     */
    private static boolean hasStreamOutputs(CameraCharacteristics characteristics) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) return false;
        Size[] jpegOutputs = map.getOutputSizes(ImageFormat.JPEG);
        Size[] recorderOutputs = map.getOutputSizes(MediaRecorder.class);
        return jpegOutputs != null && jpegOutputs.length > 0
                && recorderOutputs != null && recorderOutputs.length > 0;
    }

    /**
     * Built only through none(), which holds -1, or ofCamera. ofCamera does not validate the id it
     * is given.
     */
    public static final class Camera1Choice {
        private final boolean enabled;
        private final int cameraId;

        private Camera1Choice(boolean enabled, int cameraId) {
            this.enabled = enabled;
            this.cameraId = cameraId;
        }

        static Camera1Choice none() {
            return new Camera1Choice(false, -1);
        }

        static Camera1Choice ofCamera(int cameraId) {
            return new Camera1Choice(true, cameraId);
        }

        public boolean isEnabled() {
            return enabled;
        }

        int getCameraId() {
            return cameraId;
        }
    }

    /**
     * none() carries a null id and ratio 1. ofCamera2 stores whatever id and ratio it is given.
     */
    public static final class Camera2Choice {
        private final boolean enabled;
        private final String cameraId;
        private final float zoomRatio;

        private Camera2Choice(boolean enabled, String cameraId, float zoomRatio) {
            this.enabled = enabled;
            this.cameraId = cameraId;
            this.zoomRatio = zoomRatio;
        }

        static Camera2Choice none() {
            return new Camera2Choice(false, null, 1f);
        }

        static Camera2Choice ofCamera2(String cameraId, float zoomRatio) {
            return new Camera2Choice(true, cameraId, zoomRatio);
        }

        public boolean isEnabled() {
            return enabled;
        }

        String getCameraId() {
            return cameraId;
        }

        float getZoomRatio() {
            return zoomRatio;
        }
    }

    /**
     * Its private constructor lets only WideAngleSupport create it, and the only creation shown
     * here is in getVideoWideSelection after its checks pass.
     */
    public static final class VideoWideSelection {
        private final String cameraId;
        private final float zoomRatio;

        private VideoWideSelection(String cameraId, float zoomRatio) {
            this.cameraId = cameraId;
            this.zoomRatio = zoomRatio;
        }

        String getCameraId() {
            return cameraId;
        }

        float getZoomRatio() {
            return zoomRatio;
        }
    }
}
