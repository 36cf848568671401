/*
 * Records video with the legacy Camera API while a small floating overlay window shows its status,
 * running as a foreground service that is started rather than bound. onCreate checks permissions,
 * moves the service to the foreground, inflates the overlay and adds a PreviewView. The preview
 * surface's surfaceChanged callback then hands over the camera, applies the video parameters and
 * starts the MediaRecorder. Recording ends in one of three ways: the recorder reports its duration
 * or size limit, a notification action arrives through onStartCommand, or an error occurs. Each
 * path stops the recorder, clears the spRecording and spMotionRecordingActive preferences, informs
 * the CameraRecorder activity through its static fields, and stops the service, after which
 * onDestroy releases the camera, the overlay and the wake lock.
 */
package cyvovel.aiocam;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The touch listener only forwards overlay touches to FloatingPreview, and onBind returns null, so
 * clients start this service and never bind to it.
 */
public class FloatingView extends Service implements View.OnTouchListener {

    private WindowManager windowManager;
    PowerManager powerManager;
    /**
     * Obtained in onCreate and passed back to RecordingSessionTracker in markActive and
     * endSession, so the tracker can tell this service instance's session apart; it stays 0 if the
     * service never got that far.
     */
    private long sessionToken = 0;
    private View overlayView;
    /**
     * Handles the overlay window's visibility, dragging and recording status, and calls
     * updatePreviewLayout back when the preview size must change.
     */
    private FloatingPreview overlayController;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private MediaRecorder mediaRecorder;
    /**
     * When true, no audio source is set, and onCreate does not require microphone permission.
     */
    private boolean muted;
    /**
     * True only between a successful mediaRecorder.start() and the next stop or failure;
     * startWhenPreviewReady checks it so a second surfaceChanged does not start another recording.
     */
    private boolean recording;
    /**
     * Read from preferences in onCreate; it selects motion mode: quality from CameraSettings,
     * duration from preferences, a quiet notification channel, and stopping the whole service at a
     * recording limit.
     */
    private boolean motionActive;
    private SharedPreferences prefs;
    RecordingSettings settings;
    CamcorderProfile profile;
    boolean camera2Enabled;
    boolean flashEnabled;
    Vibrator vibrator;
    PowerManager.WakeLock wakeLock;

    private File outputFile;
    private String logTag = "FloatingViewService";
    private String outputPath = "";
    /**
     * Replaced in onCreate before any recording starts; it is passed to setMaxDuration and also
     * sizes the wake lock timeout.
     */
    private int maxDurationMs = 180;
    /**
     * Byte limits for setMaxFileSize; the larger one is used only in motion mode at qualityLevel
     * 3.
     */
    private long maxFileSizeDefault = 8000000000L;//8GB
    private long maxFileSizeLarge = 24000000000L;//24GB
    /**
     * Used only when optimize is enabled outside motion mode; 4194304 is 4 × 1024 × 1024 bits per
     * second.
     */
    private int bitRate = 4194304;
    /**
     * Index 0 = 1920x1080, 1 = 1280x720, 2 = 720x480, 3 = 3840x2160; it also picks the preview
     * aspect ratio and the label shown on the overlay.
     */
    private int resolution;
    private int qualityLevel = 2;
    private PlanLimits.PlanTier recordingMode = PlanLimits.PlanTier.FREE;
    /**
     * Reset in each applyLowLightParams call; while it is supported, its fps and lowLight flag
     * override the frame rate, the resolution label and the video size.
     */
    private CameraParams.CameraSetting lowLightState =
            CameraParams.CameraSetting.unsupported();
    /**
     * Read by onDestroy: true only when the shutdown action was SAFE_STOP_AND_CLOSE, and then the
     * app tasks are finished after the service is torn down.
     */
    private boolean safeShutdown;
    /**
     * Set on the first shutdown action so that later notification actions return at once instead
     * of stopping everything again.
     */
    private boolean shutdownStarted;
    private boolean autoFinish = false;

    private int cameraId;
    /**
     * Scratch values for stepDownRepeatCount.
     */
    private int savedRecordCount;
    private int currentStep;

    /**
     * Updated in degrees by the orientation listener until recording starts; startRecording maps
     * it to orientationHint.
     */
    int deviceOrientation = 0;
    int orientationHint = 0;

    private OrientationEventListener orientationListener;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Tolerates prefs and settings being null so it can run at any point of startup.
     */
    private void stopWithError(String message, RuntimeException exception) {
        if (exception == null) {
            Log.e(logTag, message);
        } else {
            Log.e(logTag, message, exception);
        }
        RecordingSessionTracker.endSession(sessionToken);
        if (settings != null) {
            settings.setBackground(false);
        }
        // Computed before the preferences are cleared below; otherwise the preference read would
        // always be false.
        boolean wasRecording = motionActive || (prefs != null
                && prefs.getBoolean("spMotionRecordingActive", false));
        if (prefs != null) {
            prefs.edit()
                    .putBoolean("spRecording", false)
                    .putBoolean("spMotionRecordingActive", false)
                    .apply();
        }
        // Cleared so the activity no longer treats a countdown as running once the service is
        // gone.
        CameraRecorder.countdownRunning = false;
        CameraRecorder activity = (CameraRecorder) CameraRecorder.currentActivity;
        if (wasRecording && activity != null) {
            activity.notifyMotionStopped();
        }
        // API 24+ takes the flag overload; older releases use the boolean form, and both remove
        // the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * Creates the partial wake lock once and reuses it. It acquires only when not already held, so
     * repeated calls do not stack holds. The timeout frees the CPU lock even if stopRecording
     * never runs; for example, 180000 ms + 5000 gives 185000 ms.
     */
    private void acquireWakeLock(long timeoutMs) {
        if (wakeLock == null) {
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "Ninjacam:FloatingViewRec");
        }
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire(timeoutMs);
        }
    }

    /**
     * Prefers continuous-video focus, then auto focus, and leaves the camera default when neither
     * is listed or the list is null. Stabilization is requested only when the plan tier includes
     * the feature and the preference asks for it. On a camera that supports it, the flag is always
     * written, so false switches it off explicitly.
     */
    private void configureParameters(Camera.Parameters params) {
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }

        boolean requestedStabilization = PlanLimits.hasFeature(
                recordingMode,
                PlanLimits.PremiumFeature.VIDEO_STABILIZATION
        ) && VideoStabilization.isStabilizationPreferred(prefs);
        if (params.isVideoStabilizationSupported()) {
            params.setVideoStabilization(requestedStabilization);
            Log.d(
                    "FloatingView",
                    "Camera1 video stabilization=" + requestedStabilization
            );
        } else if (requestedStabilization) {
            Log.w("FloatingView", "Camera1 video stabilization is not supported");
        }
    }

    int overlayType;

    /**
     * Maps the intent action and the current recording state to a notification action. NONE
     * returns false and leaves the service untouched, which covers an ordinary start or a null
     * intent. Any other action stops the recording, clears shared state and stops the service. It
     * returns true even when a shutdown is already under way.
     */
    private boolean handleIntent(Intent intent) {
        NotificationActions.Action action = NotificationActions.actionFor(
                intent != null ? intent.getAction() : null,
                NotificationHelper.isRecordingActive(this)
        );
        if (action == NotificationActions.Action.NONE) {
            return false;
        }
        if (shutdownStarted) {
            return true;
        }
        shutdownStarted = true;
        // A safe stop clears the return-to-main-menu marker; the other stop action sets it.
        safeShutdown = action == NotificationActions.Action.SAFE_STOP_AND_CLOSE;
        if (prefs != null) {
            if (safeShutdown) {
                ReturnToMenuPrefs.clearReturnToMainMenu(prefs);
            } else {
                ReturnToMenuPrefs.setReturnToMainMenu(prefs);
            }
        }
        if (safeShutdown) {
            // Post the stop notification before the recorder and camera are stopped.
            showNotification();
        }

        if (settings != null) {
            settings.setRepeatRecording(false);
            // Turning repeat off and keeping the static count at least 1 means that, for example,
            // a record count of 0 is stored as 1.
            settings.setRecordCountStatic(Math.max(1, settings.getRecordCount()));
            settings.setBackground(false);
        }
        // The gallery count grows only when stopRecording reports that the file was finalised.
        if (stopRecording() && settings != null) {
            settings.incrementGalleryCount();
        }
        recording = false;
        CameraRecorder.isRecording = false;
        CameraRecorder.countdownRunning = false;
        if (prefs != null) {
            // The start timestamps are removed as well, so the activity does not read a stale
            // start time for the stopped sequence.
            prefs.edit()
                    .putBoolean("spRecording", false)
                    .putBoolean("spMotionRecordingActive", false)
                    .remove("spRecordingSequenceStartedAtElapsed")
                    .remove("spMotionRecordingStartedAtElapsed")
                    .apply();
        }
        // The instanceof test also yields null when no activity is registered.
        CameraRecorder recorder =
                CameraRecorder.currentActivity instanceof CameraRecorder
                        ? (CameraRecorder) CameraRecorder.currentActivity
                        : null;
        if (recorder != null) {
            if (safeShutdown) {
                recorder.stopCountdown();
            } else {
                recorder.notifyRecordingStopped();
            }
        }
        // Only a safe shutdown releases the camera here; otherwise onDestroy releases it.
        if (safeShutdown) {
            releaseCamera();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
        return true;
    }

    /**
     * The field is cleared first so that surfaceDestroyed and onDestroy see null and do not
     * release the camera again. Each step is caught separately, so release is still attempted if
     * stopPreview throws.
     */
    private void releaseCamera() {
        Camera currentCamera = camera;
        camera = null;
        if (currentCamera != null) {
            try {
                currentCamera.stopPreview();
            } catch (RuntimeException exception) {
                Log.w(logTag, "Unable to stop camera preview during safe notification shutdown", exception);
            }
            try {
                currentCamera.release();
            } catch (RuntimeException exception) {
                Log.w(logTag, "Unable to release camera during safe notification shutdown", exception);
            }
        }
    }

    /**
     * Setting the field to null makes the next acquireWakeLock create a fresh lock.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }

    /**
     * Runs only while repeat recording is on and counts one finished clip. A static count above 1
     * is decremented, for example 3 to 2. At 1, repeat is turned off and the static count is
     * restored from the record count, ready for the next run.
     */
    private void stepDownRepeatCount() {
        if (settings.isRepeatRecording()) {
            savedRecordCount = settings.getRecordCount();
            currentStep = settings.getRecordCountStatic();
            if (currentStep > 1) {
                currentStep = currentStep - 1;
                settings.setRecordCountStatic(currentStep);
            } else {
                settings.setRepeatRecording(false);
                settings.setRecordCountStatic(savedRecordCount);
            }
            currentStep = settings.getRecordCountStatic();
        }
    }

    /**
     * Callback from FloatingPreview; the parameter shadows the recording field. When idle with the
     * viewfinder enabled, the layout is left alone. When idle otherwise, the preview shrinks to
     * 1x1 so its surface stays attached but unseen. While recording, the width is the diameter and
     * the height is the diameter × 1.5 for resolution 2, else × 16/9. Example: diameter 120 gives
     * 120x213, or 120x180 at resolution 2.
     */
    private void updatePreviewLayout(boolean recording, int diameter) {
        if (previewView == null || (!recording && PlanLimits.hasFeature(
                recordingMode,
                PlanLimits.PremiumFeature.VIEWFINDER
        ) && prefs.getBoolean("spViewfinder", false))) {
            return;
        }
        int width = recording ? diameter : 1;
        float aspectRatio = resolution == 2 ? 1.5f : 1.7777778f;
        int height = recording ? Math.round(diameter * aspectRatio) : 1;
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(width, height);
        previewParams.gravity = Gravity.CENTER;
        previewView.setLayoutParams(previewParams);
    }

    /**
     * surfaceChanged is what starts recording: it takes the camera opened by PreviewView, records
     * its id, applies parameters and starts. Any runtime failure there stops the service through
     * stopWithError.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            try {
                camera = previewView.getmCamera();
                if (camera == null) {
                    stopWithError("Camera1 preview did not provide a camera", null);
                    return;
                }
                cameraId = previewView.getCameraId();
                applyLowLightParams(camera);
                startWhenPreviewReady();
            } catch (RuntimeException exception) {
                stopWithError("Camera1 recorder start failed", exception);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // Once the surface is gone the camera is released and nulled, so later cleanup skips
            // it.
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
    };

    /**
     * Owns the preview surface and opens the camera that surfaceChanged picks up.
     */
    private PreviewView previewView;

    /**
     * Does nothing unless the flash preference is on; when it is, camera must already be set.
     */
    private void setTorch(boolean on) {
        if (flashEnabled) {
            Camera.Parameters params = camera.getParameters();
            params.getSupportedFlashModes();
            if (on) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(params);
        }
    }

    /**
     * Low light is tried only when its preference is on, outside motion mode, with the flash off
     * and not audio-only. The 4K variant is checked when resolution is 3 or recording is enabled
     * in settings. If applyLegacyParams throws, recording continues with normal parameters and
     * lowLightState stays unsupported. If setParameters itself throws, the state is reset. When
     * low light had been applied, fresh parameters with only focus and stabilization are tried
     * once more.
     */
    private void applyLowLightParams(Camera activeCamera) {
        boolean lowLightApplied = false;
        try {
            Camera.Parameters params = activeCamera.getParameters();
            configureParameters(params);
            lowLightState = CameraParams.CameraSetting.unsupported();
            if (CameraParams.isLowLightVideo(prefs) && !motionActive && !flashEnabled
                    && !prefs.getBoolean("spAudioOnly", false)) {
                boolean use4k = resolution == 3 || settings.isRecordingEnabled();
                CameraParams.CameraSetting setting =
                        CameraParams.detectLegacy(cameraId, params, use4k);
                if (setting.isSupported()) {
                    try {
                        CameraParams.applyLegacyParams(params, setting);
                        lowLightState = setting;
                        lowLightApplied = true;
                        Log.i("FloatingView",
                                "Camera1 low-light mode=" + setting.mode
                                        + ", cameraId=" + cameraId);
                    } catch (RuntimeException exception) {
                        Log.w("FloatingView",
                                "Camera1 low-light parameters were rejected; "
                                        + "continuing with normal recording",
                                exception);
                    }
                }
            }
            // lowLightState is set before this call; the catch below resets it so that frame rate
            // and video size do not assume low light after a rejection.
            activeCamera.setParameters(params);
        } catch (RuntimeException exception) {
            lowLightState = CameraParams.CameraSetting.unsupported();
            Log.w("FloatingView",
                    "Camera1 video parameters could not be applied", exception);
            if (lowLightApplied) {
                try {
                    Camera.Parameters fallbackParams = activeCamera.getParameters();
                    configureParameters(fallbackParams);
                    activeCamera.setParameters(fallbackParams);
                    Log.i("FloatingView",
                            "Camera1 continued with normal video parameters after low-light rejection");
                } catch (RuntimeException fallbackException) {
                    Log.w("FloatingView",
                            "Camera1 normal video parameter fallback was also rejected",
                            fallbackException);
                }
            }
        }
    }

    public FloatingView() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sessionToken = RecordingSessionTracker.markServiceCreated();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        settings = new RecordingSettings(this);
        recordingMode = PlanLimits.tierFor(
                settings.isVipMode(),
                new ProSubscriptionStore(this).isActive()
        );
        muted = prefs.getBoolean("spMute", false);
        motionActive = prefs.getBoolean("spMotionRecordingActive", false);
        if (!ForegroundStartGuard.hasCameraPermission(this)
                || !(muted || ForegroundStartGuard.hasMicrophonePermission(this))
                || !ForegroundStartGuard.hasOverlayPermission(this)
                || !promoteToForeground()) {
            stopWithError("Missing permission or foreground promotion failed", null);
            return;
        }

        try {
            recording = false;

            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            // Overlay windows need TYPE_APPLICATION_OVERLAY from API 26; older releases use
            // TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            else
                overlayType = WindowManager.LayoutParams.TYPE_PHONE;

            // Not focusable and not touch-modal, so touches outside the small window reach other
            // apps and it never takes key focus; watch-outside-touch still reports those touches
            // as ACTION_OUTSIDE.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    overlayType,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT
            );

            layoutParams.gravity = Gravity.TOP | Gravity.START;

            overlayView = layoutInflater.inflate(Layouts.floatingView, null);
            overlayView.setOnTouchListener(this);
            overlayContainer = overlayView.findViewById(LayoutIds.overlayContainer);
            cameraId = prefs.getInt("spDefaultCam", 0);
            resolution = prefs.getInt("spResolution", 0);

            // Motion mode chooses the best supported quality from the clamped preference, then
            // derives resolution from it so the preview ratio and label match.
            if (motionActive) {
                qualityLevel = CameraSettings.findBestQuality(
                        cameraId,
                        CameraSettings.getClampedQuality(prefs, settings.is4kSupported())
                );
                resolution = CameraSettings.qualityOptionPosition(qualityLevel);
            }

            previewView = new PreviewView(this);
            surfaceHolder = previewView.getmHolder();
            surfaceHolder.addCallback(surfaceCallback);
            // Inserted at index 0 so the preview sits beneath the container's other children.
            overlayContainer.addView(previewView, 0);

            overlayController = new FloatingPreview(
                    this,
                    windowManager,
                    overlayView,
                    layoutParams,
                    this::updatePreviewLayout
            );
            // The preview is visible only outside motion mode, when the plan includes the
            // viewfinder and its preference is on.
            overlayController.setVisible(
                    !motionActive
                            && PlanLimits.hasFeature(
                                    recordingMode,
                                    PlanLimits.PremiumFeature.VIEWFINDER
                            )
                            && prefs.getBoolean("spViewfinder", false)
            );
            windowManager.addView(overlayView, layoutParams);
            overlayController.show();

            int configuredDuration = settings.getRecordDuration();
            // Motion mode reads milliseconds from CameraSettings; otherwise settings hold seconds,
            // for example 180 becomes 180000 ms.
            maxDurationMs = motionActive
                    ? (int) CameraSettings.getRecordDurationMillis(prefs, recordingMode)
                    : configuredDuration * 1000;

            autoFinish = prefs.getBoolean("spAutoFinish", false);

            camera2Enabled = prefs.getBoolean("spCamera2", true);
            flashEnabled = prefs.getBoolean("spCamFlash", false);

            vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
            // Runs until recording starts; the last reading decides the orientation hint.
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_GAME) {
                @Override
                public void onOrientationChanged(int orientation) {
                    deviceOrientation = orientation;
                }
            };

            orientationListener.enable();
        } catch (RuntimeException exception) {
            stopWithError("Camera1 recorder initialization failed", exception);
        }
    }

    /**
     * The motion-mode response to a recording limit: it stops the recording, clears both
     * preferences, tells the activity a stop was requested and ends the service.
     */
    private void stopRecordingAndService() {
        showCam2Toast();
        stopRecording();
        recording = false;
        CameraRecorder.countdownRunning = false;
        prefs.edit()
                .putBoolean("spRecording", false)
                .putBoolean("spMotionRecordingActive", false)
                .apply();
        CameraRecorder activity = (CameraRecorder) CameraRecorder.currentActivity;
        if (activity != null) {
            activity.notifyMotionStopRequested();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * Priority: the low-light maximum fps when positive; then, outside motion mode without
     * optimize, the 720p profile rate, matching the encoder settings in startRecording; then the
     * active profile's rate; 30 when none is known.
     */
    private int getFrameRate() {
        int lowLightFrameRate = lowLightState.getMaxFps();
        if (lowLightState.isSupported() && lowLightFrameRate > 0) {
            return lowLightFrameRate;
        }
        CamcorderProfile activeProfile = profile;
        if (!motionActive && !settings.isOptimizeEnabled()
                && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
            activeProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        }
        if (activeProfile != null && activeProfile.videoFrameRate > 0) {
            return activeProfile.videoFrameRate;
        }
        return 30;
    }

    /**
     * Low-light recording is forced to 1920x1080, so its label is always FHD whatever the index.
     */
    private String getResolutionName() {
        if (lowLightState.isSupported() && lowLightState.lowLight) {
            return "FHD";
        }
        switch (resolution) {
            case 1:
                return "HD";
            case 2:
                return "SD";
            case 3:
                return "4K";
            default:
                return "FHD";
        }
    }

    /**
     * Builds the recorder in the order MediaRecorder requires: camera, sources, format or profile,
     * encoders, limits, size, output, preview, hint, prepare, start. It returns false on a missing
     * profile, a missing storage folder or a prepare failure, releasing the recorder each time.
     * The last two also relock the camera, because it was unlocked for the recorder by then.
     */
    public boolean startRecording() {
        if (settings.isVibrationEnabled()) {
            vibrator.vibrate(50);
        }
        mediaRecorder = new MediaRecorder();

        // Outside motion mode the 1080p profile is always requested; it can be null on a device
        // without it, which aborts the start.
        profile = motionActive
                ? CameraSettings.getCamcorderProfile(cameraId, qualityLevel)
                : CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
        if (profile == null) {
            Toast.makeText(this, "[ERROR] This device dose not support Full-HD", Toast.LENGTH_SHORT).show();
            mediaRecorder.release();
            mediaRecorder = null;
            return false;
        }

        // Orientation 55–124 gives 180, 125–234 gives 270, 235–334 gives 0, and everything else,
        // including 335–359, 0–54 and the unknown value −1, gives 90. Example: 100 → 180.
        if (deviceOrientation >= 55 && deviceOrientation < 125) {
            orientationHint = 180;
        } else if (deviceOrientation >= 125 && deviceOrientation < 235) {
            orientationHint = 270;
        } else if (deviceOrientation >= 235 && deviceOrientation < 335) {
            orientationHint = 0;
        } else {
            orientationHint = 90;
        }

        // Both limit branches work the same way. Motion mode stops the service outright. Otherwise
        // one repeat step is counted, the recording is stopped, spRecording is cleared and the
        // countdown stopped. With auto-finish and no repeat left, the activity's task is removed;
        // otherwise the activity finishes and the main menu opens in a new task, which a service
        // context requires. The service then stops.
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    if (motionActive) {
                        stopRecordingAndService();
                        return;
                    }

                    stepDownRepeatCount();
                    showCam2Toast();
                    stopRecording();
                    recording = false;
                    CameraRecorder.countdownRunning = false;
                    // Preferences are fetched again from the application context before writing.
                    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("spRecording", false);
                    edit.apply();

                    CameraRecorder activity = (CameraRecorder) CameraRecorder.currentActivity;
                    if (activity != null) {
                        activity.stopCountdown();
                    }
                    // stepDownRepeatCount may have just turned repeat off, so the final clip of a
                    // repeat run takes the auto-finish path here.
                    if (autoFinish && !settings.isRepeatRecording()) {
                        if (settings.isRepeatRecording()) {
                            return;
                        }
                        if (activity != null) {
                            activity.finishAndRemoveTask();
                        }
                    } else {
                        if (activity != null) {
                            activity.finish();
                        }
                        Intent intent = new Intent(getApplicationContext(), MainMenu.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        FloatingView.this.startActivity(intent);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        stopForeground(true);
                        stopSelf();
                    } else {
                        stopSelf();
                    }
                } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    if (motionActive) {
                        stopRecordingAndService();
                        return;
                    }

                    stepDownRepeatCount();
                    showCam2Toast();
                    stopRecording();
                    recording = false;
                    CameraRecorder.countdownRunning = false;
                    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("spRecording", false);
                    edit.apply();

                    CameraRecorder activity = (CameraRecorder) CameraRecorder.currentActivity;
                    if (activity != null) {
                        activity.stopCountdown();
                    }
                    if (autoFinish && !settings.isRepeatRecording()) {
                        if (settings.isRepeatRecording()) {
                            return;
                        }
                        if (activity != null) {
                            activity.finishAndRemoveTask();
                        }
                    } else {
                        if (activity != null) {
                            activity.finish();
                        }
                        Intent intent = new Intent(getApplicationContext(), MainMenu.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        FloatingView.this.startActivity(intent);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        stopForeground(true);
                        stopSelf();
                    } else {
                        stopSelf();
                    }
                }
            }
        });

        // The camera must be unlocked before setCamera so the recorder can drive it; every failure
        // path below and stopRecording lock it again.
        camera.unlock();
        mediaRecorder.setCamera(camera);

        // Without audio, setProfile cannot be used because it also applies the profile's audio
        // settings, so format and video encoder are set one by one.
        if (muted) {
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(profile.fileFormat);
            mediaRecorder.setVideoEncoder(profile.videoCodec);
            // Motion mode keeps the profile bitrate, optimize uses the fixed bitRate, and
            // otherwise the 720p profile's bitrate and frame rate apply.
            if (motionActive || settings.isOptimizeEnabled()) {
                mediaRecorder.setVideoEncodingBitRate(motionActive ? profile.videoBitRate : bitRate);
                mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
            } else {
                mediaRecorder.setVideoEncodingBitRate(CamcorderProfile.get(CamcorderProfile.QUALITY_720P).videoBitRate);
                mediaRecorder.setVideoFrameRate(CamcorderProfile.get(CamcorderProfile.QUALITY_720P).videoFrameRate);
            }
        } else {
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setProfile(profile);
            if (motionActive || settings.isOptimizeEnabled()) {
                mediaRecorder.setVideoEncodingBitRate(motionActive ? profile.videoBitRate : bitRate);
                mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
            } else {
                mediaRecorder.setVideoEncodingBitRate(CamcorderProfile.get(CamcorderProfile.QUALITY_720P).videoBitRate);
                mediaRecorder.setVideoFrameRate(CamcorderProfile.get(CamcorderProfile.QUALITY_720P).videoFrameRate);
            }
        }

        mediaRecorder.setMaxDuration(maxDurationMs);
        // Example: motion mode at quality 3 allows 24,000,000,000 bytes; any other case allows
        // 8,000,000,000.
        mediaRecorder.setMaxFileSize(
                motionActive && qualityLevel == 3
                        ? maxFileSizeLarge
                        : maxFileSizeDefault
        );

        // Low light always requests 1920x1080; a rejection is only logged, and the size stays
        // whatever the profile set.
        if (lowLightState.lowLight) {
            try {
                mediaRecorder.setVideoSize(1920, 1080);
            } catch (RuntimeException exception) {
                Log.w("FloatingView", "FHD fallback for low-light recording was rejected", exception);
            }
        } else {
            // Sizes follow the resolution index; failures only print a stack trace, and an index
            // outside 0–3 sets no size here.
            switch (resolution) {
                case 0:
                    try {
                        mediaRecorder.setVideoSize(1920, 1080);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        mediaRecorder.setVideoSize(1280, 720);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        mediaRecorder.setVideoSize(720, 480);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        mediaRecorder.setVideoSize(3840, 2160);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        // kk gives hours 1–24 and SS gives milliseconds padded to at least two digits, so file
        // names can differ in length.
        String timeStamp = new SimpleDateFormat("yyMMdd_kkmmssSS").format(new Date());
        String fileName = "SC" +
                timeStamp + ".mp4";

        File dir = settings.getStorageDir();
        if (dir == null) {
            Toast.makeText(this, "Failed to access repository", Toast.LENGTH_SHORT).show();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
            return false;
        }
        outputFile = new File(dir, fileName);
        outputPath = outputFile.getAbsolutePath();
        mediaRecorder.setOutputFile(outputPath);

        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());

        // The camera with id 0 takes the hint as computed; any other id swaps 90 and 270 and
        // leaves 0 and 180 as they are.
        if (cameraId == 0) {
            mediaRecorder.setOrientationHint(orientationHint);
        } else if (cameraId != 0) {
            if (orientationHint == 270) {
                orientationHint = 90;
            } else if (orientationHint == 90) {
                orientationHint = 270;
            }
            mediaRecorder.setOrientationHint(orientationHint);
        }

        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
            return false;
        }

        // After start, the session is marked active and the overlay gets the label, frame rate and
        // output folder. The wake lock is held for the maximum duration plus five seconds.
        mediaRecorder.start();
        recording = true;
        RecordingSessionTracker.markActive(sessionToken);
        if (overlayController != null) {
            overlayController.onRecordingStarted(
                    getResolutionName(),
                    getFrameRate(),
                    outputFile.getParentFile()
            );
        }
        acquireWakeLock(maxDurationMs + 5000L);
        return true;
    }

    /**
     * Returns true only when a running recorder stopped cleanly. With nothing recording, it still
     * updates the overlay, turns the torch off and releases resources, then returns false. A
     * failed stop deletes the partial file. The finally block always releases the recorder,
     * relocks the camera and drops the wake lock.
     */
    public boolean stopRecording() {
        if (overlayController != null) {
            overlayController.onRecordingStopped();
        }
        if (settings.isVibrationEnabled()) {
            vibrator.vibrate(50);
        }

        setTorch(false);

        // Reconnect failures are logged and ignored so that stopping still goes ahead.
        if (camera != null) {
            try {
                camera.reconnect();
            } catch (IOException | RuntimeException e) {
                Log.w(logTag, "Unable to reconnect camera before recorder stop", e);
            }
        }

        boolean savedOutput = false;
        try {
            if (mediaRecorder != null && recording) {
                mediaRecorder.stop();
                savedOutput = true;
            }
        } catch (RuntimeException e) {
            if (outputFile != null) {
                outputFile.delete();
            }
            Toast.makeText(this, "mMediaRecorder.stop() ERROR", Toast.LENGTH_SHORT).show();
        } finally {
            try {
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
                if (camera != null) {
                    camera.lock();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            releaseWakeLock();
        }

        return savedOutput;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        return START_NOT_STICKY;
    }

    /**
     * While the Camera2 preference is off, the hint is shown at most six times in total; the
     * counter is persisted, so it holds across sessions.
     */
    private void showCam2Toast() {
        int count = prefs.getInt("spCam2Count", 0);
        if (!camera2Enabled) {
            if (count < 6) {
                Toast.makeText(this, StringIds.cam2Hint, Toast.LENGTH_LONG).show();
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("spCam2Count", ++count);
                edit.apply();
            }
        }
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    FrameLayout overlayContainer;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false when the controller was never built, so the touch is not consumed.
        return overlayController != null && overlayController.onTouch(event);
    }

    float dragX = 0;
    float dragY = 0;

    /**
     * Posts under id 1, the foreground notification's id, so it replaces that notification in
     * place. Tapping it brings back the existing CameraRecorder instead of stacking a new one; the
     * channel follows motion mode.
     */
    private void showNotification() {
        Intent intent = new Intent(this, CameraRecorder.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent returnIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
        );
        String channelId = motionActive ? settings.motionChannel : settings.ninjacamId;
        NotificationCompat.Builder builder = NotificationHelper.buildNotification(
                this,
                channelId,
                returnIntent
        );
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(1, builder.build());
        }
    }

    /**
     * The background flag is set only after startForeground succeeds; a runtime failure returns
     * false so onCreate stops the service.
     */
    private boolean promoteToForeground() {
        try {
            startForegroundNotification();
            settings.setBackground(true);
            return true;
        } catch (RuntimeException exception) {
            Log.e(logTag, "Foreground promotion failed", exception);
            return false;
        }
    }

    /**
     * The recording guard stops a repeated surfaceChanged from restarting. The torch goes on
     * before the recorder takes the camera. After a successful start the orientation listener is
     * disabled, so the hint stays fixed for this recording.
     */
    private void startWhenPreviewReady() {
        if (!recording) {
            setTorch(true);
            showCam2Toast();
            if (!startRecording()) {
                stopWithError("Camera1 recording could not start", null);
                return;
            }
            if (orientationListener.canDetectOrientation()) {
                orientationListener.disable();
            }
        }
    }

    /**
     * On API 26+ the channel is registered each time before use; motion mode gets a low-importance
     * channel with no sound, vibration or badge. The notification text depends on whether
     * recording is active, and the helper adds actions aimed back at this service. From API 30 the
     * foreground type declares the camera, plus the microphone unless muted, matching the
     * permissions onCreate checked.
     */
    private void startForegroundNotification() {
        Intent intent = new Intent(this, CameraRecorder.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
        );
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = motionActive
                    ? settings.motionChannel
                    : settings.ninjacamId;
            String channelName = motionActive ? getString(StringIds.motionChannelName) : settings.ninjacamChannel;
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    channelName,
                    motionActive
                            ? NotificationManager.IMPORTANCE_LOW
                            : NotificationManager.IMPORTANCE_DEFAULT
            );
            if (motionActive) {
                channel.setSound(null, null);
                channel.enableVibration(false);
                channel.setShowBadge(false);
            }
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        boolean isRecordingNotification = NotificationHelper.isRecordingActive(this);
        builder.setSmallIcon(ViewIds.notificationIcon)
                .setContentTitle(getString(StringIds.notificationTitle))
                .setContentText(getString(isRecordingNotification
                        ? StringIds.notificationRecordingText
                        : StringIds.notificationIdleText))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        NotificationHelper.addNotificationActions(
                this,
                FloatingView.class,
                1100,
                isRecordingNotification,
                builder
        );
        if (motionActive) {
            builder.setSilent(true)
                    .setSound(null)
                    .setVibrate(new long[0])
                    .setDefaults(0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int foregroundType = muted
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            startForeground(1, builder.build(), foregroundType);
        } else {
            startForeground(1, builder.build());
        }
    }

    @Override
    public void onDestroy() {
        RecordingSessionTracker.endSession(sessionToken);
        if ((CameraRecorder) CameraRecorder.currentActivity != null && CameraRecorder.serviceStopRequested) {
            showCam2Toast();
            stopRecording();
            CameraRecorder.serviceStopRequested = false;
        }
        // spRecording is cleared however the service ended.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("spRecording", false);
        edit.apply();
        try {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
                Log.d("FloatingView", "Camera explicitly released in onDestroy");
            }
        } catch (Exception e) {
            Log.e("FloatingView", "Error releasing camera in onDestroy", e);
        }
        if (overlayController != null) {
            overlayController.hide();
        }
        if (windowManager != null) {
            if (overlayView != null) {
                try {
                    // IllegalArgumentException means the view was no longer attached, so it is
                    // only logged.
                    windowManager.removeView(overlayView);
                } catch (IllegalArgumentException exception) {
                    Log.w(logTag, "Overlay view was already removed", exception);
                }
                overlayView = null;
            }
            windowManager = null;
        }
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.disable();
        }
        releaseWakeLock();
        if (settings != null) {
            settings.setBackground(false);
        }
        super.onDestroy();
        // App tasks are finished only after the service's own teardown, and only for a safe
        // shutdown.
        if (safeShutdown) {
            NotificationHelper.finishAppTasks(getApplicationContext());
        }
    }
}
