/*
 * Runs a full-screen still-photo screen on the legacy Camera API. A PreviewView supplies the
 * preview surface and the camera, while the activity sizes the preview and drives zoom, torch,
 * focus, timer and burst settings. A shutter tap checks album capacity, may run a countdown and a
 * 500 ms flash warm-up, then calls autoFocusAndCapture. That grabs one preview frame through
 * captureSingle or a run of frames through startBurstCapture. Each frame is JPEG-encoded from YUV,
 * rotated by device orientation, shown as a thumbnail and written to storage by photosaving_task.
 * The static oneshot, burstCounter and countDownNum plus pendingSavePhotos form the busy state
 * that isBusy checks; settings persist in default SharedPreferences and camera changes take effect
 * through recreate().
 */
package cyvovel.aiocam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CamStandard extends AppCompatActivity {

    /**
     * Zoom factors offered by the chips; index i pairs with zoomTexts[i], so both arrays must keep
     * the same length and order.
     */
    private static final float[] zoomLevels = {1.0f, 1.25f, 1.5f, 2.0f, 3.0f};
    /**
     * Timer delays in seconds, in the same order as the timer wheel labels; 0 means no countdown.
     */
    private static final int[] timerOptions = {0, 5, 10};
    /**
     * Frames per burst, in the same order as the burst wheel labels; 0 means a single shot.
     */
    private static final int[] burstOptions = {0, 5, 9};

    private Camera camera;
    private SurfaceHolder mHolder;
    /**
     * The camera is only picked up once the PreviewView surface exists, and preview sizing is
     * re-run after every surface change.
     */
    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Posted so the container has its laid-out size when updatePreviewLayout reads it.
            previewContainer.post(() -> updatePreviewLayout());
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The camera object comes from the PreviewView; this field caches it for preview
            // sizing, autofocus and canCapture.
            camera = cameraCtrl.getmCamera();
            // Without a camera the screen cannot work, so it returns to the main menu, clearing
            // activities above it.
            if (camera == null) {
                Toast.makeText(CamStandard.this, R.string.camera_init_failed, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(CamStandard.this, MainMenu.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return;
            }
            // Reapplies the stored zoom without a toast; setZoom stores back the level actually
            // applied, or 1.0 if zoom is unsupported.
            setZoom(pref.getFloat("spZoomLevel", 1.0f), false);
            updateLabels();
            previewContainer.post(() -> updatePreviewLayout());
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };
    private PreviewView cameraCtrl;
    private FrameLayout previewContainer;

    private int camMode, camDegree;

    private SharedPreferences pref;

    View optionsButton, timerButton, burstButton, torchButton, focusButton, proButton, cameraButton;
    TextView timerValueText, burstValueText, torchText, focusText, proText, zoomText;
    View wheelOverlay;
    TextView wheelTitle;
    StandardCameraWheelPickerView wheelPicker;
    TextView[] zoomTexts;

    /**
     * Static, so it outlives one activity instance; set when a capture starts and cleared by
     * decrementPending once no save is pending and no burst frame remains.
     */
    public static volatile boolean oneshot = false;
    /**
     * Burst frames still to be taken; loaded from cameraCtrl.burst when a capture starts and
     * decremented per saved frame in startBurstCapture.
     */
    static int burstCounter = 0;
    public static TextView countdownText;

    ImageView imgview;
    Button iBtn_takePhoto;
    Vibrator vibe;
    /**
     * Countdown for timed shots; static, so onDestroy cancels and clears it.
     */
    public static CountDownTimer cTimer = null;
    /**
     * Seconds left on the countdown; non-zero makes isBusy true and selects the countdown message
     * in showBusyToast.
     */
    public static int countDownNum = 0;
    /**
     * imgName and photoFile are set by the background save task for the most recent photo.
     */
    String imgName;
    File photoFile;

    /**
     * Set in onDestroy; checked by delayed threads and camera callbacks so they stop once the
     * activity is gone.
     */
    private volatile boolean destroyed = false;
    /**
     * Save tasks started but not yet completed or cancelled; raised in savePhotoBitmap and lowered
     * only in decrementPending.
     */
    private int pendingSavePhotos = 0;
    GestureDetector gestureDetector;
    private View decorView;
    RecordingSettings settings;
    final int MAX_ALBUM = 100;

    /**
     * Writes one bitmap per execute as a JPEG in the settings storage directory, stamps EXIF and
     * bumps the gallery count. onPostExecute and onCancelled both call decrementPending, so every
     * started task is balanced.
     */
    private class photosaving_task extends AsyncTask<Bitmap, Void, Boolean> {

        /**
         * Called when no storage directory is available; it must run on the UI thread because it
         * shows a toast.
         */
        private void showStorageError() {
            Toast.makeText(CamStandard.this,
                    "\uc800\uc7a5\uc18c \uc811\uadfc\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Boolean doInBackground(Bitmap... params) {
            if (params == null || params.length == 0 || params[0] == null) {
                Log.e("CamStandard", "No bitmap was provided for photo saving");
                return false;
            }
            // Pattern fields are two-digit year, month, day, hour in 1–24 form, minutes, seconds
            // and milliseconds (at least two digits), which makes name clashes between burst
            // frames unlikely.
            String timeStamp = new SimpleDateFormat("yyMMdd_kkmmssSS").format(new Date());
            imgName = "SC" + timeStamp + ".jpg";

            // A null directory means storage is unavailable; the toast goes through runOnUiThread
            // because this runs on a worker thread.
            File saveDir = settings.getStorageDir();

            if (saveDir == null) {
                runOnUiThread(() -> showStorageError());
                return false;
            }

            photoFile = new File(saveDir, imgName);
            // try-with-resources closes the stream on every path, including the
            // compression-failure return.
            try (FileOutputStream fout = new FileOutputStream(photoFile)) {
                // Quality 100 re-encodes the decoded frame at the highest JPEG quality setting.
                if (!params[0].compress(Bitmap.CompressFormat.JPEG, 100, fout)) {
                    Log.e("CamStandard", "Photo JPEG compression failed");
                    return false;
                }
                fout.flush();
                // mUri keeps the absolute path of the last saved file; onSaveInstanceState
                // persists it so onCreate can restore the thumbnail.
                mUri = photoFile.getAbsolutePath();
                // EXIF is written only after the JPEG bytes are flushed, since ExifInterface reads
                // and rewrites the file at this path.
                writeExifDate(mUri);
                // The gallery count only grows for files that were written successfully.
                settings.incrementGalleryCount();
                return true;
            } catch (IOException | RuntimeException e) {
                Log.e("CamStandard", "Photo saving failed", e);
                return false;
            }
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            super.onCancelled(aBoolean);
            decrementPending();
        }

        @Override
        protected void onPostExecute(final Boolean b) {
            super.onPostExecute(b);

            // turn off the flash
            if (cameraCtrl != null && cameraCtrl.flash) {
                // In single mode the flash is released after each save; in burst mode only once
                // burstCounter has reached zero, so it stays lit between frames.
                if (cameraCtrl.burst == 0) {
                    // Single Shooting Mode
                    cameraCtrl.setCameraFlash(false);
                } else {
                    // Burst Shooting Mode
                    if (burstCounter == 0) {
                        cameraCtrl.setCameraFlash(false);
                    }
                }
            }

            decrementPending();
        }

    }

    /**
     * Once no save is pending and no burst frame remains, oneshot drops to false and isBusy can
     * report idle. Example: during a 5-frame burst, pendingSavePhotos rises and falls while
     * burstCounter counts from 5 to 0, and oneshot clears only on the save completion that follows
     * the counter reaching 0.
     */
    private void decrementPending() {
        // The guard keeps the count from going negative if more completions than starts arrive.
        if (pendingSavePhotos > 0) pendingSavePhotos--;
        if (pendingSavePhotos == 0 && burstCounter == 0) {
            oneshot = false;
        }
    }

    private boolean timerModeToggle;
    private String mUri;

    /**
     * Returns a new bitmap rotated by angle with filtering; for 90 or 270 the width and height
     * swap.
     */
    public Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Time of the last ACTION_DOWN on the shutter; reset to 0 on release.
     */
    long lastTouchDownTime = 0;
    int cnt = 0;
    /**
     * Latest raw sensor orientation in degrees, 0–359, or ORIENTATION_UNKNOWN (-1) when the device
     * lies flat; read each time a frame is rotated.
     */
    int orientationDegree = 0;
    OrientationEventListener myOrientationEventListener;

    /**
     * Request code matched in onActivityResult for the overlay-permission result.
     */
    static final int PERMISSON_OVERLAY = 9990;
    final String LOG = "CamStandard";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back presses go through handleBack, so an open wheel closes first and a busy capture is
        // not abandoned.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBack();
            }
        });

        // Content draws behind the system bars; applyWindowInsets then adds the bar sizes as
        // margins.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(R.layout.ts_activity);

        FrameLayout content = findViewById(R.id.content);
        previewContainer = findViewById(R.id.camera_preview);
        final View topActions = findViewById(R.id.camera_actions);
        final View switchOverlay = findViewById(R.id.overlay);
        ViewCompat.setOnApplyWindowInsetsListener(content,
                (root, insets) -> applyWindowInsets(topActions, switchOverlay, root, insets));

        optionsButton = findViewById(R.id.options_button);

        timerButton = findViewById(R.id.timerButton);
        burstButton = findViewById(R.id.burstButton);
        torchButton = findViewById(R.id.torchButton);
        focusButton = findViewById(R.id.autoFocusButton);
        proButton = findViewById(R.id.proButton);
        timerValueText = findViewById(R.id.timerValueText);
        burstValueText = findViewById(R.id.burstValueText);
        torchText = findViewById(R.id.torchText);
        focusText = findViewById(R.id.autoFocusText);
        proText = findViewById(R.id.proText);
        zoomText = findViewById(R.id.zoomText);
        wheelOverlay = findViewById(R.id.wheel_overlay);
        wheelTitle = findViewById(R.id.wheel_title);
        wheelPicker = findViewById(R.id.wheel_picker);
        // Order must match zoomLevels, since setupListeners pairs them by index.
        zoomTexts = new TextView[]{
                findViewById(R.id.zoomX10),
                findViewById(R.id.zoomX125),
                findViewById(R.id.zoomX15),
                findViewById(R.id.zoomX2),
                findViewById(R.id.zoomX3)
        };

        countdownText = findViewById(R.id.countdownText);
        cameraButton = findViewById(R.id.cameraButton);

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        camDegree = pref.getInt("spCamDegree", 0);
        camMode = pref.getInt("spCamMode", 3);

        // Timer and burst are loaded from preferences into the PreviewView before setupListeners,
        // because updateLabels reads them from there.
        cameraCtrl = new PreviewView(this);
        cameraCtrl.timer = pref.getInt("spTimer", 0);
        cameraCtrl.burst = pref.getInt("spBurst", 0);
        mHolder = cameraCtrl.getmHolder();
        // The callback is registered before the view is added to the container, so surfaceCreated
        // is not missed.
        mHolder.addCallback(mSurfaceCallback);

        previewContainer.addView(cameraCtrl);

        imgview = findViewById(R.id.mInsertPicture);
        iBtn_takePhoto = findViewById(R.id.iBtn_takePhoto);
        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        settings = new RecordingSettings(this);

        // Runs after cameraCtrl exists because it calls updateLabels, which reads cameraCtrl
        // fields.
        setupListeners();

        //Recovering the instance state
        if (savedInstanceState != null) {
            // Restores the thumbnail path saved in onSaveInstanceState.
            String uri = savedInstanceState.getString("mUri");
            if (uri != null) {
                mUri = uri;
                imgview.setImageURI(Uri.parse(uri));
            }
        }

        // Only stores the angle; the rotation is chosen when a frame arrives.
        myOrientationEventListener
                = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                orientationDegree = orientation;
            }
        };
        myOrientationEventListener.enable();

        cameraCtrl.recordingEnabled = true;

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every control checks isBusy first, so settings cannot change during a countdown,
                // capture or save.
                if (isBusy()) {
                    showBusyToast();
                    return;
                }
                if (settings.isVibrationEnabled()) vibe.vibrate(50);
                toggleCamera();
            }
        });

        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBusy()) {
                    showBusyToast();
                    return;
                }
                if (settings.isVibrationEnabled()) vibe.vibrate(50);
                Intent intent = new Intent(getApplicationContext(), OptionMenu.class);
                startActivity(intent);
                // Finishing here ends this activity, and onDestroy then releases the camera.
                finish();
            }
        });

        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBusy()) {
                    showBusyToast();
                    return;
                }
                if (settings.isVibrationEnabled()) vibe.vibrate(50);
                showWheelFor(true);
            }
        });

        burstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBusy()) {
                    showBusyToast();
                    return;
                }
                if (settings.isVibrationEnabled()) vibe.vibrate(50);
                showWheelFor(false);
            }
        });

        torchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBusy()) {
                    showBusyToast();
                    return;
                }
                if (settings.isVibrationEnabled()) vibe.vibrate(50);
                // The torch is only offered on the back camera; on the front camera a toast near
                // the top explains this.
                if (cameraCtrl.defaultCam == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    if (!cameraCtrl.flash) {
                        cameraCtrl.setFlash(true);
                    } else {
                        cameraCtrl.setFlash(false);
                    }
                } else {
                    Toast toast = Toast.makeText(CamStandard.this, R.string.flash_back_only, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 150);
                    toast.show();
                }
                // Refreshes the ON/OFF label from cameraCtrl.flash after either branch.
                updateLabels();
            }
        });

        focusButton.setOnClickListener(v -> onFocusClick(v));
        proButton.setOnClickListener(v -> onProClick(v));

        imgview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBusy()) {
                    showBusyToast();
                    return;
                }
                Intent intent = new Intent(getApplicationContext(), GalleryMain.class);
                startActivity(intent);
                finish();
            }
        });

        // Works on raw touches: a press released within one second triggers a capture, and longer
        // presses are ignored.
        iBtn_takePhoto.setOnTouchListener(new View.OnTouchListener() {
            private void capture(boolean burst) {
                // Re-enables the shutter that was disabled during the flash delay, then captures.
                iBtn_takePhoto.setEnabled(true);
                autoFocusAndCapture(burst);
            }

            // Give the flash time to turn on before capturing
            private void captureAfterFlashDelay(boolean burst) {
                // Runs on a worker thread, so the sleep does not block the UI; the capture is
                // posted back to the UI thread and skipped if the activity is closing.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!destroyed && !isFinishing()) {
                    runOnUiThread(() -> capture(burst));
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While busy, every event including the release is rejected with a toast.
                if (isBusy()) {
                    showBusyToast();
                    return false;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastTouchDownTime = System.currentTimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Example: a press of 800 ms captures; a press of 1500 ms only resets
                    // lastTouchDownTime.
                    if (System.currentTimeMillis() - lastTouchDownTime <= 1000) {
                        lastTouchDownTime = 0;
                        int maxPhotos = settings.getMaxPhotos();
                        int photoCount = settings.getPhotoCount();
                        // The burst choice is fixed at tap time; the countdown and delay code
                        // capture this same value.
                        boolean burst = cameraCtrl.burst != 0;
                        if (!burst) {
                            // A single shot needs one free slot and a burst needs one per frame.
                            // Example: photoCount 95 and maxPhotos 100 with burst 9 gives 104 >
                            // 100 and refuses; with burst 5 it gives 100 and proceeds.
                            if (photoCount + 1 > maxPhotos) {
                                Toast.makeText(CamStandard.this, R.string.album_full, Toast.LENGTH_LONG).show();
                                return false;
                            }
                        } else if (photoCount + cameraCtrl.burst > maxPhotos) {
                            Toast.makeText(CamStandard.this, R.string.album_full, Toast.LENGTH_LONG).show();
                            return false;
                        }
                        if (cameraCtrl.timer != 0) {
                            // The shutter stays disabled for the countdown and is re-enabled in
                            // onFinish.
                            iBtn_takePhoto.setEnabled(false);
                            countDownNum = cameraCtrl.timer;
                            // Runs timer + 1 seconds with one-second ticks; countDownNum starts at
                            // the timer value, drops on each tick and is forced to 0 in onFinish.
                            // Example: timer 5 gives a 6000 ms countdown.
                            cTimer = new CountDownTimer((cameraCtrl.timer + 1) * 1000L, 1000) {
                                private void capture(boolean burstShot) {
                                    autoFocusAndCapture(burstShot);
                                }

                                private void captureAfterFlashDelay(boolean burstShot) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (!destroyed && !isFinishing()) {
                                        runOnUiThread(() -> capture(burstShot));
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    countdownText.setText("");
                                    iBtn_takePhoto.setEnabled(true);
                                    countDownNum = 0;
                                    if (!destroyed && !isFinishing()) {
                                        // With flash on, the flash is lit and the capture waits
                                        // 500 ms on a worker thread, as in the untimed path.
                                        if (cameraCtrl.flash) {
                                            cameraCtrl.setCameraFlash(true);
                                            new Thread(() -> captureAfterFlashDelay(burst)).start();
                                            return;
                                        }
                                        autoFocusAndCapture(burst);
                                    }
                                }

                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // The cast binds to millisUntilFinished before the arithmetic,
                                    // giving whole seconds left within the minute. Example: 4980
                                    // ms gives 4980 % 60000 / 1000 = 4.
                                    int seconds = (int) millisUntilFinished % 60000 / 1000;
                                    countdownText.setText("" + seconds);
                                    countDownNum--;
                                }
                            }.start();
                        } else if (cameraCtrl.flash) {
                            // Lights the flash now so it is on when the delayed capture grabs the
                            // frame.
                            cameraCtrl.setCameraFlash(true);
                            // The shutter stays disabled until the delayed capture runs.
                            iBtn_takePhoto.setEnabled(false);
                            new Thread(() -> captureAfterFlashDelay(burst)).start();
                        } else {
                            autoFocusAndCapture(burst);
                        }
                        // Returning true consumes the release once a capture has started.
                        return true;
                    }
                    lastTouchDownTime = 0;
                }
                return false;
            }
        });

        // crate an instance of gesturedetector
        gestureDetector = new GestureDetector(CamStandard.this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                return true;
            }
        });

    }

    /**
     * Wires the wheel and the zoom chips, and sets the first labels and chip highlight from
     * preferences.
     */
    private void setupListeners() {
        wheelOverlay.setOnClickListener(v -> onWheelBackClick(v));
        findViewById(R.id.wheel_panel).setOnClickListener(v -> {
            // Keep accidental taps inside the picker from closing it.
        });
        wheelPicker.setOnSelectionChangedListener(this::onWheelSelected);
        // Each chip captures its own zoom level in a final local, so its lambda uses that chip's
        // value.
        for (int i = 0; i < zoomTexts.length; i++) {
            final float zoom = zoomLevels[i];
            zoomTexts[i].setOnClickListener(v -> onZoomClick(zoom, v));
        }
        updateLabels();
        // Only the chip highlight and label are set here; the camera zoom itself is applied later
        // in surfaceCreated.
        updateZoom(pref.getFloat("spZoomLevel", 1.0f));
    }

    /**
     * Checks run in order: an open wheel closes first, then the busy state blocks leaving, and
     * only then does it return to the main menu.
     */
    private void handleBack() {
        if (wheelOverlay != null && wheelOverlay.getVisibility() == View.VISIBLE) {
            hideWheel();
            return;
        }
        if (isBusy()) {
            showBusyToast();
            return;
        }
        Intent backMain = new Intent(getApplicationContext(), MainMenu.class);
        backMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(backMain);
        finish();
    }

    /**
     * timerModeToggle records which list the wheel edits, so onWheelSelected writes to either the
     * timer or the burst setting.
     */
    private void showWheelFor(boolean timerWheel) {
        timerModeToggle = timerWheel;
        wheelTitle.setText(timerWheel ? R.string.title_timer : R.string.title_burst);
        int[] labels = timerWheel ? new int[]{
                R.string.timer_off,
                R.string.timer_5s,
                R.string.timer_10s
        } : new int[]{
                R.string.burst_off,
                R.string.burst_5,
                R.string.burst_9
        };
        CharSequence[] items = new CharSequence[labels.length];
        for (int i = 0; i < labels.length; i++) items[i] = getText(labels[i]);
        // The current value becomes a wheel index; a stored value missing from the options falls
        // back to index 0 through indexOf.
        int current = timerWheel ? cameraCtrl.timer : cameraCtrl.burst;
        wheelPicker.setItems(items, indexOf(timerWheel ? timerOptions : burstOptions, current));
        wheelPicker.setContentDescription(wheelTitle.getText());
        wheelOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * The choice is stored under spDefaultCam and the activity is recreated, which builds a new
     * PreviewView in onCreate.
     */
    private void toggleCamera() {
        // CAMERA_FACING_BACK is 0, so the back camera switches to front and any other value
        // switches to back; hasCameraFacing checks that the target exists first.
        int nextCam = cameraCtrl.defaultCam == 0
                ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        if (!hasCameraFacing(nextCam)) {
            Toast.makeText(this, R.string.camera_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        pref.edit().putInt("spDefaultCam", nextCam).apply();
        recreate();
    }

    /**
     * Wide mode applies only to the back camera. Turning it off, or saving a detected wide-camera
     * choice, both end in recreate so a new PreviewView opens with the new setup.
     */
    private void togglePro() {
        if (cameraCtrl.defaultCam != Camera.CameraInfo.CAMERA_FACING_BACK) {
            Toast.makeText(this, R.string.pro_back_only, Toast.LENGTH_SHORT).show();
            return;
        }
        if (WideAngleSupport.isPhotoWideEnabled(this, pref)) {
            WideAngleSupport.disablePhotoWide(pref);
            recreate();
            return;
        }
        WideAngleSupport.Camera1Choice active = WideAngleSupport.detectCamera1Wide(this);
        if (!active.isEnabled()) {
            Toast.makeText(this, R.string.pro_back_only, Toast.LENGTH_SHORT).show();
            return;
        }
        WideAngleSupport.savePhotoWideChoice(pref, active);
        Toast.makeText(this, R.string.pro_enabled, Toast.LENGTH_LONG).show();
        recreate();
    }

    private void updateLabels() {
        // Timer 0 shows the off string; other values use the locale integer format, e.g. "10".
        if (cameraCtrl.timer == 0) {
            timerValueText.setText(R.string.off);
        } else {
            timerValueText.setText(NumberFormat.getIntegerInstance().format(cameraCtrl.timer));
        }
        // Burst 0 still takes one photo per shot, so it is shown as 1.
        burstValueText.setText(NumberFormat.getIntegerInstance()
                .format(cameraCtrl.burst == 0 ? 1L : cameraCtrl.burst));
        // Active values get the accent colour and inactive ones the grey, matching setToggleLabel.
        timerValueText.setTextColor(Color.parseColor(cameraCtrl.timer == 0 ? "#FFD5CFD8" : "#FFD33ADF"));
        burstValueText.setTextColor(Color.parseColor(cameraCtrl.burst == 0 ? "#FFD5CFD8" : "#FFD33ADF"));
        // Torch and wide mode only show ON on the back camera, even if their stored flags are set.
        boolean back = cameraCtrl.defaultCam == Camera.CameraInfo.CAMERA_FACING_BACK;
        setToggleLabel(torchText, back && cameraCtrl.flash);
        setToggleLabel(focusText, pref.getBoolean("spAutoFocus", false));
        setToggleLabel(proText, back && WideAngleSupport.isPhotoWideEnabled(this, pref));
        cameraButton.setContentDescription(getString(back
                ? R.string.camera_facing_back : R.string.camera_facing_front));
    }

    /**
     * Highlights the chip nearest the applied zoom. Example: 1.4 gives distances 0.4, 0.15, 0.1,
     * 0.6 and 1.6, so index 2 (1.5×) is chosen; ties keep the lower index because the comparison
     * is strict.
     */
    private void updateZoom(float zoom) {
        zoomText.setText(getString(R.string.label_zoom,
                getString(R.string.btn_zoom), formatZoomLabel(zoom)));
        int selected = 0;
        float selectedDistance = Float.MAX_VALUE;
        for (int i = 0; i < zoomLevels.length; i++) {
            float distance = Math.abs(zoomLevels[i] - zoom);
            if (distance < selectedDistance) {
                selectedDistance = distance;
                selected = i;
            }
        }
        for (int i = 0; i < zoomTexts.length; i++) {
            zoomTexts[i].setBackgroundResource(i == selected
                    ? R.drawable.bg_chip_selected
                    : R.drawable.bg_chip_unselected);
        }
    }

    private void setToggleLabel(TextView text, boolean selected) {
        text.setText(selected ? R.string.on : R.string.off);
        text.setTextColor(Color.parseColor(selected ? "#FFD33ADF" : "#FFD5CFD8"));
    }

    /**
     * The preference holds the zoom the camera actually applied, not the requested one. When zoom
     * is unsupported, 1.0 is stored and a toast appears only for a user request above 1.
     */
    private void setZoom(float zoom, boolean showToast) {
        if (!cameraCtrl.supportsZoom()) {
            pref.edit().putFloat("spZoomLevel", 1.0f).apply();
            updateZoom(1.0f);
            if (showToast && zoom > 1.0f) {
                Toast.makeText(this, R.string.zoom_not_supported, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // setDigitalZoom returns the level it applied, which may differ from the requested one.
        float applied = cameraCtrl.setDigitalZoom(zoom);
        pref.edit().putFloat("spZoomLevel", applied).apply();
        updateZoom(applied);
    }

    /**
     * Marks the screen busy, loads the frame count and keeps a preview callback that saves one
     * frame per call until the counter reaches zero.
     */
    private void startBurstCapture() {
        oneshot = true;
        burstCounter = cameraCtrl.burst;
        cameraCtrl.requestPreviewCallback(new Camera.PreviewCallback() {

            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // Frames arriving after destruction or without data are dropped without using a
                // burst slot.
                if (destroyed || camera == null || data == null) return;
                if (burstCounter == 0) {
                    burstCounter = 0;
                    return;
                }
                Camera.Parameters parameters;
                try {
                    parameters = camera.getParameters();
                    // Without a preview size the frame cannot be decoded, so it is skipped without
                    // using a burst slot.
                    if (parameters == null || parameters.getPreviewSize() == null) return;
                } catch (RuntimeException e) {
                    Toast.makeText(CamStandard.this, R.string.cant_open_camera, Toast.LENGTH_LONG).show();
                    return;
                }
                int imageFormat = parameters.getPreviewFormat();
                int w = parameters.getPreviewSize().width;
                int h = parameters.getPreviewSize().height;

                // The frame arrives in the reported preview format; YuvImage turns it into JPEG
                // bytes at quality 90, which are decoded back into a Bitmap for rotation.
                YuvImage yuvimage = new YuvImage(data, imageFormat, w, h, null);
                Rect rect = new Rect(0, 0, w, h);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                yuvimage.compressToJpeg(rect, 90, out);

                Bitmap bmp = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
                // Maps the raw device angle to a rotation: [55,125) gives 180, [125,235) gives
                // 270, [235,335) gives 0, and everything else gives 90, including 335–359, 0–54
                // and the unknown value -1. Example: orientation 100 gives 180.
                if (orientationDegree < 335 && orientationDegree >= 55) {
                    if (orientationDegree >= 55 && orientationDegree < 125) {
                        PreviewView.cameraDegree = 180;
                    } else if (orientationDegree >= 125 && orientationDegree < 235) {
                        PreviewView.cameraDegree = 270;
                    } else if (orientationDegree >= 235 && orientationDegree < 335) {
                        PreviewView.cameraDegree = 0;
                    }
                } else {
                    PreviewView.cameraDegree = 90;
                }
                // For the front camera, 90 and 270 are swapped before rotating, while 0 and 180
                // are used as they are. Example: orientation 10 gives cameraDegree 90, so the
                // bitmap is rotated by 270.
                if (cameraCtrl.defaultCam == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    switch (PreviewView.cameraDegree) {
                        case 0:
                            bmp = rotateBitmap(bmp, 0);
                            break;
                        case 90:
                            bmp = rotateBitmap(bmp, 270);
                            break;
                        case 180:
                            bmp = rotateBitmap(bmp, 180);
                            break;
                        case 270:
                            bmp = rotateBitmap(bmp, 90);
                            break;
                    }
                } else {
                    bmp = rotateBitmap(bmp, PreviewView.cameraDegree);
                }
                imgview.setImageBitmap(bmp);

                // savePhotoBitmap raises pendingSavePhotos before burstCounter is decremented, so
                // the busy state does not have both at zero while frames remain.
                savePhotoBitmap(bmp);
                burstCounter--;
                if (burstCounter == 0) {
                    // The callback is removed after the last frame, so no further frames are
                    // delivered.
                    cameraCtrl.clearPreviewCallback();
                }
            }
        });
    }


    /**
     * Capture is allowed only with a live camera and a preview that restartPreview reports as
     * running.
     */
    private boolean canCapture() {
        if (destroyed) return false;
        if (cameraCtrl == null || camera == null) return false;
        return cameraCtrl.restartPreview();
    }

    /**
     * Takes one preview frame through a one-shot callback, encodes it at JPEG quality 100, rotates
     * it like burst frames and saves it.
     */
    private void captureSingle() {
        oneshot = true;
        // This path is chosen when burst was 0 at tap time, so burstCounter is normally left at 0
        // and decrementPending can clear oneshot.
        burstCounter = cameraCtrl.burst;

        cameraCtrl.requestOneShotPreview(new Camera.PreviewCallback() {

            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                Camera.Parameters parameters = camera.getParameters();
                int imageFormat = parameters.getPreviewFormat();
                int w = parameters.getPreviewSize().width;
                int h = parameters.getPreviewSize().height;

                YuvImage yuvimage = new YuvImage(data, imageFormat, w, h, null);
                Rect rect = new Rect(0, 0, w, h);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                yuvimage.compressToJpeg(rect, 100, out);
                Bitmap bmp = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());

                if (orientationDegree < 335 && orientationDegree >= 55) {
                    if (orientationDegree >= 55 && orientationDegree < 125) {
                        PreviewView.cameraDegree = 180;
                    } else if (orientationDegree >= 125 && orientationDegree < 235) {
                        PreviewView.cameraDegree = 270;
                    } else if (orientationDegree >= 235 && orientationDegree < 335) {
                        PreviewView.cameraDegree = 0;
                    }
                } else {
                    PreviewView.cameraDegree = 90;
                }

                if (cameraCtrl.defaultCam == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    switch (PreviewView.cameraDegree) {
                        case 0:
                            bmp = rotateBitmap(bmp, 0);
                            break;
                        case 90:
                            bmp = rotateBitmap(bmp, 270);
                            break;
                        case 180:
                            bmp = rotateBitmap(bmp, 180);
                            break;
                        case 270:
                            bmp = rotateBitmap(bmp, 90);
                            break;
                    }
                } else {
                    bmp = rotateBitmap(bmp, PreviewView.cameraDegree);
                }

                imgview.setImageBitmap(bmp);
                savePhotoBitmap(bmp);
            }
        });
    }

    /**
     * Starts a background save for one frame and marks the screen busy; a null bitmap only clears
     * oneshot when nothing else is pending.
     */
    private void savePhotoBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            Log.e("CamStandard", "Camera returned an empty bitmap");
            if (pendingSavePhotos == 0 && burstCounter == 0) {
                oneshot = false;
            }
            return;
        }
        pendingSavePhotos++;
        oneshot = true;
        try {
            new photosaving_task().execute(bitmap);
        } catch (RuntimeException e) {
            Log.e("CamStandard", "Unable to start photo saving", e);
            // If the task could not be started, the count raised above is undone so the busy state
            // can clear.
            decrementPending();
        }
    }

    /**
     * Adds an EXIF DateTime with the current time in the EXIF "yyyy:MM:dd HH:mm:ss" layout only
     * when the file has none; failures are logged and the photo stays as written.
     */
    private void writeExifDate(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            if (exif.getAttribute("DateTime") == null) {
                exif.setAttribute("DateTime", new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date()));
                exif.saveAttributes();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks every camera that Camera.getNumberOfCameras reports for the requested facing; with
     * zero cameras the result is false.
     */
    private boolean hasCameraFacing(int facing) {
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) return true;
        }
        return false;
    }

    private void hideWheel() {
        wheelOverlay.setVisibility(View.GONE);
    }

    /**
     * Linear search; a missing value maps to index 0, which is the off entry in both option
     * arrays.
     */
    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return i;
        }
        return 0;
    }

    /**
     * Busy while burst frames remain, a countdown runs, a capture is in flight or any save is
     * pending.
     */
    private boolean isBusy() {
        return burstCounter != 0 || countDownNum != 0 || oneshot || pendingSavePhotos > 0;
    }

    /**
     * Turns system bar insets into margins: the top actions sit 14 dp below the status bar, the
     * preview 76 dp below it, and the bottom overlay above the navigation bar. Example: density
     * 2.0 and a 48 px status bar give top margins of 76 and 200 px.
     */
    private WindowInsetsCompat applyWindowInsets(View actions, View bottom,
                                                 View root, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        FrameLayout.LayoutParams actionsParams =
                (FrameLayout.LayoutParams) actions.getLayoutParams();
        actionsParams.topMargin =
                systemBars.top + Math.round(14 * getResources().getDisplayMetrics().density);
        actions.setLayoutParams(actionsParams);
        FrameLayout.LayoutParams previewParams =
                (FrameLayout.LayoutParams) previewContainer.getLayoutParams();
        previewParams.topMargin =
                systemBars.top + Math.round(76 * getResources().getDisplayMetrics().density);
        previewContainer.setLayoutParams(previewParams);
        // The preview size depends on the container's new size, so it is worked out again after
        // this layout pass.
        previewContainer.post(this::updatePreviewLayout);
        FrameLayout.LayoutParams bottomParams =
                (FrameLayout.LayoutParams) bottom.getLayoutParams();
        bottomParams.bottomMargin = systemBars.bottom;
        bottom.setLayoutParams(bottomParams);
        // Returning CONSUMED keeps child views from applying the same insets again.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Sizes the PreviewView to cover the container at the camera preview's aspect ratio, centred,
     * so the excess falls outside the container instead of the image being stretched.
     */
    private void updatePreviewLayout() {
        if (previewContainer == null || cameraCtrl == null || camera == null) return;
        int containerW = previewContainer.getWidth();
        int containerH = previewContainer.getHeight();
        if (containerW <= 0 || containerH <= 0) return;
        try {
            Camera.Size preview = camera.getParameters().getPreviewSize();
            if (preview == null || preview.width <= 0 || preview.height <= 0) return;
            // The aspect is short side over long side, e.g. 1280×720 gives 0.5625, which suits a
            // portrait container.
            float previewAspect = (float) Math.min(preview.width, preview.height)
                    / Math.max(preview.width, preview.height);
            int targetW = containerW;
            int targetH = containerH;
            // A container narrower than the preview keeps its height and widens the view;
            // otherwise it keeps its width and the height grows. Example: 1080×1600 (0.675) keeps
            // width 1080 and sets height round(1080 / 0.5625) = 1920, while 800×1600 (0.5) sets
            // width round(1600 × 0.5625) = 900.
            if ((float) containerW / (float) containerH < previewAspect) {
                targetW = Math.round(containerH * previewAspect);
            } else {
                targetH = Math.round(containerW / previewAspect);
            }
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) cameraCtrl.getLayoutParams();
            // Layout params are replaced only when they differ, so a repeated call does not
            // request another layout.
            if (params.width != targetW || params.height != targetH
                    || params.gravity != Gravity.CENTER) {
                params = new FrameLayout.LayoutParams(targetW, targetH, Gravity.CENTER);
                cameraCtrl.setLayoutParams(params);
            }
        } catch (RuntimeException e) {
            Log.w(LOG, "Could not size StandardCamera preview", e);
        }
    }

    private void onZoomClick(float zoom, View v) {
        setZoom(zoom, true);
    }

    /**
     * Toggles the focus mode through cameraCtrl.setAutoFocus; a false result means it is
     * unsupported and the label is left unchanged, since updateLabels reads spAutoFocus.
     */
    private void onFocusClick(View v) {
        if (isBusy()) {
            showBusyToast();
            return;
        }
        if (settings.isVibrationEnabled()) vibe.vibrate(50);
        boolean autoFocusOn = pref.getBoolean("spAutoFocus", false);
        if (!cameraCtrl.setAutoFocus(!autoFocusOn)) {
            Toast.makeText(this, R.string.focus_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        // The long toast is shown only when switching focus on.
        if (!autoFocusOn) {
            Toast.makeText(this, R.string.manual_focus_at_launch, Toast.LENGTH_LONG).show();
        }
        updateLabels();
    }

    private void onProClick(View v) {
        if (isBusy()) {
            showBusyToast();
            return;
        }
        if (settings.isVibrationEnabled()) vibe.vibrate(50);
        togglePro();
    }

    private void onWheelBackClick(View v) {
        hideWheel();
    }

    /**
     * The index is clamped to the option array, so an out-of-range wheel position picks the first
     * or last value; the choice goes to PreviewView and preferences at once.
     */
    private void onWheelSelected(int index) {
        int[] values = timerModeToggle ? timerOptions : burstOptions;
        index = Math.max(0, Math.min(index, values.length - 1));
        int selected = values[index];
        if (timerModeToggle) {
            cameraCtrl.timer = selected;
            pref.edit().putInt("spTimer", selected).apply();
        } else {
            cameraCtrl.burst = selected;
            pref.edit().putInt("spBurst", selected).apply();
        }
        updateLabels();
    }

    /**
     * Values within 0.05 of a whole number print as an integer, e.g. 2.0 and 1.96 both give "2×";
     * others use up to two decimals with a US dot, e.g. 1.25 gives "1.25×".
     */
    private String formatZoomLabel(float zoom) {
        if (Math.abs(zoom - Math.round(zoom)) < 0.05f) {
            return Math.round(zoom) + "\u00d7";
        }
        DecimalFormat format = new DecimalFormat("0.##",
                DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(zoom) + "\u00d7";
    }

    /**
     * Every capture goes through here after any countdown or flash delay: it returns early when
     * destroyed or when canCapture fails, then captures directly or after an autofocus pass.
     */
    private void autoFocusAndCapture(final boolean burst) {
        if (destroyed) return;
        if (!canCapture()) return;
        // Autofocus runs only when both settings flags are on.
        boolean autoFocus = settings.isAutoFocus() && settings.isFocusEnabled();
        if (autoFocus) {
            try {
                // Cancels any focus already in progress before starting a new one.
                camera.cancelAutoFocus();
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        if (destroyed) return;
                        try {
                            if (burst) {
                                startBurstCapture();
                            } else {
                                captureSingle();
                            }
                        } catch (RuntimeException e) {
                            Log.e(LOG, "Capture after autofocus failed: " + e.getMessage());
                        }
                    }
                });
            } catch (RuntimeException e) {
                Log.e(LOG, "autoFocus failed directly: " + e.getMessage());
                // Autofocus failed — capture directly
                if (destroyed) return;
                try {
                    if (burst) {
                        startBurstCapture();
                    } else {
                        captureSingle();
                    }
                } catch (RuntimeException e2) {
                    Log.e(LOG, "Fallback capture failed: " + e2.getMessage());
                }
            }
        } else {
            try {
                if (burst) {
                    startBurstCapture();
                } else {
                    captureSingle();
                }
            } catch (RuntimeException e) {
                Log.e(LOG, "Capture failed: " + e.getMessage());
            }
        }
    }

    /**
     * The countdown message takes priority; every other busy cause gets the shutter-pending
     * message.
     */
    private void showBusyToast() {
        Toast.makeText(this, countDownNum != 0
                ? R.string.handle_countdown_pending
                : R.string.handle_shutter_pending, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The granted state is stored in spPermissionOverlay; when the permission is denied the
        // activity returns to the main menu.
        if (requestCode == PERMISSON_OVERLAY) {
            if (Settings.canDrawOverlays(this)) {
                Toast.makeText(this, R.string.overlay_permission_granted, Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("spPermissionOverlay", true);
                editor.apply();
                return;
            }
            Toast.makeText(this, R.string.overlay_permission_denied, Toast.LENGTH_LONG).show();
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("spPermissionOverlay", false);
            editor.apply();
            Intent backMain = new Intent(this, MainMenu.class);
            backMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(backMain);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Set first so threads and callbacks still running stop before the camera is released.
        destroyed = true;
        if (cTimer != null) {
            // cTimer is static, so it is cancelled and cleared to keep a countdown from firing
            // into a destroyed instance.
            cTimer.cancel();
            cTimer = null;
        }
        if (cameraCtrl != null) {
            // The camera is released through PreviewView, which supplied it.
            cameraCtrl.releaseCamera();
        }
        if (myOrientationEventListener != null && myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.disable();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Enter sticky immersive full-screen mode
        decorView = getWindow().getDecorView();
        // Sticky immersive mode hides the bars, which reappear only briefly after a swipe; the
        // flags are set again on every resume.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //Saving the instance state
        if (mUri != null) outState.putString("mUri", mUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // burstCounter and countDownNum are static, so values left by a previous instance are
        // cleared here to keep isBusy from blocking a fresh screen.
        burstCounter = 0;
        countDownNum = 0;
    }

}
