/*
 * Records video in a foreground service by feeding the Camera2 API into a MediaRecorder, with a
 * floating overlay window that can show a TextureView preview. In onCreate the service checks
 * permissions, promotes itself to the foreground and attaches the overlay. When the preview
 * surface becomes available, openCamera picks a camera. deviceCallback.onOpened then calls
 * createRecordingSession, which prepares a recorder and opens a capture session with both
 * surfaces. The recorder starts on the first captured frame. Recorder limit events either start a
 * new repeat segment or finish. Stop intents, failures and onDestroy tear everything down, and the
 * volatile stopped flag lets late callbacks bail out.
 */
package cyvovel.aiocam;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listens to the TextureView so it learns when the preview surface exists or disappears, and hands
 * overlay touches to FloatingPreview for dragging or tapping.
 */
@SuppressWarnings("deprecation")
public class FloatingViewCamera2 extends Service implements TextureView.SurfaceTextureListener, View.OnTouchListener {

    /**
     * Orders sizes by pixel count, for example 1920x1080 (2,073,600) before 3840x2160 (8,294,400);
     * chooseVideoSize and openCamera use it to pick the smallest or largest candidate.
     */
    static class SizeAreaComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // Both products are computed as long so large sensor sizes cannot overflow int. signum
            // reduces the long difference to -1, 0 or 1 rather than truncating it to an int.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Returned by RecordingSessionTracker.startSession, marked active once the recorder starts,
     * and ended in failAndStop or onDestroy.
     */
    private long sessionId = 0L;
    boolean camera2Enabled;
    private boolean muted;
    /**
     * defaultCamera 0 selects the rear lens and any other value the front lens. resolutionIndex 1
     * and 2 pick 720p and 480p in prepareRecorder, and any other value gives 1080p.
     */
    private int defaultCamera, resolutionIndex;
    private boolean autoFinish = false;
    private View overlayView;
    FrameLayout frameLayout;
    private WindowManager windowManager;
    private FloatingPreview overlayController;
    /**
     * True only between a successful recorder.start and the next stop or segment release.
     * onDestroy uses it to decide whether the recorder must be stopped to save the file.
     */
    private boolean recording = false;
    /**
     * Read from the spMotionRecordingActive preference. It changes the duration source, quality
     * choice, notification channel and how the service finishes when a limit is hit.
     */
    private boolean motionMode;
    int windowType;

    CameraManager cameraManager;
    TextureView textureView;
    SurfaceTexture surfaceTexture;
    Size previewSize;
    Vibrator vibrator;
    private SharedPreferences prefs;
    RecordingSettings settings;
    private MediaRecorder recorder;
    private File recordingFile;
    private String outputPath = "";
    /**
     * Replaced in onCreate before any recorder is prepared. Its value feeds
     * MediaRecorder.setMaxDuration and the wake-lock timeout.
     */
    private int maxDurationMs = 3 * 60;
    /**
     * Byte limits handed to setMaxFileSize. The larger one applies only when the 4K profile is in
     * use, and reaching either raises the same limit event as the duration.
     */
    private long maxFileSize = 8000000000L;
    private long maxFileSize4k = 24000000000L;
    /**
     * Base bit rate in bits per second for non-motion recording (4,194,304). With HEVC it becomes
     * about 2,936,012 after the 0.7 factor.
     */
    private int videoBitRate = 4_096 * 1024;
    private boolean flashEnabled;
    private float zoomLevel;
    private boolean opticalZoomEnabled;
    private float opticalZoomLevel;
    /**
     * Derived from purchase status and subscription in onCreate. It gates optical zoom, the
     * viewfinder preview and video stabilization.
     */
    private PlanLimits.PlanTier tierValue = PlanLimits.PlanTier.FREE;
    /**
     * Set by onError when a wide-angle open failed. onClosed consumes it and reopens the default
     * camera once the failed device has finished closing.
     */
    private boolean fallbackPending;
    /**
     * Reset on every prepareRecorder call and set only when detection succeeds. It is downgraded
     * to unsupported when the camera rejects it, which also turns off its effect on the 4K choice,
     * video size, quality label and frame rate.
     */
    private CameraParams.CameraSetting lowLightConfig =
            CameraParams.CameraSetting.unsupported();

    /**
     * Built from requestBuilder in onConfigured and rebuilt by retryWithoutLowLight. The repeating
     * request always uses the latest build.
     */
    CaptureRequest captureRequest;
    CaptureRequest.Builder requestBuilder;
    String cameraId;
    CameraDevice cameraDevice;
    /**
     * activeSession is the session whose first frame may start recording. previousSession is the
     * one being closed during a segment swap, and onSessionClosed matches against it.
     */
    CameraCaptureSession activeSession;
    private CameraCaptureSession previousSession;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    CamcorderProfile camcorderProfile;
    /**
     * Quality code for motion mode only; the value 3 turns on the 4K path in prepareRecorder.
     */
    private int recordingMode = 2;

    /**
     * deviceOrientation holds the last raw degrees from the orientation listener. orientationHint
     * is derived from it each time a recorder is prepared.
     */
    int deviceOrientation = 0, orientationHint = 0;
    int lensFacing;
    /**
     * True when the stop action was SAFE_STOP_AND_CLOSE. onDestroy passes it on so the app's tasks
     * are finished after the camera is released.
     */
    private boolean stopAndClose;
    /**
     * Set once teardown begins and never cleared. Callbacks read it to drop events that arrive
     * after stopping.
     */
    private volatile boolean stopped = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The requested sizes are kept so a fallback reopen uses the same preview size. The segment
     * counters are filled by updateRepeatCount.
     */
    private int requestedWidth, requestedHeight, currentSegment, savedSegment;
    private boolean segmentSwapInProgress = false;
    /**
     * True when openCamera chose a different camera id or a sub-1.0 zoom ratio for wide angle. A
     * device error while it is set triggers a fallback instead of stopping.
     */
    private boolean wideAngleActive = false;
    /**
     * Zoom ratio from the wide-angle selection. A value below 1.0 makes applyZoom request a
     * logical wide zoom.
     */
    private float zoomRatio = 1.0f;
    /**
     * Runnables pending on mainHandler, kept so cancelTimeouts can remove them.
     */
    private Runnable firstFrameTimeout, segmentTimeout;

    private OrientationEventListener orientationListener;

    /**
     * Passed to openCamera with a null handler, so these callbacks arrive on the looper of the
     * thread that opened the camera.
     */
    CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {

        private void showUnavailableToast() {
            Toast.makeText(getApplicationContext(), StringRes.camera_not_support, Toast.LENGTH_LONG)
                    .show();
        }

        // Passes skipWideAngle = true so the retry goes to the plain lens-facing camera and cannot
        // loop back into wide angle.
        private void reopenCamera() {
            if (!stopped) {
                openCamera(requestedWidth, requestedHeight, true);
            }
        }

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // A device that opens after teardown has started is closed at once; nothing else would
            // ever release it.
            if (stopped) {
                cameraDevice.close();
                return;
            }
            // The open succeeded, so later errors are no longer treated as wide-angle failures
            // needing a fallback.
            wideAngleActive = false;
            FloatingViewCamera2.this.cameraDevice = cameraDevice;
            createRecordingSession();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            try {
                cameraDevice.close();
                FloatingViewCamera2.this.cameraDevice = null;
            } catch (Exception e) {
                Log.e("FloatingViewCamera2", "Error closing camera: " + e.getMessage());
            }

            if (!stopped) {
                handleCameraDisconnected();
            }
            // The toast is posted even when already stopped, so the user always learns the camera
            // was lost.
            new Handler(Looper.getMainLooper()).post(this::showUnavailableToast);
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            // A wide-angle failure disables the wide preference and defers the reopen to onClosed.
            // Any other error ends the service.
            boolean wideAngleFallback = wideAngleActive && !stopped;
            fallbackPending = wideAngleFallback;
            wideAngleActive = false;
            if (wideAngleFallback) {
                Log.w("FloatingViewCamera2",
                        "Wide-angle Camera2 open failed; falling back to default rear camera. error=" + error);
                WideAngleSupport.disableVideoWide(prefs);
            }

            try {
                cameraDevice.close();
                FloatingViewCamera2.this.cameraDevice = null;
            } catch (Exception e) {
                Log.e("FloatingViewCamera2", "Error closing camera: " + e.getMessage());
            }

            if (!wideAngleFallback && !stopped) {
                failAndStop("Camera2 device error: " + error, null);
            }
        }

        @Override
        public void onClosed(CameraDevice cameraDevice) {
            super.onClosed(cameraDevice);
            // Waits for this close callback before reopening, so the failed device is fully
            // released before the camera is opened again.
            if (fallbackPending && !stopped) {
                fallbackPending = false;
                mainHandler.post(this::reopenCamera);
            }
        }
    };

    /**
     * Counts down remaining repeat segments. With cancelRepeat false and a static count of 3 it
     * becomes 2 and repeating continues; at 1 repeating is switched off and the static count is
     * restored from getRecordCount. With cancelRepeat true, repeating is switched off and the
     * static count becomes 1.
     */
    private void updateRepeatCount(boolean cancelRepeat) {
        if (!cancelRepeat) {
            if (settings.isRepeatRecording()) {
                savedSegment = settings.getRecordCount();
                currentSegment = settings.getRecordCountStatic();
                if (currentSegment > 1) {
                    currentSegment -= 1;
                    settings.setRecordCountStatic(currentSegment);
                } else {
                    settings.setRepeatRecording(false);
                    settings.setRecordCountStatic(savedSegment);
                }
                // Re-read so currentSegment reflects the value actually stored, whichever branch
                // ran.
                currentSegment = settings.getRecordCountStatic();
            }
        } else if (settings.isRepeatRecording()) {
            savedSegment = settings.getRecordCount();
            settings.setRepeatRecording(false);
            settings.setRecordCountStatic(1);
            currentSegment = settings.getRecordCountStatic();
        }
    }

    private void showCamera2Hint() {
        // The hint appears only while the Camera2 preference is off, and at most six times,
        // counted in spCam2Count: counts 0 through 5 show it, 6 stops it.
        int camera2HintCount = prefs.getInt("spCam2Count", 0);
        if (!camera2Enabled && camera2HintCount < 6) {
            Toast.makeText(this, StringRes.camera2_present, Toast.LENGTH_LONG).show();
            SharedPreferences.Editor editor = prefs.edit();
            camera2HintCount++;
            editor.putInt("spCam2Count", camera2HintCount);
            editor.apply();
        }
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Permissions are checked before startForeground because the foreground call declares camera
     * and, when not muted, microphone types. A missing grant stops the service before any window
     * or camera work.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Started before the checks, so failAndStop can end the session on any early exit.
        sessionId = RecordingSessionTracker.startSession();
        RecordingSettings appPreferences;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        settings = appPreferences = new RecordingSettings(this);
        tierValue = PlanLimits.tierFor(appPreferences.getPurchaseStatus(),
                new ProSubscriptionStore(this).isActive());
        muted = prefs.getBoolean("spMute", false);
        motionMode = prefs.getBoolean("spMotionRecordingActive", false);
        // The microphone is required only when audio is recorded, that is when spMute is false.
        if (!ForegroundStartGuard.hasCameraPermission(this)
                || (!muted && !ForegroundStartGuard.hasMicrophonePermission(this))
                || !ForegroundStartGuard.hasOverlayPermission(this)) {
            failAndStop("Missing permission or foreground promotion failed", null);
            return;
        }
        if (!startInForeground()) {
            failAndStop("Missing permission or foreground promotion failed", null);
            return;
        }

        try {
            recording = false;

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            // NOT_FOCUSABLE and NOT_TOUCH_MODAL let touches outside the small overlay reach other
            // apps while it floats on top.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.START;

            // Inflated with no parent because the WindowManager, not a view hierarchy, hosts it.
            overlayView = inflater.inflate(LayoutRes.floating_camera_view, null);
            overlayView.setOnTouchListener(this);
            frameLayout = overlayView.findViewById(IdRes.preview_container);
            final int recordDuration = settings.getRecordDuration();
            // Motion mode takes milliseconds from CameraSettings; otherwise the stored duration is
            // in seconds, so 60 becomes 60,000 ms.
            maxDurationMs = motionMode
                    ? (int) CameraSettings.getRecordDurationMillis(prefs, tierValue)
                    : recordDuration * 1000;
            // Must follow the duration assignment, since the wake-lock timeout is maxDurationMs
            // plus 30 seconds.
            this.renewWakeLock();

            defaultCamera = prefs.getInt("spDefaultCam", 0);
            resolutionIndex = prefs.getInt("spResolution", 0);
            // Motion mode overrides the stored resolution with the best quality the camera
            // supports, keeping recordingMode and resolutionIndex in step.
            if (motionMode) {
                int best = CameraSettings.findBestQuality(
                        defaultCamera, CameraSettings.getClampedQuality(prefs, settings.is4kSupported()));
                recordingMode = best;
                resolutionIndex = CameraSettings.qualityOptionPosition(best);
            }
            autoFinish = prefs.getBoolean("spAutoFinish", false);
            camera2Enabled = prefs.getBoolean("spCamera2", true);
            flashEnabled = prefs.getBoolean("spCamFlash", false);
            zoomLevel = prefs.getFloat("spZoomLevel", 1.0f);
            opticalZoomEnabled = PlanLimits.hasFeature(
                    tierValue, PlanLimits.PremiumFeature.OPTICAL_ZOOM)
                    && OpticalZoomSupport.isOpticalZoomEnabled(prefs);
            opticalZoomLevel = OpticalZoomSupport.getOpticalZoomSelectedRatio(prefs);

            textureView = overlayView.findViewById(IdRes.texture_view);
            // Setting the listener before addView means the camera opens from
            // onSurfaceTextureAvailable once the attached view creates its surface.
            textureView.setSurfaceTextureListener(this);

            cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            overlayController = new FloatingPreview(
                    this,
                    windowManager,
                    overlayView,
                    params,
                    this::onPreviewVisibilityChanged);
            // The preview is shown only outside motion mode, when the plan includes the viewfinder
            // and spViewfinder is on. Otherwise the view stays attached but tiny.
            overlayController.setVisible(!motionMode
                    && PlanLimits.hasFeature(tierValue, PlanLimits.PremiumFeature.VIEWFINDER)
                    && prefs.getBoolean("spViewfinder", false));
            windowManager.addView(overlayView, params);
            overlayController.show();

            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

            // Only stores raw degrees; prepareRecorder reads them when each segment's recorder is
            // built.
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_GAME) {
                @Override
                public void onOrientationChanged(int orientation) {
                    deviceOrientation = orientation;
                }
            };
            orientationListener.enable();
        } catch (RuntimeException failure) {
            failAndStop("Camera2 recorder initialization failed", failure);
        }
    }

    /**
     * A hidden preview shrinks the TextureView to 1x1 px instead of removing it, so the surface
     * the capture session draws into keeps existing. configureTransform skips views of 1 px or
     * less.
     */
    private void onPreviewVisibilityChanged(boolean visible, int sizePx) {
        if (textureView == null) {
            return;
        }
        int viewSize = visible ? sizePx : 1;
        FrameLayout.LayoutParams textureParams =
                new FrameLayout.LayoutParams(viewSize, viewSize);
        textureParams.gravity = Gravity.CENTER;
        textureView.setLayoutParams(textureParams);
        if (visible) {
            // Posted so the new layout size is applied before the transform reads getWidth and
            // getHeight.
            textureView.post(this::refreshPreviewTransform);
        }
    }

    /**
     * Notification id 1 is also used by showStoppedNotification, which replaces this notification.
     * On R and later the declared type includes the microphone only when not muted.
     */
    private boolean startInForeground() {
        Notification notification = buildNotification();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final int type = muted ? android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                        : android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        | android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
                startForeground(1, notification, type);
            } else {
                startForeground(1, notification);
            }
            settings.setBackground(true);
            return true;
        } catch (Exception e) {
            // Returns false so onCreate can run failAndStop after this stopSelf.
            Log.e("FloatingViewCamera2", "startForeground 실패", e);
            stopSelf();
            return false;
        }
    }

    /**
     * Takes the first camera whose facing matches defaultCamera, then may swap in the saved
     * optical-zoom camera or a wide-angle selection. It picks a preview size and opens the device.
     * skipWideAngle is true on fallback calls, which bounds the recursion in the catch blocks to a
     * single retry.
     */
    private void openCamera(int width, int height, boolean skipWideAngle) {
        if (stopped) {
            return;
        }
        requestedWidth = width;
        requestedHeight = height;
        wideAngleActive = false;
        zoomRatio = 1.0f;
        if (cameraManager == null) {
            Toast.makeText(this, "ERROR: Please read the FAQ and configure the settings required to run the app.",
                    Toast.LENGTH_LONG).show();
            failAndStop("Camera manager is unavailable", null);
            return;
        }

        // Re-read on every open so a changed preference takes effect at the next open.
        defaultCamera = prefs.getInt("spDefaultCam", 0);
        lensFacing = defaultCamera == 0
                ? CameraCharacteristics.LENS_FACING_BACK
                : CameraCharacteristics.LENS_FACING_FRONT;

        try {
            String selectedCameraId = null;
            String[] cameraIds = cameraManager.getCameraIdList();

            for (String id : cameraIds) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                int cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (cameraFacing == lensFacing) {
                    selectedCameraId = id;
                    break;
                }
            }

            if (selectedCameraId == null) {
                Toast.makeText(this, "Cannot find a matching camera.", Toast.LENGTH_SHORT).show();
                failAndStop("No matching Camera2 device was found", null);
                return;
            } else {
                String preferredCameraId = selectedCameraId;
                // Optical zoom applies to the rear lens only. A saved id that is no longer listed
                // clears the optical preferences for later runs too.
                if (opticalZoomEnabled && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    String savedOpticalCamera =
                            OpticalZoomSupport.getOpticalZoomCameraId(prefs);
                    if (savedOpticalCamera == null
                            || !Arrays.asList(cameraIds).contains(savedOpticalCamera)) {
                        Log.w("FloatingViewCamera2",
                                "Saved optical camera is unavailable; disabling optical zoom");
                        OpticalZoomSupport.clearOpticalZoomPrefs(prefs);
                        opticalZoomEnabled = false;
                        opticalZoomLevel = 1.0f;
                    } else {
                        preferredCameraId = savedOpticalCamera;
                    }
                }
                if (!opticalZoomEnabled
                        && !skipWideAngle
                        && WideAngleSupport.isVideoWideEnabled(this, prefs)
                        && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    WideAngleSupport.VideoWideSelection wide =
                            WideAngleSupport.getVideoWideSelection(this, prefs);
                    if (wide == null) {
                        WideAngleSupport.disableVideoWide(prefs);
                    } else {
                        preferredCameraId = wide.getCameraId();
                        zoomRatio = wide.getZoomRatio();
                        // Same camera id with ratio 0.6 still counts as wide angle (logical zoom);
                        // a different id counts even at ratio 1.0.
                        wideAngleActive =
                                !preferredCameraId.equals(selectedCameraId) || zoomRatio < 1.0f;
                    }
                }
                cameraId = preferredCameraId;
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // The largest JPEG size is used only for its aspect ratio when matching video
                // sizes.
                Size largest = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new SizeAreaComparator());
                previewSize = chooseVideoSize(map.getOutputSizes(MediaRecorder.class), width, height, largest);
                // Posted to the main thread because openCamera can run from a catch-block retry,
                // and the view transform must be set from the UI thread.
                mainHandler.post(this::updatePreviewTransform);
                // Rechecked just before opening because CameraManager.openCamera requires the
                // permission and the grant may have been revoked since onCreate.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Camera permission is required.", Toast.LENGTH_SHORT).show();
                    failAndStop("Camera permission was revoked before Camera2 open", null);
                    return;
                }
                cameraManager.openCamera(cameraId, deviceCallback, null);
            }
        } catch (CameraAccessException failure) {
            Log.e("FloatingViewCamera2", "Camera access exception", failure);
            if (wideAngleActive && !skipWideAngle && !stopped) {
                wideAngleActive = false;
                WideAngleSupport.disableVideoWide(prefs);
                openCamera(width, height, true);
                return;
            }
            failAndStop("Camera2 open failed", failure);
        } catch (Exception failure) {
            Log.e("FloatingViewCamera2", "Error accessing camera", failure);
            if (wideAngleActive && !skipWideAngle && !stopped) {
                wideAngleActive = false;
                WideAngleSupport.disableVideoWide(prefs);
                openCamera(width, height, true);
                return;
            }
            failAndStop("Camera2 initialization failed", failure);
        }
    }

    /**
     * Runs after each device open and for each repeat segment. It prepares a fresh recorder and
     * file, builds a TEMPLATE_RECORD request aimed at both the preview and recorder surfaces, and
     * opens a session with those two outputs. Recording itself starts later, on the first captured
     * frame.
     */
    private void createRecordingSession() {
        if (stopped) {
            return;
        }
        if (cameraDevice == null) {
            Toast.makeText(this,
                    "ERROR: Please read the FAQ and configure the settings required to run the app.",
                    Toast.LENGTH_LONG).show();
            failAndStop("Camera2 device closed before session creation", null);
            return;
        }
        try {
            // prepareRecorder throws IllegalStateException when MediaRecorder.prepare fails, which
            // lands in the outer catch and stops the service.
            prepareRecorder();
            final SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            if (surfaceTexture == null) {
                Toast.makeText(this, "ERROR: Please read the FAQ and configure the settings required to run the app.",
                        Toast.LENGTH_LONG).show();
                failAndStop("Camera2 preview surface is unavailable", null);
                return;
            }
            // Sizes the camera output to previewSize so the buffer matches what configureTransform
            // scales against.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            final Surface previewSurface = new Surface(surfaceTexture);
            try {
                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                requestBuilder.addTarget(previewSurface);

                final MediaRecorder mediaRecorder = this.recorder;
                if (mediaRecorder == null) {
                    Toast.makeText(this, "ERROR: Please read the FAQ and configure the settings required to run the app.",
                            Toast.LENGTH_LONG).show();
                    failAndStop("MediaRecorder setup failed", null);
                    return;
                }
                final Surface recorderSurface = mediaRecorder.getSurface();
                if (recorderSurface == null) {
                    Toast.makeText(this, "ERROR: Please read the FAQ and configure the settings required to run the app.",
                            Toast.LENGTH_LONG).show();
                    failAndStop("MediaRecorder surface is unavailable", null);
                    return;
                }
                requestBuilder.addTarget(recorderSurface);
                // Zoom and stabilization go on the builder before the session exists. Autofocus,
                // low light and flash are added once it is configured.
                applyZoom(requestBuilder);
                applyStabilization(requestBuilder);

                cameraDevice.createCaptureSession(Arrays.asList(previewSurface, recorderSurface), new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(final CameraCaptureSession session) {
                        // The session can finish configuring after teardown or device loss; it is
                        // closed rather than used.
                        if (FloatingViewCamera2.this.stopped || cameraDevice == null) {
                            session.close();
                            return;
                        }
                        activeSession = session;
                        applyAutofocus(requestBuilder);
                        applyLowLight(requestBuilder);
                        if (flashEnabled)
                            requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);

                        captureRequest = requestBuilder.build();
                        try {
                            if (stopped || activeSession == null) {
                                session.close();
                            } else {
                                startRepeatingRequest(session);
                            }
                        } catch (CameraAccessException | IllegalStateException |
                                 IllegalArgumentException failure) {
                            // Only when low-light settings were applied is one retry made without
                            // them; otherwise the failure stops the service.
                            if (!stopped && lowLightConfig.isSupported()
                                    && retryWithoutLowLight(session, failure)) {
                                return;
                            }
                            Log.e("FloatingViewCamera2", "Camera2 session configuration failed",
                                    failure);
                            if (!stopped) {
                                failAndStop("Camera2 session configuration failed", failure);
                            }
                        }
                    }

                    @Override
                    public void onConfigureFailed(final CameraCaptureSession session) {
                        session.close();
                        if (!stopped) {
                            failAndStop("Camera2 session configuration rejected", null);
                        }
                    }

                    @Override
                    public void onClosed(CameraCaptureSession session) {
                        // Lets a segment swap continue once the previous session reports it has
                        // closed.
                        onSessionClosed(session);
                    }
                }, null);
            } catch (CameraAccessException failure) {
                Toast.makeText(this, "ERROR: Please read the FAQ and configure the settings required to run the app.",
                        Toast.LENGTH_LONG).show();
                failAndStop("Camera2 capture session creation failed", failure);
            }
        } catch (Exception recorderFailure) {
            Toast.makeText(this, "ERROR: Please read the FAQ and configure the settings required to run the app.",
                    Toast.LENGTH_LONG).show();
            failAndStop("Camera2 recorder setup failed", recorderFailure);
        }
    }

    /**
     * Keeps sizes with the reference aspect ratio, checked in integer arithmetic, that are at
     * least width by height, and returns the smallest. With a 4000x3000 reference, 1440x1080
     * matches (1440*3000/4000 = 1080) but 1920x1080 does not (gives 1440). With no match the first
     * offered size is used.
     */
    private static Size chooseVideoSize(Size[] choices, int width, int height, Size aspectRatio) {
        List<Size> sufficientSizes = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : choices) {
            if (option.getHeight() == option.getWidth() * h / w &&
                    option.getWidth() >= width && option.getHeight() >= height) {
                sufficientSizes.add(option);
            }
        }

        if (sufficientSizes.size() > 0) {
            return Collections.min(sufficientSizes, new SizeAreaComparator());
        } else {
            return choices[0];
        }
    }

    /**
     * Opens CameraRecorder when tapped. On O and later, motion mode uses its own low-importance
     * channel with sound, vibration and badge turned off.
     */
    private Notification buildNotification() {
        final Intent notificationIntent = new Intent(this, CameraRecorder.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = motionMode ? settings.motionChannel : settings.ninjacamId;
            String channelName = motionMode
                    ? getString(StringRes.camera2_enabled)
                    : settings.ninjacamChannel;

            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    channelName,
                    motionMode
                            ? NotificationManager.IMPORTANCE_LOW
                            : NotificationManager.IMPORTANCE_DEFAULT);
            if (motionMode) {
                channel.setSound(null, null);
                channel.enableVibration(false);
                channel.setShowBadge(false);
            }
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        // Status text and action buttons follow NotificationHelper's view of whether recording is
        // active.
        final boolean isRecording = NotificationHelper.isRecordingActive(this);
        builder.setSmallIcon(DrawableRes.ic_notification)
                .setContentTitle(getString(StringRes.camera_now))
                .setContentText(getString(isRecording ? StringRes.recording : StringRes.pause))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        NotificationHelper.addNotificationActions(
                this, FloatingViewCamera2.class, 2100, isRecording, builder);
        // Silenced on the builder as well, which matters before O, where there is no channel to
        // carry these settings.
        if (motionMode) {
            builder.setSilent(true)
                    .setSound(null)
                    .setVibrate(new long[0])
                    .setDefaults(0);
        }
        return builder.build();
    }

    /**
     * START_NOT_STICKY keeps the system from recreating the service after it is killed. Every
     * start intent is checked for a stop action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        handleStopAction(intent);
        return START_NOT_STICKY;
    }

    /**
     * Returns false when the intent carries no known action, and true when it was handled or
     * stopping had already begun. stopped is set first so camera callbacks ignore what follows.
     * SAFE_STOP_AND_CLOSE closes the camera off the main thread; any other stop action stops the
     * foreground state and leaves release to onDestroy.
     */
    private boolean handleStopAction(Intent intent) {
        final String action = intent == null ? null : intent.getAction();
        final NotificationActions.Action intentAction =
                NotificationActions.actionFor(action, NotificationHelper.isRecordingActive(this));
        if (intentAction == NotificationActions.Action.NONE) {
            return false;
        }
        if (stopped) {
            return true;
        }
        stopped = true;
        stopAndClose = intentAction == NotificationActions.Action.SAFE_STOP_AND_CLOSE;
        if (prefs != null) {
            if (!stopAndClose) {
                ReturnToMenuPrefs.setReturnToMainMenu(prefs);
            } else {
                ReturnToMenuPrefs.clearReturnToMainMenu(prefs);
            }
        }
        if (stopAndClose) {
            showStoppedNotification();
        }
        cancelTimeouts();
        segmentSwapInProgress = false;
        if (settings != null) {
            settings.setRepeatRecording(false);
            // Restores the static count from the total, clamped to at least 1, so a total of 0 is
            // stored as 1.
            settings.setRecordCountStatic(Math.max(1, settings.getRecordCount()));
            settings.setBackground(false);
        }
        // The recorder is stopped before the flags and activity are updated. The gallery count
        // rises only when the file was saved.
        if (stopRecording() && settings != null) {
            settings.incrementGalleryCount();
        }
        recording = false;
        CameraRecorder.isRecording = false;
        CameraRecorder.countdownRunning = false;
        if (prefs != null) {
            prefs.edit()
                    .putBoolean("spRecording", false)
                    .putBoolean("spMotionRecordingActive", false)
                    .remove("spRecordingSequenceStartedAtElapsed")
                    .remove("spMotionRecordingStartedAtElapsed")
                    .apply();
        }
        // The activity is reached through a static field and may be absent or another type, so it
        // is checked before use.
        Activity activity = CameraRecorder.currentActivity;
        final CameraRecorder cameraRecorder =
                activity instanceof CameraRecorder ? (CameraRecorder) activity : null;
        if (cameraRecorder != null) {
            if (stopAndClose) {
                cameraRecorder.stopCountdown();
            } else {
                cameraRecorder.notifyRecordingStopped();
            }
        }
        if (stopAndClose) {
            closeCameraAndStop();
        } else {
            stopForegroundService();
        }
        return true;
    }

    /**
     * The fields are cleared on the main thread before the handles reach the executor, so
     * onDestroy finds nothing left to close twice. Removing the listener keeps later surface
     * events from reaching this service.
     */
    private void closeCameraAndStop() {
        final CameraCaptureSession pendingSession = activeSession;
        final CameraDevice pendingDevice = cameraDevice;
        activeSession = null;
        cameraDevice = null;
        if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
        }
        ExecutorService cleaner = Executors.newSingleThreadExecutor();
        // The single-thread executor shuts itself down in releaseCameraAndStop, which then posts
        // stopForegroundService back to the main thread.
        cleaner.execute(() -> releaseCameraAndStop(pendingSession, pendingDevice, cleaner));
    }

    /**
     * Captures the recorder, session and device, clears the fields, removes the overlay and
     * foreground state on the main thread, then stops and closes the captured objects on a
     * background thread. The recorder is stopped, keeping the file, only if recording was true.
     */
    @Override
    public void onDestroy() {
        stopped = true;
        cancelTimeouts();
        RecordingSessionTracker.endSession(sessionId);

        final CameraRecorder activity = (CameraRecorder) CameraRecorder.currentActivity;
        if (activity != null) {
            CameraRecorder.serviceStopRequested = false;
        }
        // spRecording is cleared even when onCreate failed early, so the UI never sees a stale
        // recording flag.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("spRecording", false).apply();

        final MediaRecorder pendingRecorder = recorder;
        final CameraCaptureSession pendingSession = activeSession;
        final CameraDevice pendingDevice = cameraDevice;
        final boolean saveOutput = recording;
        recorder = null;
        activeSession = null;
        cameraDevice = null;
        recording = false;
        if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
        }
        if (overlayController != null) {
            overlayController.hide();
        }
        if (windowManager != null && overlayView != null) {
            try {
                // Removing a view that is not attached throws IllegalArgumentException; that case
                // is logged and ignored.
                windowManager.removeView(overlayView);
            } catch (IllegalArgumentException failure) {
                Log.w("FloatingViewCamera2", "Overlay view was already removed", failure);
            }
            overlayView = null;
        }
        windowManager = null;
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.disable();
        }
        releaseWakeLock();
        if (settings != null) {
            settings.setBackground(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }

        super.onDestroy();

        // Copied to a local so the background task does not read the field after destruction.
        final boolean finishTasksAfterRelease = stopAndClose;
        ExecutorService cleaner = Executors.newSingleThreadExecutor();
        cleaner.execute(() -> releaseInBackground(
                pendingSession,
                pendingRecorder,
                saveOutput,
                pendingDevice,
                cleaner,
                finishTasksAfterRelease));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, final int width, final int height) {
        if (stopped) {
            return;
        }
        surfaceTexture = surface;
        // The overlay is attached by now, so the camera opens against the surface's current size.
        openCameraForSize(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Keeps the preview transform in step when the view is resized, for example when the
        // overlay is shown or hidden.
        configureTransform(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture. Without it the session
        // loses its preview target, so the service stops unless it is already stopping.
        surfaceTexture = null;
        if (!stopped) {
            stopped = true;
            stopSelf();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns false without a controller, so the touch is not consumed.
        return overlayController != null && overlayController.onTouch(event);
    }

    private void openCameraForSize(int width, int height) {
        openCamera(width, height, false);
    }

    private void stopForegroundService() {
        // STOP_FOREGROUND_REMOVE exists from N onward; older releases use the boolean form to
        // remove the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * Starts the next repeat segment without reopening the camera. The old session is closed
     * first, and the old recorder is stopped only once that close is reported (onSessionClosed,
     * then continueWithNextSegment), so the camera is no longer feeding the recorder's surface.
     * segmentSwapInProgress stays true until the new session's first frame starts recording, which
     * keeps onRecordingLimitReached from re-entering meanwhile.
     */
    private void startNextSegment() {
        segmentSwapInProgress = true;
        renewWakeLock();

        final CameraCaptureSession oldSession = activeSession;
        activeSession = null;
        previousSession = oldSession;
        // With no old session there is nothing to drain, so the swap proceeds at once.
        if (oldSession == null) {
            continueWithNextSegment();
            return;
        }

        try {
            oldSession.stopRepeating();
            oldSession.abortCaptures();
        } catch (CameraAccessException | IllegalStateException e) {
            Log.w("FloatingViewCamera2", "Unable to drain the previous repeat segment", e);
        }
        // If the old session has not reported closing within 5 seconds,
        // onPreviousSessionCloseTimeout releases the recorder and stops the service.
        segmentTimeout = () -> onPreviousSessionCloseTimeout(oldSession);
        mainHandler.postDelayed(segmentTimeout, 5_000L);
        oldSession.close();
    }

    /**
     * Releasing the old recorder first lets createRecordingSession build a new recorder and file.
     * A device that vanished mid-swap ends the service instead.
     */
    private void continueWithNextSegment() {
        releaseSegmentRecorder();
        if (stopped || cameraDevice == null) {
            failAndStop("Camera closed during repeat recording transition", null);
            return;
        }
        createRecordingSession();
    }

    /**
     * For 90 and 270 degree display rotation, the view rectangle is mapped onto a buffer rectangle
     * with swapped sides, scaled and rotated by 90*(rotation-2), giving -90 for ROTATION_90 and 90
     * for ROTATION_270. For 0 it scales about the centre by the larger of width/previewWidth and
     * height/previewHeight: a 400x400 view and 1920x1080 preview give max(0.208, 0.370), about
     * 0.370.
     */
    private void configureTransform(int width, int height) {
        // Sizes of 1 px or less are the hidden-preview state and are left untransformed.
        if (textureView == null || previewSize == null || width <= 1 || height <= 1) {
            return;
        }
        int rotation = windowManager.getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, width, height);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) height / previewSize.getHeight(), (float) width / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        } else {
            float scale = Math.max((float) width / previewSize.getWidth(), (float) height / previewSize.getHeight());
            matrix.postScale(scale, scale, centerX, centerY);
        }
        // Mirror the preview for the front camera.
        if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            matrix.postScale(-1f, 1f, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    /**
     * Posted after openCamera chooses previewSize. It uses the view's current size, which may
     * still be zero, in which case configureTransform skips it.
     */
    private void updatePreviewTransform() {
        configureTransform(textureView.getWidth(), textureView.getHeight());
    }

    /**
     * Posted after a visibility change so the transform uses the new layout size.
     */
    private void refreshPreviewTransform() {
        configureTransform(textureView.getWidth(), textureView.getHeight());
    }

    /**
     * Called from the first-frame callback. Returns false when stopped or no recorder exists, when
     * a 4K purchase lacks free space (the service then stops and the user is sent on), or when
     * start throws (the partial file is deleted). On success the info listener routes both
     * duration and size limits to onRecordingLimitReached.
     */
    public boolean startRecording() {
        if (stopped || recorder == null) {
            return false;
        }
        if (settings.isPurchase4K() && !settings.hasEnoughFreeSpace()) {
            Toast.makeText(this, StringRes.limit_expired, Toast.LENGTH_LONG).show();
            recording = false;
            CameraRecorder.countdownRunning = false;
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefs.edit().putBoolean("spRecording", false).apply();
            final CameraRecorder activity = (CameraRecorder) CameraRecorder.currentActivity;
            if (activity != null) {
                activity.stopCountdown();
            }
            // With autoFinish and no repeat pending, the whole task is removed; otherwise the
            // activity finishes and the main menu opens in a new task.
            if (autoFinish && !settings.isRepeatRecording()) {
                if (activity != null) {
                    activity.finishAndRemoveTask();
                }
            } else {
                if (activity != null) {
                    activity.finish();
                }

                Intent intent = new Intent(getApplicationContext(), MainMenu.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
                stopSelf();
            } else {
                stopSelf();
            }

            return false;
        }
        showCamera2Hint();
        if (settings.isVibrationEnabled()) {
            vibrator.vibrate(50);
        }

        // Registered before start so a limit reached early is still reported.
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                switch (what) {
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                        onRecordingLimitReached();
                        break;
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                        onRecordingLimitReached();
                        break;
                }
            }
        });

        try {
            recorder.start();
            recording = true;
            RecordingSessionTracker.markActive(sessionId);
            if (overlayController != null) {
                overlayController.onRecordingStarted(
                        getQualityLabel(),
                        getRecordingFrameRate(),
                        recordingFile == null ? null : recordingFile.getParentFile());
            }
            return true;
        } catch (RuntimeException failure) {
            Log.e("FloatingViewCamera2", "Unable to start MediaRecorder", failure);
            if (recordingFile != null && recordingFile.exists()) {
                recordingFile.delete();
            }
            return false;
        }
    }

    /**
     * Returns true only when a recorder existed and stopped cleanly. On a stop failure the file is
     * deleted and a toast shown. The recorder is always released and cleared, and the wake lock is
     * released, even when no recorder existed.
     */
    public boolean stopRecording() {
        if (overlayController != null) {
            overlayController.onRecordingStopped();
        }
        if (settings != null && settings.isVibrationEnabled() && vibrator != null) {
            vibrator.vibrate(50);
        }
        boolean success = false;
        if (recorder != null) {
            success = true;
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e("FloatingViewCamera2", "Error stopping media recorder", e);
                if (recordingFile != null && recordingFile.exists()) {
                    recordingFile.delete();
                }
                success = false;
                Toast.makeText(this, StringRes.main__recording_failed, Toast.LENGTH_LONG).show();
            } finally {
                try {
                    recorder.release();
                } catch (Exception e) {
                    Log.e("FloatingViewCamera2", "Error releasing media recorder", e);
                }
                recorder = null;
            }
        }
        releaseWakeLock();
        return success;
    }

    /**
     * Runs once thanks to stopped. It ends the tracker session, clears the recording preferences,
     * tells the activity when motion recording was active, and stops the service. It does not
     * release the recorder or camera itself; onDestroy does that with the state it finds.
     */
    private void failAndStop(String failureMessage, Throwable error) {
        if (stopped) {
            return;
        }
        stopped = true;
        RecordingSessionTracker.endSession(sessionId);
        if (error == null) {
            Log.e("FloatingViewCamera2", failureMessage);
        } else {
            Log.e("FloatingViewCamera2", failureMessage, error);
        }
        if (settings != null) {
            settings.setBackground(false);
        }
        // Read before the preference is cleared below, otherwise motion recording started
        // elsewhere would go unnoticed.
        boolean motionRecordingWasActive =
                motionMode
                        || (prefs != null
                        && prefs.getBoolean("spMotionRecordingActive", false));
        if (prefs != null) {
            prefs.edit()
                    .putBoolean("spRecording", false)
                    .putBoolean("spMotionRecordingActive", false)
                    .apply();
        }
        CameraRecorder.countdownRunning = false;
        final CameraRecorder activity = (CameraRecorder) CameraRecorder.currentActivity;
        if (motionRecordingWasActive && activity != null) {
            activity.notifyMotionStopped();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Cleared so the next acquireWakeLock creates a fresh lock.
        wakeLock = null;
    }

    /**
     * Timeout is the segment length plus 30 seconds, so 60,000 ms of video holds the lock for
     * 90,000 ms.
     */
    private void renewWakeLock() {
        releaseWakeLock();
        acquireWakeLock(maxDurationMs + 30_000L);
    }

    private void acquireWakeLock(long timeoutMillis) {
        if (wakeLock == null) {
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "Ninjacam::FloatingViewCamera2");
            // Not reference-counted, so one release undoes any number of acquires.
            wakeLock.setReferenceCounted(false);
        }
        if (wakeLock != null && !wakeLock.isHeld()) {
            // The lock is released automatically after the given timeout.
            wakeLock.acquire(timeoutMillis);
        }
    }

    /**
     * Drains captures first so the camera stops writing into the recorder's surface. It then stops
     * the recorder (only when saveFile), releases it, and closes the session and then the device.
     * The finally block shuts down its own executor and, after a user close, finishes the app's
     * tasks on the main thread.
     */
    private void releaseInBackground(CameraCaptureSession capturingSession,
            MediaRecorder capturingRecorder,
            boolean saveFile,
            CameraDevice capturingDevice,
            ExecutorService cleaner,
            boolean stoppedByUser) {
        try {
            if (capturingSession != null) {
                try {
                    capturingSession.stopRepeating();
                    capturingSession.abortCaptures();
                } catch (Exception e) {
                    Log.w("FloatingViewCamera2", "Unable to stop pending captures", e);
                }
            }
            if (capturingRecorder != null) {
                if (saveFile) {
                    try {
                        capturingRecorder.stop();
                    } catch (RuntimeException e) {
                        Log.w("FloatingViewCamera2", "Recorder stop failed during teardown", e);
                        // recordingFile names the most recently prepared file, which is the one
                        // this recorder was writing.
                        if (recordingFile != null && recordingFile.exists()) {
                            recordingFile.delete();
                        }
                    }
                }
                try {
                    capturingRecorder.release();
                } catch (RuntimeException e) {
                    Log.w("FloatingViewCamera2", "Recorder release failed during teardown", e);
                }
            }
            if (capturingSession != null) {
                capturingSession.close();
            }
            if (capturingDevice != null) {
                capturingDevice.close();
            }
        } finally {
            cleaner.shutdown();
            if (stoppedByUser) {
                mainHandler.post(this::finishAppTasks);
            }
        }
    }

    /**
     * Ends the current segment. A stop failure is logged and tolerated, since the recorder may
     * never have started, and release is still attempted.
     */
    private void releaseSegmentRecorder() {
        final MediaRecorder oldRecorder = recorder;
        recorder = null;
        recording = false;
        if (overlayController != null) {
            overlayController.onRecordingStopped();
        }
        if (oldRecorder != null) {
            try {
                oldRecorder.stop();
            } catch (RuntimeException e) {
                Log.w("FloatingViewCamera2", "Recorder was already stopped at segment boundary", e);
            }
            try {
                oldRecorder.release();
            } catch (RuntimeException e) {
                Log.w("FloatingViewCamera2", "Unable to release recorder at segment boundary", e);
            }
        }
    }

    /**
     * No recorder is handled here because handleStopAction already stopped it through
     * stopRecording before calling closeCameraAndStop.
     */
    private void releaseCameraAndStop(CameraCaptureSession capturingSession, CameraDevice capturingDevice,
            ExecutorService cleaner) {
        try {
            if (capturingSession != null) {
                try {
                    capturingSession.stopRepeating();
                    capturingSession.abortCaptures();
                } catch (CameraAccessException | IllegalStateException e) {
                    Log.w("FloatingViewCamera2", "Unable to drain captures during notification shutdown", e);
                }
                capturingSession.close();
            }
            if (capturingDevice != null) {
                capturingDevice.close();
            }
        } finally {
            cleaner.shutdown();
            // Stopping the foreground state waits until the camera is closed, and runs on the main
            // thread.
            mainHandler.post(this::stopForegroundService);
        }
    }

    private void finishAppTasks() {
        NotificationHelper.finishAppTasks(getApplicationContext());
    }

    /**
     * Uses notification id 1, the same as the foreground notification, so it replaces that
     * notification's content.
     */
    private void showStoppedNotification() {
        final PendingIntent activityIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, CameraRecorder.class).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final NotificationCompat.Builder notification =
                NotificationHelper.buildNotification(
                this, motionMode ? settings.motionChannel : settings.ninjacamId, activityIntent);
        final NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(1, notification.build());
        }
    }

    private void showCameraUnavailableToast() {
        Toast.makeText(getApplicationContext(), StringRes.camera_not_support, Toast.LENGTH_LONG)
                .show();
    }

    /**
     * In motion mode the service stops quietly and tells the activity. Otherwise repeating is
     * cancelled, a camera crash is flagged and the same exit path as a failed storage check runs.
     */
    private void handleCameraDisconnected() {
        if (motionMode) {
            stopped = true;
            cancelTimeouts();
            showCamera2Hint();
            stopRecording();
            recording = false;
            CameraRecorder.countdownRunning = false;
            prefs.edit()
                    .putBoolean("spRecording", false)
                    .putBoolean("spMotionRecordingActive", false)
                    .apply();
            CameraRecorder activity = (CameraRecorder) CameraRecorder.currentActivity;
            if (activity != null) {
                activity.notifyMotionStopped();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
            stopSelf();
            return;
        }
        // Cancelling repeat first means isRepeatRecording is false by the autoFinish check below,
        // so autoFinish alone decides between removing the task and returning to the main menu.
        updateRepeatCount(true);
        settings.setCamCrash(true);
        showCamera2Hint();
        stopRecording();
        recording = false;
        CameraRecorder.countdownRunning = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.edit().putBoolean("spRecording", false).apply();
        new Handler(Looper.getMainLooper()).post(this::showCameraUnavailableToast);
        CameraRecorder activity = (CameraRecorder) CameraRecorder.currentActivity;
        if (activity != null) {
            activity.stopCountdown();
        }
        if (autoFinish && !settings.isRepeatRecording()) {
            if (activity != null) {
                activity.finishAndRemoveTask();
            }
        } else {
            if (activity != null) {
                activity.finish();
            }
            Intent intent = new Intent(getApplicationContext(), MainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            stopSelf();
        } else {
            stopSelf();
        }
    }

    /**
     * Ends after the final segment or a motion limit. Motion mode asks the activity to handle the
     * stop; otherwise the activity is finished or its task removed depending on autoFinish, and
     * the main menu opens only without autoFinish.
     */
    private void finishRecording() {
        stopped = true;
        cancelTimeouts();
        stopRecording();
        recording = false;
        CameraRecorder.countdownRunning = false;
        prefs.edit()
                .putBoolean("spRecording", false)
                .putBoolean("spMotionRecordingActive", false)
                .apply();
        CameraRecorder activity = (CameraRecorder) CameraRecorder.currentActivity;
        if (motionMode) {
            if (activity != null) {
                activity.notifyMotionStopRequested();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
            stopSelf();
            return;
        }
        if (activity != null) {
            activity.stopCountdown();
            if (autoFinish) {
                activity.finishAndRemoveTask();
            } else {
                activity.finish();
            }
        }

        if (!autoFinish) {
            Intent intent = new Intent(getApplicationContext(), MainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * A rejected setting is replaced by unsupported, so the label, frame rate and retry logic all
     * treat low light as off.
     */
    private void applyLowLight(CaptureRequest.Builder builder) {
        if (lowLightConfig.isSupported()) {
            try {
                CameraParams.applyRequestParams(builder, lowLightConfig);
            } catch (RuntimeException failure) {
                Log.w("FloatingViewCamera2",
                        "Camera2 low-light request was rejected; continuing normally", failure);
                lowLightConfig = CameraParams.CameraSetting.unsupported();
            }
        }
    }

    /**
     * Prefers continuous video focus, then plain auto focus; a missing mode list counts as
     * neither.
     */
    private void applyAutofocus(CaptureRequest.Builder builder) {
        if (cameraManager == null || cameraId == null) {
            return;
        }
        try {
            CameraCharacteristics characteristics =
                    cameraManager.getCameraCharacteristics(cameraId);
            int[] availableModes = characteristics.get(
                    CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (containsMode(
                    availableModes, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                builder.set(CaptureRequest.CONTROL_AF_MODE,
                        CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            } else if (containsMode(
                    availableModes, CameraMetadata.CONTROL_AF_MODE_AUTO)) {
                builder.set(CaptureRequest.CONTROL_AF_MODE,
                        CameraMetadata.CONTROL_AF_MODE_AUTO);
            } else {
                Log.w("FloatingViewCamera2",
                        "Camera2 video autofocus is unavailable for camera " + cameraId);
            }
        } catch (CameraAccessException | IllegalArgumentException exception) {
            Log.w("FloatingViewCamera2", "Camera2 video autofocus could not be applied",
                    exception);
        }
    }

    /**
     * The stabilization mode comes from VideoStabilization only when the plan and preference allow
     * it. When an electronic mode is active and the lens lists OIS OFF, optical stabilization is
     * turned off. Any lookup failure falls back to mode OFF, and a failure to set even that is
     * ignored.
     */
    private void applyStabilization(CaptureRequest.Builder builder) {
        boolean requested = PlanLimits.hasFeature(
                tierValue, PlanLimits.PremiumFeature.VIDEO_STABILIZATION)
                && VideoStabilization.isStabilizationPreferred(prefs);
        try {
            CameraCharacteristics characteristics =
                    cameraManager.getCameraCharacteristics(cameraId);
            int mode = requested
                    ? VideoStabilization.stabilizationModeOf(characteristics)
                    : CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF;
            builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, mode);
            if (mode != CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF) {
                int[] opticalModes = characteristics.get(
                        CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
                if (VideoStabilization.containsValue(opticalModes,
                        CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF)) {
                    builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                            CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF);
                }
                Log.d("FloatingViewCamera2", "Camera2 video stabilization mode=" + mode);
            } else if (requested) {
                Log.w("FloatingViewCamera2",
                        "Video stabilization is unavailable for camera " + cameraId);
            }
        } catch (CameraAccessException | IllegalArgumentException exception) {
            Log.w("FloatingViewCamera2", "Unable to apply video stabilization safely",
                    exception);
            try {
                builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                        CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * A null array, as returned for an absent characteristic, counts as not containing the mode.
     */
    private static boolean containsMode(int[] values, int expected) {
        if (values == null) {
            return false;
        }
        for (int value : values) {
            if (value == expected) {
                return true;
            }
        }
        return false;
    }

    /**
     * Three paths exist. Optical zoom on R and later clamps opticalZoomLevel into the camera's
     * range, for example 12 with range 0.6 to 10 gives 10. Wide angle below 1.0 multiplies by the
     * digital level: 0.6 times 2.0 requests 1.2 before clamping, and without a range the wide
     * preference is dropped. Otherwise a crop-based digital zoom applies when zoomLevel is not
     * 1.0.
     */
    private void applyZoom(CaptureRequest.Builder builder) {
        if (opticalZoomEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Range<Float> zoomRange = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                if (zoomRange != null) {
                    float ratio = Math.max(zoomRange.getLower(), Math.min(opticalZoomLevel, zoomRange.getUpper()));
                    builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, ratio);
                    Log.d("FloatingViewCamera2", "Optical zoom ratio applied: " + ratio);
                    return;
                }
            } catch (CameraAccessException | IllegalArgumentException exception) {
                Log.e("FloatingViewCamera2", "Unable to apply configured optical zoom", exception);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && zoomRatio < 1.0f) {
                try {
                    CameraCharacteristics characteristics =
                            cameraManager.getCameraCharacteristics(cameraId);
                    Range<Float> zoomRange = characteristics.get(
                            CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                    if (zoomRange != null) {
                        float requested = zoomRatio * Math.max(1f, zoomLevel);
                        float ratio = Math.max(zoomRange.getLower(),
                                Math.min(requested, zoomRange.getUpper()));
                        builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, ratio);
                        Log.d("FloatingViewCamera2", "Logical wide-angle zoom applied: "
                                + ratio);
                        return;
                    }
                    WideAngleSupport.disableVideoWide(prefs);
                    zoomRatio = 1.0f;
                } catch (CameraAccessException | IllegalArgumentException exception) {
                    Log.e("FloatingViewCamera2", "Unable to apply logical wide-angle zoom", exception);
                    WideAngleSupport.disableVideoWide(prefs);
                    zoomRatio = 1.0f;
                }
            }
            if (zoomLevel != 1.0f) {
                applyDigitalZoom(builder, zoomLevel);
            }
        }
    }

    /**
     * Clamps zoom into 1 to the camera's maximum and crops a centred region of the active array. A
     * 4000x3000 array at 2x gives half sizes 1000 and 750 around centre (2000, 1500), so
     * Rect(1000, 750, 3000, 2250).
     */
    private void applyDigitalZoom(CaptureRequest.Builder builder, float zoom) {
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            if (maxZoom == null || maxZoom <= 1f) return;

            Rect activeRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (activeRect == null) return;

            zoom = Math.max(1f, Math.min(zoom, maxZoom));
            if (zoom == 1f) return;

            int centerX = activeRect.centerX();
            int centerY = activeRect.centerY();
            int cropW = (int) (activeRect.width() / (2f * zoom));
            int cropH = (int) (activeRect.height() / (2f * zoom));

            Rect zoomRegion = new Rect(centerX - cropW, centerY - cropH,
                    centerX + cropW, centerY + cropH);

            builder.set(CaptureRequest.SCALER_CROP_REGION, zoomRegion);
            Log.d("FloatingViewCamera2", zoom + "x Zoom 적용: " + zoomRegion.toString());

        } catch (CameraAccessException e) {
            Log.e("FloatingViewCamera2", "applyZoom 에러", e);
        }
    }

    /**
     * Builds a new MediaRecorder for each segment. It picks low light, a camcorder profile,
     * encoder, bit rate, frame rate, size, output file and orientation, then prepares. The setters
     * follow MediaRecorder's required order: sources, then output format, then encoders and
     * parameters, then prepare.
     */
    private void prepareRecorder() {
        recorder = new MediaRecorder();
        final boolean enable4K = motionMode
                ? recordingMode == 3
                : settings.is4kEnabled();
        lowLightConfig = CameraParams.CameraSetting.unsupported();
        // Low light is tried only outside motion mode, without flash, when not audio-only and once
        // a camera id is known.
        if (CameraParams.isLowLightVideo(prefs)
                && !motionMode && !flashEnabled && !prefs.getBoolean("spAudioOnly", false)
                && cameraId != null) {
            CameraParams.CameraSetting detected =
                    CameraParams.detectCamera2(this, cameraId, enable4K);
            if (detected.isSupported()) {
                lowLightConfig = detected;
                Log.i("FloatingViewCamera2", "Camera2 low-light mode="
                        + detected.mode + ", cameraId=" + cameraId);
            }
        }
        // Active low light rules out the 4K profile and, further down, forces 1080p.
        final boolean use4kProfile = enable4K && !lowLightConfig.lowLight;

        camcorderProfile = null;

        if (motionMode) {
            camcorderProfile = CameraSettings.getCamcorderProfile(defaultCamera, recordingMode);
        } else if (use4kProfile) {
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_2160P);
        } else {
            // Takes the first profile the camera has, in the order 1080p, 720p, 480p, HIGH, LOW.
            if (CamcorderProfile.hasProfile(Integer.parseInt(cameraId), CamcorderProfile.QUALITY_1080P)) {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
            } else if (CamcorderProfile.hasProfile(Integer.parseInt(cameraId), CamcorderProfile.QUALITY_720P)) {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
            } else if (CamcorderProfile.hasProfile(Integer.parseInt(cameraId), CamcorderProfile.QUALITY_480P)) {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            } else if (CamcorderProfile.hasProfile(Integer.parseInt(cameraId), CamcorderProfile.QUALITY_HIGH)) {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            } else if (CamcorderProfile.hasProfile(Integer.parseInt(cameraId), CamcorderProfile.QUALITY_LOW)) {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
            }
        }

        if (camcorderProfile == null) {
            Toast.makeText(this, "[ERROR] This device does not support Full-HD", Toast.LENGTH_SHORT).show();
            return;
        }

        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        if (!muted) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        recorder.setOutputFormat(camcorderProfile.fileFormat);
        if (!muted) {
            recorder.setAudioEncoder(camcorderProfile.audioCodec);
            recorder.setAudioEncodingBitRate(camcorderProfile.audioBitRate);
            recorder.setAudioSamplingRate(camcorderProfile.audioSampleRate);
        }

        // HEVC is used on N and later when any encoder lists that MIME type. The bit rate is then
        // cut to 70 percent.
        final boolean supports265 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isEncoderSupported(MediaFormat.MIMETYPE_VIDEO_HEVC);
        int bitRate = motionMode ? camcorderProfile.videoBitRate : videoBitRate;
        if (supports265) {
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.HEVC);
            bitRate = (int) (bitRate * 0.7f);
            Log.i("FloatingViewCamera2", "Using HEVC (H.265) encoder with reduced bitrate: " + bitRate);
        } else {
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            Log.i("FloatingViewCamera2", "HEVC not supported. Falling back to H.264 (AVC) encoder.");
        }

        // Motion mode and the optimize setting use the computed bit rate and profile frame rate;
        // otherwise the 720p profile's values are used.
        if (motionMode || settings.isOptimizeEnabled()) {
            recorder.setVideoEncodingBitRate(bitRate);
            recorder.setVideoFrameRate(camcorderProfile.videoFrameRate);
        } else {
            CamcorderProfile profile720p = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
            recorder.setVideoEncodingBitRate(profile720p.videoBitRate);
            recorder.setVideoFrameRate(profile720p.videoFrameRate);
        }

        // Reaching either limit raises an info event that leads to onRecordingLimitReached.
        recorder.setMaxDuration(maxDurationMs);
        if (!use4kProfile) {
            recorder.setMaxFileSize(maxFileSize);
        } else {
            recorder.setMaxFileSize(maxFileSize4k);
        }

        if (use4kProfile) {
            recorder.setVideoSize(3840, 2160);

            if (motionMode) {
                recorder.setVideoEncodingBitRate(bitRate);
                recorder.setVideoFrameRate(camcorderProfile.videoFrameRate);
            } else {
                // The setting maps 20 to 15, 45 to 35 and anything else to 25, in units of
                // 1,048,576 bps. With HEVC, 35 becomes 24, giving 25,165,824 bps.
                int bitRateSetting = settings.get4kBitrate();
                int bitRateToUse;
                switch (bitRateSetting) {
                    case 20:
                        bitRateToUse = 15;
                        break;
                    case 45:
                        bitRateToUse = 35;
                        break;
                    default:
                        bitRateToUse = 25;
                        break;
                }

                if (supports265) {
                    bitRateToUse = (int) (bitRateToUse * 0.7f);
                }
                int bitRateInBps = bitRateToUse * 1_048_576;
                recorder.setVideoEncodingBitRate(bitRateInBps);
                CamcorderProfile profile4K = CamcorderProfile.get(CamcorderProfile.QUALITY_2160P);
                recorder.setVideoFrameRate(profile4K.videoFrameRate);
            }
        } else {
            if (lowLightConfig.lowLight) {
                recorder.setVideoSize(1920, 1080);
            } else {
                switch (resolutionIndex) {
                    case 0:
                        recorder.setVideoSize(1920, 1080);
                        break;
                    case 1:
                        recorder.setVideoSize(1280, 720);
                        break;
                    case 2:
                        recorder.setVideoSize(720, 480);
                        break;
                    default:
                        recorder.setVideoSize(1920, 1080);
                }
            }
        }

        String nextVideoAbsolutePath;
        // Each call builds a new name from the current time, so repeat segments are written to
        // separate files.
        String fileName = "SC" + new SimpleDateFormat("yyMMdd_kkmmssSS").format(new Date()) + ".mp4";
        File dir = settings.getStorageDir();
        if (dir == null) {
            Toast.makeText(this, "Access failed to storage", Toast.LENGTH_SHORT).show();
            return;
        }
        recordingFile = new File(dir, fileName);
        nextVideoAbsolutePath = recordingFile
                .getAbsolutePath();
        recorder.setOutputFile(nextVideoAbsolutePath);
        outputPath = nextVideoAbsolutePath;

        // Raw degrees 335 to 54 give 90, 55 to 124 give 180, 125 to 234 give 270, and 235 to 334
        // give 0; for example, 100 degrees gives 180.
        if (deviceOrientation >= 335 || deviceOrientation < 55) orientationHint = 90;
        else if (deviceOrientation >= 55 && deviceOrientation < 125) orientationHint = 180;
        else if (deviceOrientation >= 125 && deviceOrientation < 235) orientationHint = 270;
        else if (deviceOrientation >= 235 && deviceOrientation < 335) orientationHint = 0;

        // For the front camera 90 and 270 are swapped, so a hint of 90 is written as 270; 0 and
        // 180 are unchanged.
        if (defaultCamera == 0) {
            recorder.setOrientationHint(orientationHint);
        } else {
            int hint = orientationHint;
            if (hint == 270) hint = 90;
            else if (hint == 90) hint = 270;
            recorder.setOrientationHint(hint);
        }
        try {
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // The caller stops the service with this cause.
            throw new IllegalStateException("MediaRecorder prepare failed", e);
        }
    }

    /**
     * Follows the same order of decisions as prepareRecorder: motion quality first, then low light
     * forcing FHD, then 4K, then the resolution index.
     */
    private String getQualityLabel() {
        if (motionMode) {
            return CameraSettings.qualityLabel(recordingMode);
        }
        if (lowLightConfig.isSupported() && lowLightConfig.lowLight) {
            return "FHD";
        }
        if (settings.is4kEnabled()) return "4K";
        switch (resolutionIndex) {
            case 1:
                return "HD";
            case 2:
                return "SD";
            default:
                return "FHD";
        }
    }

    /**
     * A positive low-light maximum wins. Otherwise the 720p profile applies when prepareRecorder
     * used its values (not motion, not 4K, not optimized), and then the chosen profile. 30 is
     * returned when none gives a positive rate.
     */
    private int getRecordingFrameRate() {
        int lowLightMaxFps = lowLightConfig.getMaxFps();
        if (lowLightConfig.isSupported() && lowLightMaxFps > 0) {
            return lowLightMaxFps;
        }
        CamcorderProfile profile = camcorderProfile;
        if (!motionMode
                && !settings.is4kEnabled()
                && !settings.isOptimizeEnabled()
                && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
            profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        }
        if (profile != null && profile.videoFrameRate > 0) {
            return profile.videoFrameRate;
        }
        return 30;
    }

    /**
     * Ignored during a swap so a late limit event cannot start a second swap. Starting with a
     * static count of 3 gives segments at 3 to 2 and 2 to 1, and finishes at 1, so three segments
     * in all.
     */
    private void onRecordingLimitReached() {
        if (stopped || segmentSwapInProgress) {
            return;
        }
        if (motionMode) {
            finishRecording();
        } else {
            updateRepeatCount(false);
            showCamera2Hint();
            if (settings.isRepeatRecording()) {
                startNextSegment();
            } else {
                finishRecording();
            }
        }
    }

    /**
     * Clears the low-light fields on the builder, rebuilds and restarts the request. Returns true
     * on success. The setting stays unsupported even if the retry fails.
     */
    private boolean retryWithoutLowLight(CameraCaptureSession session, Exception failure) {
        CameraParams.CameraSetting previous = lowLightConfig;
        lowLightConfig = CameraParams.CameraSetting.unsupported();
        try {
            CameraParams.resetRequestParams(requestBuilder, previous);
            captureRequest = requestBuilder.build();
            startRepeatingRequest(session);
            Log.w("FloatingViewCamera2",
                    "Camera2 rejected low-light settings; continued with normal recording",
                    failure);
            return true;
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException retry) {
            Log.e("FloatingViewCamera2",
                    "Camera2 normal request fallback also failed", retry);
            return false;
        }
    }

    /**
     * Scans every codec, not only the regular set, and matches the MIME type case-insensitively on
     * encoders.
     */
    private boolean isEncoderSupported(String mimeType) {
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        for (MediaCodecInfo codecInfo : mediaCodecList.getCodecInfos()) {
            if (codecInfo.isEncoder()) {
                for (String type : codecInfo.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Arms a 10-second first-frame timeout. Recording starts on the first onCaptureStarted for the
     * active session, so the file begins with real frames. If setRepeatingRequest throws, the
     * timeout is removed and the exception goes back to the caller's catch.
     */
    private void startRepeatingRequest(CameraCaptureSession session) throws CameraAccessException {
        final AtomicBoolean firstFrameRendered = new AtomicBoolean(false);
        final Runnable timeout = () -> onFirstFrameTimeout(session, firstFrameRendered);
        firstFrameTimeout = timeout;
        mainHandler.postDelayed(timeout, 10_000L);

        final CameraCaptureSession.CaptureCallback captureCallback =
                new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureStarted(
                            CameraCaptureSession completedSession,
                            CaptureRequest request,
                            long timestamp,
                            long frameNumber) {
                        if (stopped || activeSession != completedSession
                                || !firstFrameRendered.compareAndSet(false, true)) {
                            return;
                        }
                        mainHandler.removeCallbacks(timeout);
                        if (firstFrameTimeout == timeout) {
                            firstFrameTimeout = null;
                        }
                        // Read before startRecording because the flag is cleared right after, and
                        // the activity should be told only about swapped segments.
                        boolean segmentSwap = segmentSwapInProgress;
                        if (!startRecording()) {
                            failAndStop("MediaRecorder failed after the first camera frame", null);
                            return;
                        }
                        segmentSwapInProgress = false;
                        if (segmentSwap) {
                            CameraRecorder activity =
                                    (CameraRecorder) CameraRecorder.currentActivity;
                            if (activity != null) {
                                activity.notifyCountdownFinished();
                            }
                        }
                    }
                };
        try {
            session.setRepeatingRequest(captureRequest, captureCallback, null);
        } catch (CameraAccessException | RuntimeException failure) {
            mainHandler.removeCallbacks(timeout);
            if (firstFrameTimeout == timeout) {
                firstFrameTimeout = null;
            }
            throw failure;
        }
    }

    private void cancelTimeouts() {
        if (firstFrameTimeout != null) {
            mainHandler.removeCallbacks(firstFrameTimeout);
            firstFrameTimeout = null;
        }
        if (segmentTimeout != null) {
            mainHandler.removeCallbacks(segmentTimeout);
            segmentTimeout = null;
        }
    }

    /**
     * Does nothing if the session was replaced or a frame was already seen, so only a stuck
     * current session stops the service.
     */
    private void onFirstFrameTimeout(CameraCaptureSession session, AtomicBoolean firstFrameRendered) {
        if (stopped || activeSession != session || firstFrameRendered.get()) {
            return;
        }
        failAndStop("Timed out waiting for the first camera frame", null);
    }

    /**
     * Acts only on the session a swap is waiting for, cancelling its 5-second timeout before
     * continuing.
     */
    private void onSessionClosed(CameraCaptureSession session) {
        if (!segmentSwapInProgress || previousSession != session) {
            return;
        }
        if (segmentTimeout != null) {
            mainHandler.removeCallbacks(segmentTimeout);
            segmentTimeout = null;
        }
        previousSession = null;
        continueWithNextSegment();
    }

    /**
     * Releases the recorder before failAndStop so the segment's file is stopped even though the
     * session never reported closing.
     */
    private void onPreviousSessionCloseTimeout(CameraCaptureSession session) {
        if (stopped || !segmentSwapInProgress || previousSession != session) {
            return;
        }
        previousSession = null;
        releaseSegmentRecorder();
        failAndStop("Timed out while closing the previous recording session", null);
    }
}
