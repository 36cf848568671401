/*
 * Shows a live camera preview in the recorder's TextureView while no recording runs, and passes
 * small sampled frames to an optional motion listener. start, stop, release and the handoff calls
 * set the started and handoffInProgress flags and then call updatePreview or stopPreview;
 * updatePreview checks preferences and camera permission before opening either a Camera2 device
 * (optical zoom mode) or a legacy Camera. A sessionGeneration counter, raised by each Camera2
 * start and each stopPreview, lets the asynchronous open and session callbacks spot stale results
 * and close what they receive. stopWhenReleased lets a caller defer work until the Camera2 device
 * reports closed, with a timeout fallback.
 */
package cyvovel.aiocam;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

final class IdlePreviewController implements TextureView.SurfaceTextureListener {
    private static final String TAG = "RecorderIdlePreview";
    /**
     * Longest time stopWhenReleased waits for a Camera2 close callback before running the pending
     * callback anyway.
     */
    private static final long RELEASE_TIMEOUT_MS = 1500L;
    /**
     * Minimum gap between sampled motion frames, so the listener gets at most about three frames
     * per second.
     */
    private static final long MOTION_FRAME_INTERVAL_MS = 333L;

    /**
     * Receives a 96x54 bitmap that is recycled as soon as accept returns, so an implementation
     * must copy any pixels it wants to keep.
     */
    interface MotionFrameListener {
        void accept(Bitmap frame);
    }

    private final Activity activity;
    private final TextureView textureView;
    private final SharedPreferences preferences;
    private final boolean zoomAllowed;
    /**
     * Camera2 state and session callbacks, queued zoom updates and the release timeout are all
     * dispatched through this main-looper handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted rather than called directly, so several quick setZoom calls collapse into one
     * repeating-request update.
     */
    private final Runnable zoomUpdater = this::applyZoomRepeating;
    private final Runnable releaseTimeout = this::onReleaseTimeout;

    private Camera camera;
    /**
     * -1 while no legacy camera is open; stopPreview resets it.
     */
    private int cameraId = -1;
    private Camera.Size legacyPreviewSize;
    private Size camera2PreviewSize;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder requestBuilder;
    private Surface previewSurface;
    /**
     * True from just before openCamera until a state callback or stopPreview clears it;
     * updatePreview and stopWhenReleased read it to treat an open in flight as an open camera.
     */
    private boolean cameraOpening;
    private boolean hasVideoAutofocus;
    private boolean hasAutoFocus;
    /**
     * started follows the host lifecycle and handoffInProgress blocks the preview while recording
     * takes the camera; both feed getBlockReason and frame sampling.
     */
    private boolean started;
    private boolean handoffInProgress;
    private float zoomLevel;
    /**
     * Async callbacks capture this value and compare it later; any mismatch means the session they
     * belong to has since been stopped or replaced.
     */
    private long sessionGeneration;
    /**
     * Display orientation in degrees (0, 90, 180 or 270); configureTransform uses it to decide
     * whether preview width and height swap.
     */
    private int sensorRotation;
    private MotionFrameListener frameListener;
    /**
     * Non-null only while stopWhenReleased is waiting for a close; runPendingCallback consumes it
     * once.
     */
    private Runnable pendingStopCallback;
    /**
     * elapsedRealtime of the last sampled frame; zero lets the first frame after setMotionListener
     * through at once.
     */
    private long lastFrameTimeMs;

    IdlePreviewController(Activity activity, TextureView textureView, SharedPreferences preferences, boolean zoomAllowed) {
        this.activity = activity;
        this.textureView = textureView;
        this.preferences = preferences;
        this.zoomAllowed = zoomAllowed;
        this.zoomLevel = loadZoomLevel();
        // Surface events now reach this object, but updatePreview does nothing until start sets
        // started.
        textureView.setSurfaceTextureListener(this);
    }

    void setMotionListener(MotionFrameListener listener) {
        frameListener = listener;
        // Reset so the new listener gets a frame without waiting out the interval.
        lastFrameTimeMs = 0L;
    }

    /**
     * If the surface is not ready yet, onSurfaceTextureAvailable calls updatePreview again later.
     */
    void start() {
        started = true;
        updatePreview();
    }

    void resume() {
        resumeAfterHandoff();
    }

    void stop() {
        started = false;
        stopPreview();
    }

    /**
     * Keeping handoffInProgress set and dropping the pending callback means no stop callback fires
     * and no frame is sampled afterwards; removing the listener stops later surface events from
     * reopening the camera.
     */
    void release() {
        started = false;
        handoffInProgress = true;
        pendingStopCallback = null;
        handler.removeCallbacks(releaseTimeout);
        stopPreview();
        textureView.setSurfaceTextureListener(null);
    }

    /**
     * Frees the camera for the recorder; the preview stays blocked until resumeAfterHandoff or
     * resume clears the flag.
     */
    void beginHandoff() {
        handoffInProgress = true;
        stopPreview();
    }

    void resumeAfterHandoff() {
        handoffInProgress = false;
        updatePreview();
    }

    /**
     * Returns the zoom that took effect: the clamped value in Camera2 mode, or the nearest
     * supported legacy ratio once a legacy camera is open.
     */
    float setZoom(float value) {
        zoomLevel = clampZoom(value);
        if (useCamera2()) {
            handler.removeCallbacks(zoomUpdater);
            handler.post(zoomUpdater);
            return zoomLevel;
        }
        Camera openedCamera = camera;
        // With no legacy camera open only the field changes; startPreview reloads zoomLevel from
        // preferences when a camera next opens.
        if (openedCamera == null) return zoomLevel;
        try {
            Camera.Parameters parameters = openedCamera.getParameters();
            zoomLevel = applyLegacyZoom(parameters, zoomLevel);
            openedCamera.setParameters(parameters);
        } catch (RuntimeException exception) {
            Log.w(TAG, "Unable to update idle preview zoom", exception);
        }
        return zoomLevel;
    }

    /**
     * Returns true when the caller should wait for the callback; false means nothing Camera2 was
     * open or opening, stopPreview has already released everything, and the callback is not
     * stored.
     */
    boolean stopWhenReleased(Runnable callback) {
        // A wait is already pending, so this new callback is dropped and the caller is told to
        // keep waiting.
        if (pendingStopCallback != null) return true;
        handoffInProgress = true;
        // Only Camera2 is waited on; a legacy camera is released inside stopPreview itself.
        boolean waitForRelease = cameraOpening || cameraDevice != null;
        if (waitForRelease) {
            pendingStopCallback = callback;
            handler.removeCallbacks(releaseTimeout);
            handler.postDelayed(releaseTimeout, RELEASE_TIMEOUT_MS);
        }
        // The callback is stored before stopPreview closes the device, so the resulting onClosed
        // finds it.
        stopPreview();
        return waitForRelease;
    }

    private void onReleaseTimeout() {
        Log.w(TAG, "Timed out waiting for Camera2 preview release");
        runPendingCallback();
    }

    /**
     * Clearing the field and cancelling the timeout make the callback run at most once, whichever
     * of close or timeout comes first; it is posted only while the host is still started.
     */
    private void runPendingCallback() {
        Runnable callback = pendingStopCallback;
        pendingStopCallback = null;
        handler.removeCallbacks(releaseTimeout);
        if (callback != null && started) handler.post(callback);
    }

    /**
     * Outside optical zoom mode the stored level is floored at 1x, so a stored 0.5 loads as 1.
     */
    private float loadZoomLevel() {
        return zoomAllowed && OpticalZoomSupport.isOpticalZoomEnabled(preferences)
                ? OpticalZoomSupport.getOpticalZoomSelectedRatio(preferences)
                : Math.max(1f, preferences.getFloat("spZoomLevel", 1f));
    }

    /**
     * Every condition must hold; API R is needed for CONTROL_ZOOM_RATIO, and default camera 0 is
     * the value findCameraIdByFacing matches against CAMERA_FACING_BACK.
     */
    private boolean useCamera2() {
        return zoomAllowed
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && OpticalZoomSupport.isOpticalZoomEnabled(preferences)
                && preferences.getBoolean("spCamera2", true)
                && preferences.getInt("spDefaultCam", 0) == 0;
    }

    /**
     * Calling this repeatedly does no harm: it hides the view when blocked and returns early while
     * a camera is open or opening.
     */
    private void updatePreview() {
        String reason = getBlockReason();
        if (reason != null) {
            textureView.setVisibility(View.INVISIBLE);
            Log.d(TAG, "Idle preview blocked: " + reason);
            return;
        }
        textureView.setVisibility(View.VISIBLE);
        if (camera != null || cameraDevice != null || cameraOpening) return;
        if (!textureView.isAvailable()) {
            Log.d(TAG, "Waiting for the recorder preview surface");
            return;
        }
        startPreview(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
    }

    /**
     * The first matching condition wins and null means the preview may run; either the preview
     * option or motion detection keeps it allowed, since motion sampling needs frames.
     */
    private String getBlockReason() {
        if (!started) return "host is not started";
        if (handoffInProgress) return "camera handoff to recording is in progress";
        if (preferences.getBoolean("spAudioOnly", false)) return "audio-only recording is enabled";
        if (!(preferences.getBoolean("spRecorderPreview", true)
                || preferences.getBoolean("spMotionDetection", false))) {
            return "recorder preview option is disabled";
        }
        if (preferences.getBoolean("spRecording", false)) return "recording state is active";
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return "camera permission is missing";
        }
        return null;
    }

    /**
     * Each new camera starts from the persisted zoom rather than the last setZoom value.
     */
    private void startPreview(SurfaceTexture surfaceTexture, int width, int height) {
        zoomLevel = loadZoomLevel();
        if (useCamera2()) {
            startCamera2Preview(surfaceTexture, width, height);
        } else {
            startLegacyPreview(surfaceTexture, width, height);
        }
    }

    /**
     * The camera permission is checked by getBlockReason before updatePreview reaches this path.
     */
    @SuppressLint("MissingPermission")
    private void startCamera2Preview(SurfaceTexture surfaceTexture, int width, int height) {
        String resolvedCameraId = OpticalZoomSupport.getOpticalZoomCameraId(preferences);
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        if (resolvedCameraId == null || manager == null) {
            Log.w(TAG, "Optical preview camera configuration is unavailable");
            textureView.setVisibility(View.INVISIBLE);
            return;
        }
        // Captured here so onOpened and createCamera2Session can tell whether a stopPreview or a
        // newer start happened meanwhile.
        long generation = ++sessionGeneration;
        try {
            CameraCharacteristics characteristics =
                    manager.getCameraCharacteristics(resolvedCameraId);
            hasVideoAutofocus =
                    supportsAfMode(characteristics, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            hasAutoFocus = supportsAfMode(characteristics, CameraMetadata.CONTROL_AF_MODE_AUTO);
            StreamConfigurationMap configurationMap = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (configurationMap == null) {
                Log.w(TAG, "Optical preview stream map is unavailable");
                textureView.setVisibility(View.INVISIBLE);
                return;
            }
            camera2PreviewSize = chooseOptimalSize(configurationMap.getOutputSizes(SurfaceTexture.class),
                    width, height);
            if (camera2PreviewSize == null) {
                Log.w(TAG, "No Camera2 preview size is available");
                textureView.setVisibility(View.INVISIBLE);
                return;
            }
            // The buffer size must be set before createCamera2Session wraps this texture in a
            // Surface.
            surfaceTexture.setDefaultBufferSize(
                    camera2PreviewSize.getWidth(), camera2PreviewSize.getHeight());
            sensorRotation = getSensorDisplayOrientation(characteristics);
            configureTransform(width, height);
            // Set just before openCamera so updatePreview will not start a second open; each state
            // callback and the catch clear it.
            cameraOpening = true;
            manager.openCamera(resolvedCameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    cameraOpening = false;
                    // A stale or now-blocked open closes the device at once; its onClosed then
                    // runs any pending stop callback.
                    if (generation != sessionGeneration || getBlockReason() != null) {
                        device.close();
                        return;
                    }
                    cameraDevice = device;
                    createCamera2Session(surfaceTexture, generation);
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    cameraOpening = false;
                    device.close();
                    // Clears the field only for the same device, so a late callback from an old
                    // device cannot drop a newer one.
                    if (cameraDevice == device) cameraDevice = null;
                    runPendingCallback();
                }

                @Override
                public void onError(CameraDevice device, int reason) {
                    cameraOpening = false;
                    device.close();
                    if (cameraDevice == device) cameraDevice = null;
                    Log.e(TAG, "Unable to open optical preview camera: " + reason);
                    runPendingCallback();
                }

                // Fires for every close, including stopPreview's device.close(), which is what
                // ends a stopWhenReleased wait.
                @Override
                public void onClosed(CameraDevice device) {
                    runPendingCallback();
                }
            }, handler);
        } catch (CameraAccessException | RuntimeException exception) {
            // Failures while reading characteristics or calling openCamera reset the flag and tear
            // down anything partly set up.
            cameraOpening = false;
            Log.e(TAG, "Unable to start the optical recorder preview", exception);
            stopPreview();
        }
    }

    /**
     * Opens the first camera whose facing equals the default camera setting, configures parameters
     * before starting the preview, and applies the transform once the preview size is known.
     */
    private void startLegacyPreview(SurfaceTexture surfaceTexture, int width, int height) {
        int resolvedCameraId = findCameraIdByFacing(preferences.getInt("spDefaultCam", 0));
        if (resolvedCameraId < 0) {
            Log.w(TAG, "No camera matches the configured facing");
            textureView.setVisibility(View.INVISIBLE);
            return;
        }
        try {
            camera = Camera.open(resolvedCameraId);
            cameraId = resolvedCameraId;
            Camera.Parameters parameters = camera.getParameters();
            legacyPreviewSize = chooseLegacyPreviewSize(
                    parameters.getSupportedPreviewSizes(), width, height);
            // With no chosen size (zero view dimensions) the camera keeps its default preview size
            // and configureTransform returns early.
            if (legacyPreviewSize != null) {
                parameters.setPreviewSize(legacyPreviewSize.width, legacyPreviewSize.height);
                surfaceTexture.setDefaultBufferSize(legacyPreviewSize.width, legacyPreviewSize.height);
            }
            applyFocusMode(parameters);
            // The snapped ratio is not stored here; zoomLevel keeps the loaded value.
            applyLegacyZoom(parameters, zoomLevel);
            camera.setParameters(parameters);
            sensorRotation = getLegacyDisplayOrientation(resolvedCameraId);
            camera.setDisplayOrientation(sensorRotation);
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();
            configureTransform(width, height);
            textureView.setVisibility(View.VISIBLE);
        } catch (RuntimeException | IOException exception) {
            Log.e(TAG, "Unable to start the idle recorder preview", exception);
            stopPreview();
        }
    }

    /**
     * Each resource is read, nulled and then released, so repeated calls find nothing left;
     * bumping the generation first turns every in-flight callback stale.
     */
    private void stopPreview() {
        sessionGeneration++;
        cameraOpening = false;
        handler.removeCallbacks(zoomUpdater);
        CameraCaptureSession session = captureSession;
        captureSession = null;
        requestBuilder = null;
        if (session != null) {
            try {
                // The session may already be closed; the exception is logged and close still runs.
                session.stopRepeating();
            } catch (CameraAccessException | IllegalStateException exception) {
                Log.d(TAG, "Optical preview session was already stopped", exception);
            }
            session.close();
        }
        CameraDevice device = cameraDevice;
        cameraDevice = null;
        if (device != null) device.close();
        Surface surface = previewSurface;
        previewSurface = null;
        // Released after the session and device are closed, once the camera no longer writes to
        // it.
        if (surface != null) surface.release();
        camera2PreviewSize = null;
        hasVideoAutofocus = false;
        hasAutoFocus = false;
        Camera openedCamera = camera;
        camera = null;
        cameraId = -1;
        legacyPreviewSize = null;
        // Hidden on every stop; updatePreview or onConfigured shows it again.
        textureView.setVisibility(View.INVISIBLE);
        if (openedCamera != null) {
            try {
                // Callback and texture are detached before release, and each step is wrapped so
                // one failure does not skip the rest.
                openedCamera.setPreviewCallback(null);
                openedCamera.stopPreview();
            } catch (RuntimeException exception) {
                Log.w(TAG, "Preview was already stopped", exception);
            }
            try { openedCamera.setPreviewTexture(null); } catch (IOException | RuntimeException exception) {
                Log.w(TAG, "Unable to detach preview texture", exception);
            }
            try { openedCamera.release(); } catch (RuntimeException exception) {
                Log.w(TAG, "Unable to release preview camera", exception);
            }
        }
    }

    /**
     * Builds a preview request with the best offered autofocus mode and the current zoom, then
     * configures a one-output session; frames begin only when onConfigured sets the repeating
     * request.
     */
    private void createCamera2Session(SurfaceTexture surfaceTexture, long generation) {
        CameraDevice device = cameraDevice;
        if (device == null) return;
        previewSurface = new Surface(surfaceTexture);
        try {
            requestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(previewSurface);
            if (hasVideoAutofocus) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            } else if (hasAutoFocus) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CameraMetadata.CONTROL_AF_MODE_AUTO);
            } else {
                Log.w(TAG, "Camera2 preview does not expose a video autofocus mode");
            }
            applyZoomToRequest(requestBuilder, zoomLevel);
            device.createCaptureSession(Collections.singletonList(previewSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The device is checked too, since stopPreview may have closed it
                            // while the session was configuring.
                            if (generation != sessionGeneration || cameraDevice == null
                                    || getBlockReason() != null) {
                                session.close();
                                return;
                            }
                            captureSession = session;
                            applyZoomRepeating();
                            textureView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            session.close();
                            Log.e(TAG, "Optical preview session configuration failed");
                        }
                    }, handler);
        } catch (CameraAccessException | IllegalStateException exception) {
            Log.e(TAG, "Unable to create optical preview session", exception);
            stopPreview();
        }
    }

    /**
     * Reads the fields at run time, so an update posted before stopPreview does nothing once the
     * session is gone.
     */
    private void applyZoomRepeating() {
        CameraCaptureSession session = captureSession;
        CaptureRequest.Builder builder = requestBuilder;
        if (session == null || builder == null) return;
        try {
            applyZoomToRequest(builder, zoomLevel);
            // Replaces the repeating request; passing null means no per-capture callbacks.
            session.setRepeatingRequest(builder.build(), null, handler);
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException exception) {
            Log.w(TAG, "Unable to update optical preview zoom", exception);
        }
    }

    /**
     * CONTROL_ZOOM_RATIO exists from API R; the value is clamped again to the allowed range.
     */
    private void applyZoomToRequest(CaptureRequest.Builder builder, float value) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, clampZoom(value));
    }

    /**
     * Legacy ratios are in hundredths; for 2.3x the target is 230, and with ratios 100, 200, 250
     * the deltas are 130, 30, 20, so index 2 is set and 2.5 is returned. Ties keep the earlier
     * index because the comparison is strict.
     */
    private float applyLegacyZoom(Camera.Parameters parameters, float requestedZoom) {
        if (!parameters.isZoomSupported()) return 1f;
        List<Integer> zoomRatios = parameters.getZoomRatios();
        if (zoomRatios == null || zoomRatios.isEmpty()) return 1f;
        int requestedRatio = Math.round(Math.max(1f, requestedZoom) * 100f);
        int selectedIndex = 0;
        int smallestDelta = Integer.MAX_VALUE;
        for (int index = 0; index < zoomRatios.size(); index++) {
            int delta = Math.abs(zoomRatios.get(index) - requestedRatio);
            if (delta < smallestDelta) {
                smallestDelta = delta;
                selectedIndex = index;
            }
        }
        // Keeps the index within getMaxZoom in case the ratio list is longer.
        selectedIndex = Math.min(selectedIndex, parameters.getMaxZoom());
        parameters.setZoom(selectedIndex);
        return zoomRatios.get(selectedIndex) / 100f;
    }

    /**
     * Prefers continuous video focus, then auto, otherwise leaves the camera default.
     */
    private void applyFocusMode(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFocusModes();
        if (modes == null) return;
        if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    /**
     * Back camera: sensor 90 at display rotation 90 gives (90-90+360)%360 = 0. Front camera:
     * sensor 270 at rotation 0 gives (360-270)%360 = 90. A missing sensor orientation counts as 0.
     */
    private int getSensorDisplayOrientation(CameraCharacteristics characteristics) {
        Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
        int rotation = getDisplayRotationDegrees();
        int orientation = sensorOrientation != null ? sensorOrientation : 0;
        if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            return (360 - ((orientation + rotation) % 360)) % 360;
        }
        return (orientation - rotation + 360) % 360;
    }

    /**
     * Same formula as the Camera2 path, using legacy CameraInfo; the result goes to
     * setDisplayOrientation.
     */
    private int getLegacyDisplayOrientation(int resolvedCameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(resolvedCameraId, info);
        int degrees = 0;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (rotation == android.view.Surface.ROTATION_90) degrees = 90;
        else if (rotation == android.view.Surface.ROTATION_180) degrees = 180;
        else if (rotation == android.view.Surface.ROTATION_270) degrees = 270;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - ((info.orientation + degrees) % 360)) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Ratios are long side over short side, so orientation does not matter; sizes above 1920x1080
     * pixels are skipped, and subtracting a tiny pixel bonus makes the larger of two equal ratios
     * win. For a 1080x2400 view (2.222), 1920x1080 scores 0.444-0.002 and beats 1280x720 at
     * 0.444-0.0009.
     */
    private Size chooseOptimalSize(Size[] sizes, int width, int height) {
        if (sizes == null || sizes.length == 0 || width <= 0 || height <= 0) return null;
        double targetRatio = (double) Math.max(width, height) / Math.max(1, Math.min(width, height));
        Size best = null;
        double bestScore = Double.MAX_VALUE;
        for (Size candidate : sizes) {
            long pixels = (long) candidate.getWidth() * candidate.getHeight();
            if (pixels > 1920L * 1080L) continue;
            double ratio = (double) Math.max(candidate.getWidth(), candidate.getHeight())
                    / Math.max(1, Math.min(candidate.getWidth(), candidate.getHeight()));
            double score = Math.abs(ratio - targetRatio) - pixels / 1_000_000_000.0;
            if (best == null || score < bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        // If every size is larger than 1920x1080, the first listed size is used.
        return best != null ? best : sizes[0];
    }

    /**
     * Same scoring and 1080p cap as chooseOptimalSize, for legacy preview sizes.
     */
    private Camera.Size chooseLegacyPreviewSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null || sizes.isEmpty() || width <= 0 || height <= 0) return null;
        double targetRatio = (double) Math.max(width, height) / Math.max(1, Math.min(width, height));
        Camera.Size best = null;
        double bestScore = Double.MAX_VALUE;
        for (Camera.Size candidate : sizes) {
            long pixels = (long) candidate.width * candidate.height;
            if (pixels > 1920L * 1080L) continue;
            double ratio = (double) Math.max(candidate.width, candidate.height)
                    / Math.max(1, Math.min(candidate.width, candidate.height));
            double score = Math.abs(ratio - targetRatio) - pixels / 1_000_000_000.0;
            if (best == null || score < bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best != null ? best : sizes.get(0);
    }

    private float clampZoom(float value) {
        // Optical mode clamps to the stored min and max ratios; otherwise only a 1x floor applies.
        if (zoomAllowed && OpticalZoomSupport.isOpticalZoomEnabled(preferences)) {
            return Math.max(OpticalZoomSupport.getOpticalZoomMinRatio(preferences),
                    Math.min(value, OpticalZoomSupport.getOpticalZoomMaxRatio(preferences)));
        }
        return Math.max(1f, value);
    }

    /**
     * Scales the rotated preview to fill the view and crops the overflow around the centre. A
     * 1920x1080 stream at 90 degrees becomes 1080x1920; in a 1080x2400 view scale is max(1, 1.25)
     * = 1.25, giving x 1.25 and y 1.0, so the sides are cropped.
     */
    private void configureTransform(int width, int height) {
        if ((legacyPreviewSize == null && camera2PreviewSize == null) || width <= 0 || height <= 0) return;
        boolean swapped = sensorRotation == 90 || sensorRotation == 270;
        // The legacy size wins when both are set; stopPreview clears both.
        float sourceWidth = legacyPreviewSize != null ? legacyPreviewSize.width : camera2PreviewSize.getWidth();
        float sourceHeight = legacyPreviewSize != null ? legacyPreviewSize.height : camera2PreviewSize.getHeight();
        float displayWidth = swapped ? sourceHeight : sourceWidth;
        float displayHeight = swapped ? sourceWidth : sourceHeight;
        float scale = Math.max(width / displayWidth, height / displayHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(displayWidth * scale / width, displayHeight * scale / height,
                width / 2f, height / 2f);
        textureView.setTransform(matrix);
    }

    private int getDisplayRotationDegrees() {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (rotation == android.view.Surface.ROTATION_90) return 90;
        if (rotation == android.view.Surface.ROTATION_180) return 180;
        if (rotation == android.view.Surface.ROTATION_270) return 270;
        return 0;
    }

    /**
     * Returns the first matching index, or -1 if no camera has that facing.
     */
    private int findCameraIdByFacing(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int index = 0; index < Camera.getNumberOfCameras(); index++) {
            Camera.getCameraInfo(index, info);
            if (info.facing == facing) return index;
        }
        return -1;
    }

    /**
     * A device that reports no autofocus modes counts as supporting none.
     */
    private static boolean supportsAfMode(CameraCharacteristics characteristics, int requestedMode) {
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modes == null) return false;
        for (int supportedMode : modes) {
            if (supportedMode == requestedMode) return true;
        }
        return false;
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        updatePreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        // Only the view transform changes; the camera stream keeps its size.
        configureTransform(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
        // The camera is stopped before the surface goes away; returning true lets the TextureView
        // release the SurfaceTexture itself.
        stopPreview();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {
        // No frames are sampled during a handoff or while the host is stopped.
        if (frameListener == null || handoffInProgress || !started) return;
        long now = SystemClock.elapsedRealtime();
        if (now - lastFrameTimeMs < MOTION_FRAME_INTERVAL_MS) return;
        lastFrameTimeMs = now;
        Bitmap frame = null;
        try {
            // A downscaled copy keeps the motion check cheap; the finally block recycles it even
            // when accept throws.
            frame = textureView.getBitmap(96, 54);
            if (frame != null) frameListener.accept(frame);
        } catch (RuntimeException exception) {
            Log.w(TAG, "Unable to sample the motion preview frame", exception);
        } finally {
            if (frame != null && !frame.isRecycled()) frame.recycle();
        }
    }
}
