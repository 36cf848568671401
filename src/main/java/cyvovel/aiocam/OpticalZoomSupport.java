/*
 * Finds a camera that can do optical zoom for video recording and stores the result in
 * SharedPreferences. detect walks the camera list on Android 11 and later. It returns the first
 * camera that faces back, is a logical multi-camera, can record through MediaRecorder, reaches at
 * least 1.5x zoom and has both a wide and a tele physical lens. Otherwise it returns a disabled
 * state. saveOpticalZoomState writes a detected state under the "spOpticalZoom" keys, and the
 * getters and setOpticalZoomSelectedRatio read those keys back. Stored ratios are clamped again on
 * every read, so a later call always sees min ≥ 0.1, max ≥ min and a selected ratio within [min,
 * max].
 */
package cyvovel.aiocam;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import java.util.Set;

public abstract class OpticalZoomSupport {
	private static final String TAG = "OpticalZoomSupport";

	/**
	 * Immutable result of detect. A disabled state carries a null camera id and a 1x-to-1x range.
	 */
	public static final class OpticalZoomState {
		private final boolean enabled;
		private final String cameraId;
		private final float minRatio;
		private final float maxRatio;

		private OpticalZoomState(boolean enabled, String cameraId,
								 float minRatio, float maxRatio) {
			this.enabled = enabled;
			this.cameraId = cameraId;
			this.minRatio = minRatio;
			this.maxRatio = maxRatio;
		}

		static OpticalZoomState unavailable() {
			return new OpticalZoomState(false, null, 1f, 1f);
		}

		static OpticalZoomState create(String cameraId, float minRatio, float maxRatio) {
			return new OpticalZoomState(true, cameraId, minRatio, maxRatio);
		}

		public boolean isEnabled() {
			return enabled;
		}

		String getCameraId() {
			return cameraId;
		}

		float getMinRatio() {
			return minRatio;
		}

		float getMaxRatio() {
			return maxRatio;
		}
	}

	/**
	 * Any CameraAccessException or RuntimeException while reading metadata gives a disabled state,
	 * never a partly checked one. The Android 11 (API 30) floor matches CONTROL_ZOOM_RATIO_RANGE,
	 * which that level introduced.
	 */
	public static OpticalZoomState detect(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			return OpticalZoomState.unavailable();
		}
		CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		if (manager == null) {
			return OpticalZoomState.unavailable();
		}
		try {
			for (String cameraId : manager.getCameraIdList()) {
				CameraCharacteristics chars = manager.getCameraCharacteristics(cameraId);
				// Cameras must pass all three checks before their zoom range or physical lenses
				// are read.
				if (!isBackFacing(chars) || !isLogicalMultiCamera(chars) || !supportsVideoOutput(chars)) {
					continue;
				}
				Range<Float> zoomRange = chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
				// A range that tops out below 1.5x, say 1.0 to 1.2, is skipped even if the camera
				// has several lenses.
				if (zoomRange == null || zoomRange.getUpper() < 1.5f) {
					continue;
				}
				if (hasWideAndTelePhysicalCameras(manager, chars)) {
					return OpticalZoomState.create(cameraId, zoomRange.getLower(), zoomRange.getUpper());
				}
			}
		} catch (CameraAccessException | RuntimeException e) {
			Log.w(TAG, "Unable to inspect optical zoom metadata safely", e);
			return OpticalZoomState.unavailable();
		}
		return OpticalZoomState.unavailable();
	}

	private static boolean isBackFacing(CameraCharacteristics chars) {
		Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
		return facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
	}

	private static boolean isLogicalMultiCamera(CameraCharacteristics chars) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			return false;
		}
		int[] capabilities = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
		if (capabilities == null) {
			return false;
		}
		for (int capability : capabilities) {
			if (capability == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each lens is turned into a full-frame equivalent focal length. Lenses at 40 mm or less count
	 * as wide, and 50 mm or more as tele. A lens between them counts as neither, and a lens with
	 * missing data is skipped. Example: 26 mm and 77 mm lenses give true; 26 mm and 45 mm give
	 * false. Fewer than two physical ids gives false at once.
	 */
	private static boolean hasWideAndTelePhysicalCameras(CameraManager manager,
														 CameraCharacteristics logicalChars) throws CameraAccessException {
		Set<String> physicalIds = logicalChars.getPhysicalCameraIds();
		if (physicalIds.size() < 2) {
			return false;
		}
		boolean hasWide = false;
		boolean hasTele = false;
		for (String physicalId : physicalIds) {
			CameraCharacteristics physicalChars = manager.getCameraCharacteristics(physicalId);
			float equivalentFocalLength = getEquivalentFocalLength(physicalChars);
			if (equivalentFocalLength <= 0f) {
				continue;
			}
			hasWide = hasWide || equivalentFocalLength <= 40f;
			hasTele = hasTele || equivalentFocalLength >= 50f;
		}
		return hasWide && hasTele;
	}

	/**
	 * Scales the longest listed focal length by 36 mm over the sensor width. A 6.0 mm lens on a
	 * 7.2 mm wide sensor gives 36 × 6 / 7.2 = 30 mm, which counts as wide. Missing, empty or
	 * non-positive data gives -1, which callers skip.
	 */
	private static float getEquivalentFocalLength(CameraCharacteristics chars) {
		float[] focalLengths = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
		SizeF sensorSize = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
		if (focalLengths == null || focalLengths.length == 0 || sensorSize == null
			|| sensorSize.getWidth() <= 0f) {
			return -1f;
		}
		float maxFocalLength = 0f;
		for (float focalLength : focalLengths) {
			if (focalLength > maxFocalLength) {
				maxFocalLength = focalLength;
			}
		}
		if (maxFocalLength <= 0f) {
			return -1f;
		}
		float fullFrameWidth = 36f;
		return (fullFrameWidth * maxFocalLength) / sensorSize.getWidth();
	}

	private static boolean supportsVideoOutput(CameraCharacteristics chars) {
		StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		if (map == null) {
			return false;
		}
		// Video support means at least one output size for a MediaRecorder surface.
		Size[] sizes = map.getOutputSizes(MediaRecorder.class);
		return sizes != null && sizes.length > 0;
	}

	public static boolean isOpticalZoomEnabled(SharedPreferences prefs) {
		return prefs.getBoolean("spOpticalZoomEnabled", false);
	}

	static String getOpticalZoomCameraId(SharedPreferences prefs) {
		return prefs.getString("spOpticalZoomCameraId", null);
	}

	static float getOpticalZoomMinRatio(SharedPreferences prefs) {
		// An unset or tiny stored minimum becomes 1 or 0.1. For example, a stored 0.05 reads as
		// 0.1.
		return Math.max(0.1f, prefs.getFloat("spOpticalZoomMinRatio", 1f));
	}

	static float getOpticalZoomMaxRatio(SharedPreferences prefs) {
		// Keeps max from falling below min. A stored max of 0.5 with a min of 1 reads as 1.
		return Math.max(getOpticalZoomMinRatio(prefs),
			prefs.getFloat("spOpticalZoomMaxRatio", 1f));
	}

	static float getOpticalZoomSelectedRatio(SharedPreferences prefs) {
		float min = getOpticalZoomMinRatio(prefs);
		float max = getOpticalZoomMaxRatio(prefs);
		// Clamped on read as well as on write, so stale values stay in range after the stored
		// limits change.
		return clamp(prefs.getFloat("spOpticalZoomSelectedRatio", 1f), min, max);
	}

	public static void saveOpticalZoomState(SharedPreferences prefs, OpticalZoomState state) {
		// A disabled state, or one without a camera id, wipes every key instead of writing partial
		// data.
		if (!state.isEnabled() || state.getCameraId() == null) {
			clearOpticalZoomPrefs(prefs);
			return;
		}
		prefs.edit()
			.putBoolean("spOpticalZoomEnabled", true)
			.putString("spOpticalZoomCameraId", state.getCameraId())
			.putFloat("spOpticalZoomMinRatio", state.getMinRatio())
			.putFloat("spOpticalZoomMaxRatio", state.getMaxRatio())
			.putFloat("spOpticalZoomSelectedRatio",
				clamp(1f, state.getMinRatio(), state.getMaxRatio()))
			.apply();
	}

	/**
	 * Clamps against the stored range. Before any state is saved, the defaults make that range 1
	 * to 1, so every ratio becomes 1.
	 */
	static void setOpticalZoomSelectedRatio(SharedPreferences prefs, float ratio) {
		prefs.edit()
			.putFloat("spOpticalZoomSelectedRatio",
				clamp(ratio, getOpticalZoomMinRatio(prefs), getOpticalZoomMaxRatio(prefs)))
			.apply();
	}

	/**
	 * The enabled flag is written as false rather than removed, which reads the same as the
	 * missing-key default.
	 */
	public static void clearOpticalZoomPrefs(SharedPreferences prefs) {
		prefs.edit()
			.putBoolean("spOpticalZoomEnabled", false)
			.remove("spOpticalZoomCameraId")
			.remove("spOpticalZoomMinRatio")
			.remove("spOpticalZoomMaxRatio")
			.remove("spOpticalZoomSelectedRatio")
			.apply();
	}

	/**
	 * If min exceeds max, min wins. The getters above keep max ≥ min, so this does not happen
	 * through them.
	 */
	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(value, max));
	}
}
