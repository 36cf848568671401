/*
 * Hosts a live preview for the legacy Camera API in a SurfaceView and keeps one camera handle and
 * holder in static fields shared by every instance. The surface lifecycle drives the order of
 * calls: surfaceCreated opens the camera chosen from shared preferences, surfaceChanged applies
 * parameters and starts the preview, and surfaceDestroyed releases it. When a wide-angle rear
 * camera is opened, frame callbacks are held back by a self re-arming one-shot warm-up until
 * enough bright frames have arrived. A counter that rises on every preview start and release lets
 * callbacks from an earlier session notice they are stale and drop their frame.
 */
package cyvovel.aiocam;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

/**
 * Registers itself as the holder callback, so the system's surface events, not the caller, decide
 * when the camera is opened, started and released.
 */
public class PreviewView extends SurfaceView implements SurfaceHolder.Callback {

    private final String logTag = "MyCameraSurfaceView";

    /**
     * Static, so every PreviewView reads and replaces the same handle; null whenever no camera is
     * open.
     */
    private static Camera camera; // Camera 객체
    /**
     * Reassigned by each constructor; restartPreview and getmHolder use this field rather than the
     * holder passed to the callbacks.
     */
    private static SurfaceHolder holder;

    SharedPreferences preferences;

    //Camera openSettings
    //***************************************************
    public static int cameraDegree;         // Camera Degree
    /**
     * Stays -1 until a camera opens, and is not reset by releaseCamera.
     */
    private static int cameraId = -1;
    private boolean previewing = false;
    private boolean wideAngleActive = false;
    /**
     * Starts true, so callbacks register directly until a wide-angle preview has started.
     */
    private boolean warmUpDone = true;
    /**
     * Incremented by onPreviewStarted and releaseCamera; warm-up callbacks capture the value at
     * arming time and ignore frames once it has moved on.
     */
    private int previewGeneration = 0;
    /**
     * Counts frames seen by the warm-up chain since the last preview start.
     */
    private int frameCount = 0;
    private long previewStartTime = 0L;
    public int defaultCam;                  // 초기에 킬 카메라 선택 0:back or 1:front
    public int burst;
    public int timer;
    public boolean flash;
    public boolean autoFocus = false;
    public boolean recordingEnabled;
    /**
     * Last zoom ratio actually applied, as a multiplier where 1.0 means no zoom; returned
     * unchanged when a zoom request cannot be applied.
     */
    private float zoomLevel = 1f;

    /**
     * Raw lists filled by setCameraParameter from the open camera; their elements are Camera.Size.
     */
    public List previewSizes;
    public List pictureSizes;
    private Camera.Size pictureSize;
    private Camera.Size previewSize;

    private Context context;

    /**
     * Preferences load before the holder callback is added, so defaultCam, flash and autoFocus are
     * set before surfaceCreated can run.
     */
    public PreviewView(Context context) {
        super(context);
        this.context = context;

        loadPreferences();

        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Returns the index of the first camera whose facing equals defaultCam. For example, with a
     * back camera at 0 and a front camera at 1, an argument of 1 gives 1. If no camera matches,
     * the argument itself is returned as the id.
     */
    public static int findCameraId(int defaultCam){
        int cameraCount = 0;

        cameraCount = Camera.getNumberOfCameras();

        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(camIdx, cameraInfo);

            if (cameraInfo.facing == defaultCam) {
                return camIdx;
            }
        }

        return defaultCam;
    }


    /**
     * Computes the clockwise rotation for the preview from the sensor's mounting angle and the
     * current display rotation. For a back camera mounted at 90 with the display at 90 the result
     * is (90 - 90 + 360) % 360 = 0. For a front camera mounted at 270 with the display at 0 it is
     * (270 + 0) % 360 = 270, mirrored to (360 - 270) % 360 = 90.
     */
    private void applyDisplayOrientation(int cameraId, Camera targetCamera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int rotation = 0;

        // Without an Activity there is no window to query, so the display is treated as unrotated.
        if (context instanceof Activity) {
            rotation = ((Activity) context).getWindowManager()
                    .getDefaultDisplay()
                    .getRotation();
        }

        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            // Mirrors the angle to offset the front camera's flipped preview; the outer modulo
            // turns 360 into 0.
            result = (360 - result) % 360;
        } else {
            // Adding 360 before the modulo keeps the result non-negative when the display rotation
            // exceeds the sensor angle.
            result = (info.orientation - degrees + 360) % 360;
        }

        targetCamera.setDisplayOrientation(result);
    }


    /**
     * Picks the supported preview size with the greatest width; because the test is >=, the later
     * entry wins a tie. An empty list makes get(0) throw, and setCameraParameter catches that.
     */
    private Camera.Size pickLargestPreviewSize(Camera targetCamera) {
        Camera.Parameters params = targetCamera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();

        int bestIndex = 0;
        int bestWidth = 0;

        int index = 0;
        for (Camera.Size s : sizes) {
            Log.i("CameraSizeInfo", String.format("Supported Preview Size (%d, %d)", s.width, s.height));
            if (s.width >= bestWidth) {
                bestWidth = s.width;
                bestIndex = index;
            }
            index += 1;
        }

        return sizes.get(bestIndex);
    }

    /**
     * Reads the parameters once, edits the copy, and writes it back with a single setParameters at
     * the end. Any exception on the way is logged, and the camera keeps its earlier parameters
     * because the write is never reached. Each branch that can set a focus mode also records in
     * spEnableFocus whether that mode was available.
     */
    private void setCameraParameter(Camera targetCamera) {
        if (targetCamera == null) {
            Log.e(logTag, "setCameraParameter: camera is null");
            return;
        }

        try {
            Camera.Parameters params = targetCamera.getParameters();
            previewSizes = params.getSupportedPreviewSizes();
            pictureSizes = params.getSupportedPictureSizes();

            List<String> focusModes = params.getSupportedFocusModes();
            if (autoFocus){
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("spEnableFocus", true);
                    editor.apply();                 // autofocus
                }else{
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("spEnableFocus", false);
                    editor.apply();
                }
            }else{
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("spEnableFocus", true);
                    editor.apply();                 // continuous
                }
            }

            // 가장 큰 미리보기 크기를 기준으로 previewSize를 설정.
            previewSize  = pickLargestPreviewSize(targetCamera);
            // findClosestSize uses only the height and the 16:9 shape, not the width. For example,
            // if the largest preview is 1920x1080 and the picture sizes are 4000x3000, 3840x2160
            // and 1920x1080, the 16:9 candidates are 3840x2160 (height off by 1080) and 1920x1080
            // (off by 0), so the picture size becomes 1920x1080.
            previewSize  = findClosestSize(previewSizes, previewSize.width, previewSize.height);
            pictureSize  = findClosestSize(pictureSizes, previewSize.width, previewSize.height);

            // Preview and picture sizes are written together only when a picture size was found.
            if (pictureSize  != null){
                params.setPreviewSize(previewSize.width, previewSize.height);
                params.setPictureSize(pictureSize.width, pictureSize.height);
            }

            // Checks the preferred facing, not the opened id, so a wide-angle rear camera also
            // gets the flash setting. A mode the device does not list is left unchanged.
            if (defaultCam == Camera.CameraInfo.CAMERA_FACING_BACK) {
                List<String> flashModes = params.getSupportedFlashModes();
                if (flashModes != null) {
                    if (flash && flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    } else if (!flash && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                }
            }

            // Restores the zoom ratio saved under spZoomLevel, defaulting to 1x, and snaps it to a
            // ratio the camera supports.
            zoomLevel = applyZoom(params,
                    preferences.getFloat("spZoomLevel", 1f));

            targetCamera.setParameters(params);
        } catch (Exception e) {
            Log.e(logTag, "setCameraParameter 실패: " + e.getMessage());
        }
    }

    /**
     * Ratios from getZoomRatios are in hundredths (100 means 1x). The request is converted to
     * hundredths, raised to at least 100, and matched to the nearest listed ratio. For example,
     * with ratios [100, 150, 200, 300] and a request of 1.8, the target is 180 and the distances
     * are 80, 30, 20 and 120, so index 2 is chosen and 2.0 is returned. Only params is changed, so
     * the caller must still call setParameters.
     */
    private float applyZoom(Camera.Parameters params, float requestedRatio) {
        if (params == null || !params.isZoomSupported()) {
            return 1f;
        }

        List<Integer> ratios = params.getZoomRatios();
        int maxZoom = params.getMaxZoom();
        if (ratios == null || ratios.isEmpty() || maxZoom <= 0) {
            return 1f;
        }

        // Limits the scan to indexes that exist both in the ratio list and within the zoom range.
        int safeMaxIndex = Math.min(maxZoom, ratios.size() - 1);
        int requestedGain = Math.max(100, Math.round(requestedRatio * 100f));
        int bestIndex = 0;
        int bestDistance = Integer.MAX_VALUE;

        for (int index = 0; index <= safeMaxIndex; index++) {
            int distance = Math.abs(ratios.get(index) - requestedGain);
            // Because the comparison is strict, the lower index wins when two ratios are equally
            // close.
            if (distance < bestDistance) {
                bestDistance = distance;
                bestIndex = index;
            }
        }

        params.setZoom(bestIndex);
        return ratios.get(bestIndex) / 100f;
    }

    /**
     * Answers false while no camera is open or if reading parameters throws.
     */
    public boolean supportsZoom() {
        Camera targetCamera = camera;
        if (targetCamera == null) {
            return false;
        }

        try {
            Camera.Parameters params = targetCamera.getParameters();
            return params.isZoomSupported() && params.getMaxZoom() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Returns the ratio actually applied, which may differ from the request; on failure the
     * previous zoomLevel is returned and kept.
     */
    public float setDigitalZoom(float requestedRatio) {
        Camera targetCamera = camera;
        if (targetCamera == null) {
            return zoomLevel;
        }

        try {
            Camera.Parameters params = targetCamera.getParameters();
            float appliedRatio = applyZoom(params, requestedRatio);
            targetCamera.setParameters(params);
            zoomLevel = appliedRatio;
            return appliedRatio;
        } catch (RuntimeException e) {
            Log.w(logTag, "Unable to apply Camera1 digital zoom", e);
            return zoomLevel;
        }
    }

    /**
     * Treats the first width*height bytes of the frame as the luminance plane, as in the default
     * NV21 preview format. It samples about 1024 evenly spaced bytes and calls the frame dark when
     * their average is at most 4 out of 255. For 1920x1080 the step is 2073600 / 1024 = 2025,
     * giving 1024 samples. Missing data counts as dark, but an unknown size or a failure counts as
     * bright so the warm-up is not held back.
     */
    private boolean isDarkFrame(byte[] data, Camera targetCamera) {
        if (data == null || data.length == 0 || targetCamera == null) {
            return true;
        }

        try {
            Camera.Size size = targetCamera.getParameters().getPreviewSize();
            if (size == null) {
                return false;
            }

            int expected = Math.min(data.length, size.width * size.height);
            int step = Math.max(1, expected / 1024);
            long total = 0;
            int samples = 0;
            for (int i = 0; i < expected; i += step) {
                total += data[i] & 0xff;
                samples += 1;
            }
            return samples > 0 && total / samples <= 4;
        } catch (RuntimeException e) {
            Log.w(logTag, "Could not inspect wide-angle preview luminance", e);
            return false;
        }
    }
    //****************************************************

    //****************************************************
    //methods for Standard Camera
    //****************************************************

    public int getCameraId() {
        // Reports the last opened camera id, including after release.
        return cameraId;
    }

    /**
     * Persists the choice, then applies FLASH_MODE_ON to the open back camera, which fires the
     * flash at capture. Devices that reject the mode keep their previous setting.
     */
    public void setFlash(boolean flash) {
        this.flash = flash;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("spFlash", this.flash);
        editor.apply();

        // Apply to the active defaultCam (0 = back, 1 = front)
        if (defaultCam == Camera.CameraInfo.CAMERA_FACING_BACK && camera != null) {
            try {
                Camera.Parameters p = camera.getParameters();
                if (flash) {
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                } else {
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                camera.setParameters(p);
            } catch (Exception ignored) {
                // ignore if not supported
            }
        }
    }

    /**
     * While a wide-angle preview is running it reports success without restarting, so the warm-up
     * in progress is not reset. Otherwise a restart goes through onPreviewStarted, which advances
     * previewGeneration and invalidates any callbacks armed earlier.
     */
    public boolean restartPreview(){
        if (camera == null) {
            return false;
        }
        if (wideAngleActive && previewing) {
            return true;
        }

        try {
            try {
                // The preview may already be stopped, so a failure here must not prevent the
                // restart.
                camera.stopPreview();
            } catch (RuntimeException ignored) {
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            onPreviewStarted();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Camera getmCamera(){
        return camera;
    }

    public SurfaceHolder getmHolder(){return  holder;}

    /**
     * Before a wide-angle warm-up finishes, the caller's repeating callback is not installed
     * directly. A wrapper rides the warm-up chain instead, and once warm-up passes it installs the
     * real callback and hands it the first warmed frame, so that frame is not lost. The method
     * returns false when the warm-up cannot be armed, for example when no preview is running.
     */
    public boolean requestPreviewCallback(final Camera.PreviewCallback callback) {
        if (camera == null) {
            Log.i("CRITICAL", "mCamera == null");
            return false;
        }

        if (!wideAngleActive || warmUpDone) {
            try {
                camera.setPreviewCallback(callback);
                return true;
            } catch (RuntimeException e) {
                Log.e(logTag, "Failed to register burst preview callback", e);
                return false;
            }
        }

        // Wait for the wide-angle warm-up, then switch to the repeating callback
        return armWideAngleCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera source) {
                // Drops the frame if the camera was replaced after the wrapper was armed.
                if (source == null || camera != source) {
                    return;
                }

                source.setPreviewCallback(callback);
                callback.onPreviewFrame(data, source);
            }
        }, previewGeneration);
    }

    /**
     * Same gating as requestPreviewCallback, but the callback gets only the first frame after
     * warm-up.
     */
    public boolean requestOneShotPreview(final Camera.PreviewCallback callback) {
        if (camera == null) {
            Log.i("CRITICAL", "mCamera == null");
            return false;
        }

        if (!wideAngleActive || warmUpDone) {
            try {
                camera.setOneShotPreviewCallback(callback);
                return true;
            } catch (RuntimeException e) {
                Log.e(logTag, "Failed to register one-shot preview callback", e);
                return false;
            }
        } else {
            return armWideAngleCallback(callback, previewGeneration);
        }
    }

    /**
     * Prefers the wide-angle rear camera when it is enabled and differs from the default rear
     * camera. If that id is negative, the preference is switched off. If opening the wide camera
     * fails, the preference is switched off and the default camera is opened instead. If no camera
     * can be opened, spRecording is cleared and parameters are not applied.
     */
    public void openAndConfigureCamera() {
        // Cleared first so that a failed open never leaves the flag from a previous camera.
        wideAngleActive = false;
        int fallbackCameraId = findCameraId(defaultCam);
        if (fallbackCameraId < 0) {
            Toast.makeText(context, "There is no camera ID on your device", Toast.LENGTH_SHORT).show();
            return;
        }

        int selectedCameraId = fallbackCameraId;
        boolean usingWideAngle = false;

        if (defaultCam == Camera.CameraInfo.CAMERA_FACING_BACK
                && WideAngleSupport.isPhotoWideEnabled(context, preferences)) {
            int widePhotoCameraId = WideAngleSupport.getPhotoWideCamera1Id(context, preferences);
            if (widePhotoCameraId >= 0 && widePhotoCameraId != fallbackCameraId) {
                selectedCameraId = widePhotoCameraId;
                usingWideAngle = true;
            } else if (widePhotoCameraId < 0) {
                WideAngleSupport.disablePhotoWide(preferences);
                selectedCameraId = fallbackCameraId;
            }
        }

        camera = openCamera(selectedCameraId);
        if (camera != null) {
            cameraId = selectedCameraId;
            wideAngleActive = usingWideAngle;
        } else if (usingWideAngle) {
            Log.w(logTag, "Wide-angle camera open failed; falling back to default rear camera");
            WideAngleSupport.disablePhotoWide(preferences);
            camera = openCamera(fallbackCameraId);
            cameraId = fallbackCameraId;
            wideAngleActive = false;
        }
        if (camera == null) {
            preferences.edit().putBoolean("spRecording", false).apply();
            Log.e(logTag, "카메라를 열 수 없습니다. setCameraParameter 호출하지 않음.");
            return;
        }
        setCameraParameter(camera);
    }

    /**
     * Must follow every startPreview. It resets the warm-up counters and advances the generation,
     * then starts the warm-up chain with no callback when the wide-angle camera is active.
     */
    private void onPreviewStarted() {
        previewing = true;
        previewGeneration++;
        previewStartTime = SystemClock.elapsedRealtime();
        frameCount = 0;
        boolean needsWideAngleWarmUp = wideAngleActive;
        warmUpDone = !needsWideAngleWarmUp;
        if (needsWideAngleWarmUp) {
            armWideAngleCallback(null, previewGeneration);
        }
    }

    /**
     * Turns the RuntimeException thrown for a busy or missing camera into null.
     */
    private Camera openCamera(int candidateCameraId) {
        try {
            return Camera.open(candidateCameraId);
        } catch (RuntimeException e) {
            Log.e(logTag, "Camera " + candidateCameraId + " is not available", e);
            return null;
        }
    }

    /**
     * Each armed callback sees one frame and then re-arms itself, so frames are counted one at a
     * time. Warm-up ends once there have been at least 8 frames and 700 ms, and then also waits
     * while frames are dark, but only until 2000 ms. For example, a dark frame at frame 10 and 900
     * ms re-arms the callback, while a dark frame at 2100 ms ends the warm-up.
     */
    private boolean armWideAngleCallback(final Camera.PreviewCallback callback, final int generation) {
        final Camera activeCamera = camera;
        if (activeCamera == null || !previewing || generation != previewGeneration) {
            return false;
        }

        try {
            activeCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera source) {
                    // Ignores the frame if the camera changed, the preview stopped, or a newer
                    // preview session began after arming.
                    if (source == null
                            || source != camera
                            || !previewing
                            || generation != previewGeneration) {
                        return;
                    }

                    frameCount++;
                    long elapsedMs = SystemClock.elapsedRealtime() - previewStartTime;
                    boolean enoughFrames = frameCount >= 8 && elapsedMs >= 700L;
                    boolean stillDark = isDarkFrame(data, source) && elapsedMs < 2000L;
                    if (!enoughFrames || stillDark) {
                        armWideAngleCallback(callback, generation);
                        return;
                    }

                    // Once this flag is set, later requests register directly on the camera
                    // instead of going through this chain.
                    warmUpDone = true;
                    if (callback != null) {
                        callback.onPreviewFrame(data, source);
                    }
                }
            });
            return true;
        } catch (RuntimeException e) {
            Log.e(logTag, "Wide-angle preview warm-up failed", e);
            return false;
        }
    }

    /**
     * Failures are logged rather than thrown, so this can be called during teardown.
     */
    public void clearPreviewCallback(){
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
            } catch (RuntimeException e) {
                Log.w(logTag, "Could not clear burst preview callback", e);
            }
        }
    }

    /**
     * Makes two passes and compares only height against the target; the width argument is ignored.
     * The first pass accepts sizes whose ratio lies within 0.05 of 16:9: for example, 1280x720
     * (1.778) passes and 1440x1080 (1.333) does not. If no size passes, the second pass takes any
     * shape. On equal distances the earlier listed size wins, and a null or empty list yields
     * null.
     */
    public Camera.Size findClosestSize(List sizeList, int width, int height) {
        if (sizeList == null) return null;

        double targetRatio = 16.0 / 9.0;
        Camera.Size bestSize16_9 = null;
        double minDiff16_9 = Double.MAX_VALUE;

        // 1. 16:9 비율 찾기
        for (Object size : sizeList) {
            Camera.Size s = (Camera.Size) size;
            double ratio = (double) s.width / s.height;
            if (Math.abs(ratio - targetRatio) <= 0.05) {
                if (Math.abs(s.height - height) < minDiff16_9) {
                    minDiff16_9 = Math.abs(s.height - height);
                    bestSize16_9 = s;
                }
            }
        }
        if (bestSize16_9 != null) return bestSize16_9;

        // 2. fallback
        Camera.Size bestSizeAny = null;
        // Fallback pass: the closest height of any aspect ratio.
        double minDiffAny = Double.MAX_VALUE;
        for (Object size : sizeList) {
            Camera.Size s = (Camera.Size) size;
            if (Math.abs(s.height - height) < minDiffAny) {
                minDiffAny = Math.abs(s.height - height);
                bestSizeAny = s;
            }
        }
        return bestSizeAny;
    }

    /**
     * Turns on TORCH, which keeps the light on continuously, unlike the capture-time ON mode set
     * by setFlash. It only acts on the back camera preference, and errors from unsupported modes
     * are ignored.
     */
    public void setCameraFlash(boolean flash){
        if(defaultCam == Camera.CameraInfo.CAMERA_FACING_BACK) {
            if (camera == null) {
                try {
                    camera = getmCamera();
                } catch (Exception ignored) {
                }
            }

            if (camera != null) {
                try {
                    if (flash) {
                        Camera.Parameters p = camera.getParameters();
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(p);
                    } else {
                        Camera.Parameters p = camera.getParameters();
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(p);
                    }
                } catch (Exception ignored) {
                    // flash 미지원 / 파라미터 에러는 무시
                }
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes the view purely from the parent's measure specs, without matching the preview's
        // aspect ratio. With an UNSPECIFIED spec it falls back to the suggested minimum.
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opening here only attaches the display; the preview itself is started in surfaceChanged,
        // which the system calls after creation.
        openAndConfigureCamera();

        if (camera != null) {
            try {
                applyDisplayOrientation(cameraId, camera);
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.d(logTag, "Error setting camera preview: " + e.getMessage());
            }
        } else {
            Log.e(logTag, "카메라를 여는 데 실패했습니다. 액티비티를 종료합니다.");
            // Without a camera the screen is useless, so the hosting Activity is closed after the
            // message.
            Toast.makeText(context, ResourceIds.cameraOpenFailed, Toast.LENGTH_LONG).show();
            // Use instanceof pattern for safe cast
            if (context instanceof android.app.Activity) {
                ((android.app.Activity) context).finish();
            }
        }
    }

    public void loadPreferences(){
        // Load value from sharedPreferences
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Called by the constructor; calling it again updates these fields but does not
        // reconfigure a camera that is already open.
        cameraDegree = preferences.getInt("spCamDegree", 0);
        defaultCam = preferences.getInt("spDefaultCam", 0);// param1 = key, param2 = default if key does not exist yet
        burst = preferences.getInt("spBurst", 0);
        timer = preferences.getInt("spTimer", 0);
        flash = preferences.getBoolean("spFlash", false);
        autoFocus = preferences.getBoolean("spAutoFocus", false);
    }

    // 미리보기 창 크기를 바꿀 수 있는 경우 이 부분을 수정해야함.
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Checks the static holder's surface. If no camera is open, nothing is done, and the next
        // creation starts over.
        if (this.holder.getSurface() == null || camera == null) {
            return;
        }

        try {
            // The preview must be stopped before parameters such as preview size can change.
            if (previewing) {
                try {
                    camera.stopPreview();
                } catch (RuntimeException e) {
                    Log.w(logTag, "Preview was already stopped before surface resize", e);
                }
                previewing = false;
            }
            // Parameters, orientation and display are reapplied on every surface change before the
            // preview restarts, and onPreviewStarted then begins a new generation.
            setCameraParameter(camera);
            applyDisplayOrientation(cameraId, camera);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            onPreviewStarted();
            Log.d(logTag, "Camera preview started.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each teardown step has its own try, so one failure does not skip the rest. Callbacks are
     * cleared before the preview stops, so no frame reaches them during teardown. The finally
     * block advances previewGeneration, so any warm-up callback still in flight discards its
     * frame, and then it always releases the camera and nulls the handle.
     */
    public void releaseCamera() {
        if (camera != null) {
            try {
                try { camera.cancelAutoFocus(); } catch (Exception ignored) {}
                try { camera.setPreviewCallback(null); } catch (Exception ignored) {}
                try { camera.setOneShotPreviewCallback(null); } catch (Exception ignored) {}
                try { if (previewing) camera.stopPreview(); } catch (Exception ignored) {}
                try { camera.setPreviewDisplay(null); } catch (Exception ignored) {}
            } finally {
                previewing = false;
                warmUpDone = false;
                previewGeneration++;
                try {
                    camera.release();
                } catch (Exception e) {
                    Log.e(logTag, "Error releasing camera: " + e.getMessage());
                }
                camera = null;
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Frees the camera as soon as the surface goes away, so other users can open it.
        releaseCamera();
    }

    /**
     * Enabling fails with false when auto focus is unsupported. When disabling, continuous focus
     * is used only if listed; otherwise the current mode stays, but the call still succeeds and
     * saves the new choice. spEnableFocus is stored as true on every success.
     */
    public boolean setAutoFocus(boolean enabled) {
        Camera targetCamera = camera;
        if (targetCamera == null) {
            return false;
        }

        try {
            Camera.Parameters params = targetCamera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes == null) {
                return false;
            }

            if (enabled) {
                if (!focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    return false;
                }
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            targetCamera.setParameters(params);
            autoFocus = enabled;
            preferences.edit()
                    .putBoolean("spAutoFocus", enabled)
                    .putBoolean("spEnableFocus", true)
                    .apply();
            return true;
        } catch (RuntimeException e) {
            Log.w(logTag, "Unable to change autofocus mode", e);
            return false;
        }
    }
}
