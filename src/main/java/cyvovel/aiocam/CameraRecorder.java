/*
 * Runs the recorder screen, which has two modes. In manual mode the record button or an automatic
 * start launches a foreground recording service: a microphone service for audio-only, otherwise a
 * Camera2 or legacy camera service. A countdown then tracks each segment and the progress across a
 * chain of repeated segments. In motion mode an idle preview passes frames to MotionDetector, and
 * each detection hands the camera to the recording service for one clip; the clip's end goes
 * through STABILIZING and back to MONITORING, and a time budget is charged throughout. State is
 * shared through SharedPreferences keys such as spRecording and spMotionRecordingActive, and
 * through static flags that other components read. Services report back through the public notify
 * methods, which move the work onto the UI thread.
 */
package cyvovel.aiocam;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CameraRecorder extends AppCompatActivity {

    private static final String LOG_TAG = "CameraRecorder";

	/**
	 * Index i here matches index i of zoomPresets built in bindRecordingViews (1x, 1.25x, 1.5x,
	 * 2x, 3x). Both updateZoomPresets and the preset click listeners index the two arrays with the
	 * same i, so they must keep the same length and order.
	 */
	private static final float[] ZOOM_LEVELS = {1.0f, 1.25f, 1.5f, 2.0f, 3.0f};

    /**
     * Motion-mode state. MONITORING waits for a detection, and PREPARING covers the gap until the
     * recording service has started. RECORDING lasts while a clip runs, and STABILIZING is the
     * two-second pause before monitoring resumes. updateStatusViews treats PREPARING, RECORDING
     * and STABILIZING alike as recording for colours and progress.
     */
    private enum RecordingState {
        DISABLED,
        MONITORING,
        PREPARING,
        RECORDING,
        STABILIZING
    }

    /**
     * Recording options such as segment length, repeat count, album limits and camera API choice.
     * Created in onCreate and used by nearly every method after that.
     */
    RecordingSettings settings;
    /**
     * Subscription state; isActive() feeds cameraTier and every budget call together with
     * settings.isVipMode().
     */
    private ProSubscriptionStore deviceState;
    /**
     * Time budget store, created in onCreate. checkRecordingBudget returns true without charging
     * while it is null.
     */
    private TimeQuotaStore recordingBudget;
    /**
     * Set when a touch landed on the dimming panel, so dispatchTouchEvent swallows the rest of
     * that gesture.
     */
    private boolean touchInProgress;
    private SharedPreferences preferences;
    /**
     * Set in onCreate and used as the Context for toasts in onActivityResult and
     * handleBackPressed.
     */
    public static Activity currentActivity;
    /**
     * Loaded from spDefaultCam in onCreate; every CamcorderProfile lookup for labels and frame
     * rates uses it.
     */
    public static int cameraId;
    TextView storageView;
	/**
	 * Static labels for the manual countdown, written by updateTimerText on each tick.
	 */
	static TextView timerView, remainCountView;
    /**
     * Segment length in seconds from settings.getRecordDuration(). remainingMillis is the
     * countdown's current value and is reset to a full segment whenever the countdown stops or
     * rolls over.
     */
    int segmentSeconds;
    long remainingMillis;
    private Button recordButton;
    /**
     * countdownRunning is true while the manual countdown runs or a motion clip records. The
     * record button uses it to choose between its start and stop branches, and refreshUi uses it
     * to decide the layout.
     */
    public static CountDownTimer countDownTimer;
    public static boolean countdownRunning;
    private Vibrator vibrator;
    /**
     * recorderReady is false for about two seconds after a start; until it turns true again, the
     * stop branch of the record button only shows a wait toast.
     */
    static boolean isRecording;
    static boolean recorderReady;
    private int viewWidth, viewHeight;

    /**
     * elapsedRealtime at which the first segment of a repeat chain began, persisted under
     * spRecordingSequenceStartedAtElapsed. Zero means unknown, and ensureSequenceStart then
     * rebuilds it.
     */
    private long sequenceStartedAt;

    /**
     * Both handlers post to the main looper. uiHandler carries only blinkTask, so the motion
     * handler can be cleared wholesale without touching it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private boolean recordBlinkOn = true;
    /**
     * Carries the motion-mode tasks. stopRecording, resumeSession and onDestroy clear it with
     * removeCallbacksAndMessages(null), so anything posted here is dropped at those points.
     */
    private final Handler motionHandler = new Handler(Looper.getMainLooper());

    private View idleLayout;
    private View previewLayout;
    private View recordLayout;
    private View recordTapArea;
    private View opticalZoomOffView;
    private View opticalZoomOnView;
    private View zoomLabelView;
    private TextView resolutionLabel;
    private TextView fpsLabel;
    private TextView zoomValueView;
    private TextView storageKindValue;
    private TextView storageSizeLabel;
    private TextView storagePercentLabel;
    private TextView zoomValueSecond;
    private TextView zoomValueThird;
    private TextView zoomMinView;
    private TextView zoomMaxView;
    private TextView zoomKnob;
    private View zoomTrack;
    private RecorderZoomRulerView zoomRuler;
    private TextView[] zoomPresets;
    private View recordingPanel;
    private View dimPanel;
    private View blinkView;
    private View actionButton;
    private TextView stateLabel;
    private TextView resolutionText;
    private TextView fpsText;
    private TextView qualityText;
    private TextView storageKindLabel;
    private TextView storageDetailLabel;
    private RecordingProgressView sessionProgressView;
    private TextView timeLabelView;
    private TextView elapsedText;
    private TextView progressLabelView;
    private TextView remainingLabel;
    private TextView timeValueView;
    private TextView countLabel;
    private TextView stateDetailLabel;
    private TextView primaryButton;
    private View motionIndicator;
    private View recordTouchView;
    private View statusIcon;
    private TextView statusLabel;
    private TextView modeLabel;
    private TextView resolutionValueView;
    private TextView fpsValueView;
    private TextView zoomMultiplierView;
    private TextView storageKindView;
    private TextView storageFreeView;
    private TextView storagePercentView;
    private TextView remainingTimeView;
    private TextView modeProgressLabel;
    private TextView elapsedView;
    private TextView segmentCountView;
    private RecordingProgressView progressView;
    private View hintContainer;
    private View helpContainer;
    private View previewContainer;
    private View motionPanel;

    /**
     * Owns the idle camera preview. beginHandoff is called before a recording service takes the
     * camera, and resume or resumeAfterHandoff is called when the preview may run again.
     */
    private IdlePreviewController cameraController;
    private MotionDetector motionDetector;

    /**
     * The motion-mode state described by RecordingState; it stays DISABLED outside a motion
     * session.
     */
    private RecordingState state = RecordingState.DISABLED;
    /**
     * True between onStart and onStop; the record-indicator blink runs only while it is set.
     */
    private boolean isStarted;
    /**
     * motionEnabled is the spMotionDetection preference, forced off for audio-only. motionActive
     * means a motion session is open. Once motionStopped is set by stopRecording, it blocks any
     * restart in this instance until resumeSession clears it.
     */
    private boolean motionEnabled;
    private boolean motionActive;
    private boolean motionStopped;
    private boolean motionBlinkOn = true;
    private int motionDetectionCount;
    /**
     * Both defaults (60 s per clip, 24 h per day) are replaced in onCreate with the tier-clamped
     * values from CameraSettings.
     */
    private long segmentLimitMs = 60000L;
    private long dailyLimitMs = 86400000L;
    /**
     * monitoringAccumulatedMs sums closed time spans, and segmentStartedAt is the start of the
     * open span (0 when none is open). elapsedRecordingMs adds the two together.
     */
    private long monitoringAccumulatedMs;
    private long segmentStartedAt;
    private long recordingStartedAt;
    /**
     * Time of the last budget charge. Zero means no budget session is open, which makes
     * checkRecordingBudget a no-op.
     */
    private long budgetCheckedAt;
    private boolean screenOffReceiverRegistered;
    private boolean menuLaunched;
    /**
     * Derived from VIP mode and subscription state in onCreate. It gates optical zoom and clamps
     * sensitivity, clip length, daily limit and record index.
     */
    private PlanLimits.PlanTier cameraTier = PlanLimits.PlanTier.FREE;
    /**
     * Starts unsupported and is replaced in refreshRecorderConfig only when low-light video
     * applies. It drives the resolution and fps labels.
     */
    private CameraParams.CameraSetting lowLightConfig = CameraParams.CameraSetting.unsupported();
    /**
     * Window brightness captured in resumeSession; both dimScreen and restoreBrightness write it
     * back.
     */
    private float savedBrightness = -1f;
    /**
     * Kept so that only one dialog of each kind shows, and so onDestroy can dismiss them. The
     * limit and budget dialogs share limitDialog.
     */
    private AlertDialog exitMotionDialog;
    private AlertDialog limitDialog;

    /**
     * Registered in onStart and unregistered in onStop and onDestroy. Turning the screen off ends
     * an open motion session through stopMotionWithToast, which does nothing when no session is
     * open.
     */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                stopMotionWithToast();
            }
        }
    };

    private final Runnable dimScreenTask =
            CameraRecorder.this::dimScreen;

    /**
     * Runs motionTimeoutMs after a clip starts. If the clip is still recording, it stops the video
     * service itself and returns to monitoring through notifyMotionStopped, so the session
     * continues even if the service never reports back.
     */
    private final Runnable segmentEndTask = () -> {
        if (motionActive && state == RecordingState.RECORDING) {
            serviceStopRequested = true;
            stopRecordingService();
            notifyMotionStopped();
        }
    };

    private final Runnable returnToMonitoringTask = this::returnToMonitoring;

    /**
     * Heartbeat of a motion session, once per second. It charges the budget, checks the daily
     * limit, flips the blink view and refreshes the status panel. It stops re-posting itself when
     * the session ends or a limit is hit; pauseBlinking also cancels it, which pauses these checks
     * until startBlinkingMotion posts it again.
     */
    private final Runnable motionLoopTask = new Runnable() {
        @Override
        public void run() {
            if (!motionActive || recordingPanel == null) {
                return;
            }
            if (!checkRecordingBudget(false)) {
                Toast.makeText(CameraRecorder.this, ResourceIds.timeBudgetExhausted, Toast.LENGTH_LONG).show();
                stopRecording(true);
                return;
            }
            long recorded = elapsedRecordingMs();
            // A zero result means the daily allowance is used up. stopRecording(true) then ends
            // the session and opens MainMenu.
            long daily = TimeQuotaStore.remainingAfter(dailyLimitMs, recorded);
            if (daily == 0) {
                Toast.makeText(CameraRecorder.this, ResourceIds.dailyLimitReached, Toast.LENGTH_LONG).show();
                stopRecording(true);
                return;
            }
            motionBlinkOn = !motionBlinkOn;
            if (blinkView != null) {
                blinkView.setAlpha(motionBlinkOn ? 1f : 0f);
            }
            updateStatusViews();
            motionHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Blinks the recording indicator of the control panel once per second. It stops rescheduling
     * itself as soon as isMotionPreviewVisible turns false.
     */
    private final Runnable blinkTask = new Runnable() {
        @Override
        public void run() {
            if (!isMotionPreviewVisible()) {
                return;
            }
            recordBlinkOn = !recordBlinkOn;
            motionIndicator.setAlpha(recordBlinkOn ? 1f : 0f);
            uiHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Opens a budget session and, on success, stamps budgetCheckedAt so that checkRecordingBudget
     * charges from this moment. On failure budgetCheckedAt is left as it was.
     */
    private boolean startBudgetIfAllowed() {
        boolean canUsePaidTime = settings.isVipMode();
        boolean vipActive = deviceState.isActive();
        boolean started = recordingBudget.startSession(canUsePaidTime, vipActive);
        if (started) {
            budgetCheckedAt = SystemClock.elapsedRealtime();
        }
        return started;
    }

    /**
     * Starts one motion clip, either from the preview's release callback or directly. The state
     * guard means only a detection that reached PREPARING can start a clip.
     */
    private void startMotionRecording() {
        if (!motionActive || state != RecordingState.PREPARING) {
            return;
        }
        int maxAlbum = settings.getMaxAlbum();
        int recordingCount = settings.getGalleryCount();
        // With 10 files and a limit of 10, 11 > 10 refuses the clip and moves to STABILIZING,
        // which later returns to monitoring.
        if (recordingCount + 1 > maxAlbum) {
            Toast.makeText(this, ResourceIds.albumFullToast, Toast.LENGTH_LONG).show();
            stopMotionMonitoring(false);
            return;
        }

        recordingStartedAt = SystemClock.elapsedRealtime();
        // The flags are persisted before the service starts, so a recreated activity sees
        // spMotionRecordingActive in onCreate and resumes in RECORDING with the original clip
        // start.
        preferences.edit()
                .putBoolean("spMotionRecordingActive", true)
                .putBoolean("spRecording", true)
                .putLong("spMotionRecordingStartedAtElapsed", recordingStartedAt)
                .apply();
        isRecording = true;
        countdownRunning = true;
        recorderReady = false;

        // On failure the persisted and static flags are rolled back first, so refreshUi and a
        // recreated activity do not treat a clip as running.
        if (!startRecordingService()) {
            preferences.edit().putBoolean("spMotionRecordingActive", false).putBoolean("spRecording", false).apply();
            isRecording = false;
            countdownRunning = false;
            stopMotionMonitoring(true);
            return;
        }

        // The detection count rises only once a clip has actually started; it is persisted so
        // resumeSession can restore it.
        motionDetectionCount++;
        preferences.edit().putInt("spMotionDetectionCount", motionDetectionCount).apply();
        state = RecordingState.RECORDING;
        // Mirrors the manual path: the clip cannot be treated as ready for two seconds. This task
        // lives on motionHandler, so stopRecording drops it.
        motionHandler.postDelayed(() -> recorderReady = true, 2_000);
        // Removing first keeps at most one pending segmentEndTask, and the timeout always counts
        // from this clip's start.
        motionHandler.removeCallbacks(segmentEndTask);
        motionHandler.postDelayed(segmentEndTask, motionTimeoutMs());
        updateStorageSummary();
        updateStatusViews();
    }

    /**
     * Asks before ending a motion session; the positive button calls stopRecording(true). A dialog
     * already on screen is reused rather than stacked.
     */
    private void showExitMotionDialog() {
        if (!motionActive) {
            return;
        }
        if (exitMotionDialog == null || !exitMotionDialog.isShowing()) {
            exitMotionDialog = new ThemedAlertBuilder(this)
                    .setTitle(ResourceIds.exitMotionTitle)
                    .setMessage(ResourceIds.exitMotionMessage)
                    .setPositiveButton(ResourceIds.exitMotionConfirm,
                            (dialog, which) -> onExitMotionConfirmed(dialog, which))
                    .setNegativeButton(ResourceIds.dialogCancelButton, null)
                    .create();
            exitMotionDialog.show();
        }
    }

    /**
     * Closes the open span into the total and opens a new one at the same instant. For example, a
     * span started at 10,000 with now at 25,000 adds 15,000 and restarts at 25,000. Both values
     * are persisted for a recreated instance.
     */
    private void accumulateMonitoringTime() {
        if (segmentStartedAt == 0L) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        monitoringAccumulatedMs += Math.max(0L, now - segmentStartedAt);
        segmentStartedAt = now;
        preferences.edit()
                .putLong("spMotionMonitoringAccumulated", monitoringAccumulatedMs)
                .putLong("spMotionSessionSegmentStartedAtElapsed", segmentStartedAt)
                .apply();
    }

    /**
     * The knob appears only when the range spans 1x. A range of 0.5–5 shows it, while 1–5 hides
     * it. The knob is placed in a post so zoomTrack already has its measured width.
     */
    private void updateZoomIndicator(float minZoom, float maxZoom) {
        boolean available = minZoom < 0.99f && maxZoom > 1.01f;
        zoomKnob.setVisibility(available ? View.VISIBLE : View.GONE);
        if (!available) {
            return;
        }
        zoomTrack.post(() -> positionZoomKnob(minZoom, maxZoom));
    }

    /**
     * Because a detection leaves segmentStartedAt at the detection time and markSegmentStart keeps
     * an existing start, the open span runs through clips as well. The result is the total time
     * since the session began, or since the last resumeSession.
     */
    private long elapsedRecordingMs() {
        long elapsed = monitoringAccumulatedMs;
        if (segmentStartedAt > 0L) {
            elapsed += Math.max(0L, SystemClock.elapsedRealtime() - segmentStartedAt);
        }
        return Math.max(0L, elapsed);
    }

    /**
     * Opens a span only when none is open; an existing start is kept.
     */
    private void markSegmentStart() {
        if (segmentStartedAt == 0L) {
            segmentStartedAt = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Leaves for MainMenu at most once per instance, and only when ReturnToMenuPrefs hands over
     * its pending request. It returns true when it has launched MainMenu and finished, which
     * onStart uses to skip its own setup.
     */
    private boolean returnToMenu() {
        if (menuLaunched || preferences == null || isFinishing() || isDestroyed()
                || !ReturnToMenuPrefs.consumeReturnToMainMenu(preferences)) {
            return false;
        }
        menuLaunched = true;
        Intent intent = new Intent(getApplicationContext(), MainMenu.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        return true;
    }

    /**
     * Ends one clip but not the session. The clip flags and the sequence and clip start keys are
     * cleared, while the detection count and accumulated time stay. After two seconds in
     * STABILIZING, returnToMonitoringTask runs, replacing any earlier pending one.
     */
    private void stopMotionMonitoring(boolean showToast) {
        preferences.edit()
                .putBoolean("spMotionRecordingActive", false)
                .putBoolean("spRecording", false)
                .remove("spRecordingSequenceStartedAtElapsed")
                .remove("spMotionRecordingStartedAtElapsed")
                .apply();
        state = RecordingState.STABILIZING;
        updateStorageSummary();
        updateStatusViews();
        motionHandler.removeCallbacks(returnToMonitoringTask);
        motionHandler.postDelayed(returnToMonitoringTask, 2_000);
    }

    /**
     * Does nothing if the session ended during the stabilising pause. The detector is reset before
     * the state returns to MONITORING, and the preview that stopWhenReleased had stopped is
     * resumed.
     */
    private void returnToMonitoring() {
        if (!motionActive) {
            return;
        }
        motionDetector.reset();
        state = RecordingState.MONITORING;
        recordingStartedAt = 0L;
        markSegmentStart();
        if (cameraController != null) {
            cameraController.resume();
        }
        updateStorageSummary();
        updateStatusViews();
    }

    private void onExitMotionConfirmed(DialogInterface dialog, int which) {
        stopRecording(true);
    }

    /**
     * Shares limitDialog with the budget dialog, so only one of them shows at a time. Nothing is
     * shown while the activity is finishing. The message is filled with the daily limit and the
     * remaining budget.
     */
    private void showLimitDialog(long remainingMillis) {
        if (limitDialog != null && limitDialog.isShowing()) {
            return;
        }
        if (isFinishing() || isDestroyed()) {
            return;
        }
        limitDialog = new ThemedAlertBuilder(this)
                .setTitle(ResourceIds.limitTitle)
                .setMessage(getString(ResourceIds.limitMessage,
                        formatClock(dailyLimitMs), formatClock(remainingMillis)))
                .setPositiveButton(ResourceIds.limitRetry, (dialog, which) -> onUnavailableRetry(dialog, which))
                .setNegativeButton(ResourceIds.dialogCancelButton, null)
                .create();
        limitDialog.setOnDismissListener(dialog -> onLimitDialogDismissed(dialog));
        limitDialog.show();
    }

    /**
     * Informational only; the OK button just dismisses it, and dismissal clears limitDialog.
     */
    private void showBudgetExhaustedDialog() {
        if (limitDialog != null && limitDialog.isShowing()) {
            return;
        }
        if (isFinishing() || isDestroyed()) {
            return;
        }
        limitDialog = new ThemedAlertBuilder(this)
                .setTitle(ResourceIds.limitTitle)
                .setMessage(ResourceIds.budgetMessage)
                .setPositiveButton(ResourceIds.dialogOkButton, null)
                .create();
        limitDialog.setOnDismissListener(dialog -> onBudgetDialogDismissed(dialog));
        limitDialog.show();
    }

    private void onBudgetDialogDismissed(DialogInterface dialog) {
        limitDialog = null;
    }

    private void onLimitDialogDismissed(DialogInterface dialog) {
        limitDialog = null;
    }

	/**
	 * Charges elapsed time to the budget and reports whether any remains. It returns true without
	 * charging when there is no store or no open budget session.
	 */
	private boolean checkRecordingBudget(boolean finishSession) {
		if (recordingBudget == null || budgetCheckedAt <= 0L) {
			return true;
		}

		long now = SystemClock.elapsedRealtime();
		long delta = Math.max(0L, now - budgetCheckedAt);
		boolean canUsePaidTime = settings.isVipMode();
		boolean vipActive = deviceState.isActive();

		// Closing a session charges the whole gap, sets budgetCheckedAt to 0 so later calls are
		// no-ops, and reports whether time is left.
		if (finishSession) {
			recordingBudget.consumeTime(delta, canUsePaidTime, vipActive);
			budgetCheckedAt = 0L;
			return recordingBudget.remainingMillis(canUsePaidTime, vipActive) > 0L;
		}

		// Charge the budget at most every five seconds unless less time than that is left
		long remaining = recordingBudget.remainingMillis(canUsePaidTime, vipActive);
		// For example, a 3,000 ms gap with 60,000 ms left charges nothing and returns true. With
		// only 2,000 ms left, the same gap is charged at once.
		if (delta < 5_000L && delta < remaining) {
			return remaining > 0L;
		}

		// tryConsume decides the result for the charged gap. Re-stamping here starts the next gap
		// at this instant.
		boolean hasTime = recordingBudget.tryConsume(delta, canUsePaidTime, vipActive);
		budgetCheckedAt = now;
		return hasTime;
	}

    /**
     * Shared exit for screen-off, onStop and onUserLeaveHint. It is silent when no session is open
     * or one has already been stopped.
     */
    private void stopMotionWithToast() {
        if (!motionActive || motionStopped) {
            return;
        }
        Toast.makeText(this, ResourceIds.motionStopped, Toast.LENGTH_LONG).show();
        stopRecording(true);
    }

    /**
     * Ends a motion session and always finishes the activity; with finishActivity it also opens
     * MainMenu first. The motionStopped guard makes it run at most once per instance.
     */
    private void stopRecording(boolean finishActivity) {
        if (motionStopped) {
            return;
        }
        // Charged before anything else, while budgetCheckedAt still marks the open budget session.
        checkRecordingBudget(true);
        motionStopped = true;
        // Read before the flags are cleared below. Either the static flag or the persisted key
        // counts, so a clip that is only recorded in preferences still gets its service stopped.
        boolean hadRecordingSession = isRecording || preferences.getBoolean("spMotionRecordingActive", false);
        motionActive = false;
        state = RecordingState.DISABLED;
        motionHandler.removeCallbacks(dimScreenTask);
        pauseBlinking();
        // Drops every pending motionHandler task: segment end, return to monitoring, screen
        // dimming and the delayed recorderReady setter.
        motionHandler.removeCallbacksAndMessages(null);
        // The listener is removed before beginHandoff, so no late frame can start another
        // detection.
        if (cameraController != null) {
            cameraController.setMotionListener(null);
            cameraController.beginHandoff();
        }
        if (hadRecordingSession) {
            serviceStopRequested = true;
            stopRecordingService();
        }
        preferences.edit()
                .putBoolean("spMotionRecordingActive", false)
                .putBoolean("spRecording", false)
                .remove("spMotionDetectionCount")
                .remove("spMotionMonitoringAccumulated")
                .remove("spMotionSessionSegmentStartedAtElapsed")
                .remove("spMotionRecordingStartedAtElapsed")
                .remove("spRecordingSequenceStartedAtElapsed")
                .apply();
        monitoringAccumulatedMs = 0L;
        segmentStartedAt = 0L;
        recordingStartedAt = 0L;
        isRecording = false;
        countdownRunning = false;
        // Leaves the static flags in their idle values, because the record button and other
        // readers may outlive this finishing instance.
        recorderReady = true;
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        restoreBrightness();
        if (finishActivity) {
            Intent intent = new Intent(getApplicationContext(), MainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Maps the foreground-start result to success. Each failure routes the user to its fix:
     * overlay settings, the permission guide, or a generic failure toast.
     */
    private boolean handleStartResult(ForegroundStartGuard.StartResult result) {
        switch (result) {
            case STARTED:
                return true;
            case OVERLAY_PERMISSION_REQUIRED:
                requestOverlayPermission();
                return false;
            case CAMERA_PERMISSION_REQUIRED:
            case MICROPHONE_PERMISSION_REQUIRED:
                Intent permissionIntent = new Intent(this, PermissionGuide.class);
                permissionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(permissionIntent);
                return false;
            default:
                Toast.makeText(this, ResourceIds.foregroundStartFailed, Toast.LENGTH_LONG).show();
                return false;
        }
    }

    private void showHelpToast(int messageResId, View anchor) {
        Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Taps on the control panel go through recordButton's own listener, so they follow the same
     * start and stop rules.
     */
    private void forwardRecordClick(View view) {
        recordButton.performClick();
    }

    /**
     * The help text depends on audio-only mode, since that mode has no video timer.
     */
    private void onTimerTapped(View view) {
        Toast.makeText(
                this,
                isAudioOnly() ? ResourceIds.timerAudioHelp : ResourceIds.timerVideoHelp,
                Toast.LENGTH_SHORT
        ).show();
    }

    private void onRecordTapped(View view) {
        recordButton.performClick();
    }

    /**
     * The primary button of the motion panel asks for confirmation when a session is open, and
     * otherwise tries to start one.
     */
    private void onStatusTapped(View view) {
        if (motionActive) {
            showExitMotionDialog();
            return;
        }
        startMotionIfPossible();
    }

    /**
     * The controller may clamp the requested zoom, so the labels show the applied value. Only user
     * drags are persisted as the optical selection; programmatic changes are not saved.
     */
    private void onZoomChanged(float displayZoom, boolean fromUser) {
        float appliedZoom = cameraController.setZoom(displayZoom);
        updateZoomLabels(appliedZoom);
        if (fromUser) {
            OpticalZoomSupport.setOpticalZoomSelectedRatio(preferences, appliedZoom);
        }
    }

    /**
     * Presets always use the digital path through applyZoom, which also persists spZoomLevel.
     */
    private void onZoomPresetTapped(float zoom, View view) {
        applyZoom(zoom);
    }

    /**
     * Posted rather than run inside the dialog callback. beginMonitoring only opens a budget
     * session and does not repeat the availability check that raised this dialog.
     */
    private void onUnavailableRetry(DialogInterface dialog, int which) {
        motionHandler.post(this::beginMonitoring);
    }

    /**
     * A preset counts as selected within 0.05 of the zoom, so 1.24 highlights 1.25x and 1.1
     * highlights none.
     */
    private void updateZoomPresets(float selectedZoom) {
        if (zoomPresets == null) {
            return;
        }
        for (int i = 0; i < zoomPresets.length; i++) {
            boolean active = Math.abs(ZOOM_LEVELS[i] - selectedZoom) < 0.05f;
            zoomPresets[i].setBackgroundResource(active
                    ? R.drawable.zoomPresetSelected
                    : R.drawable.zoomPresetNormal);
        }
    }

    /**
     * Returns early until bindRecordingViews has run. Optical zoom needs both the tier feature and
     * the user setting; otherwise the digital zoom is shown, never below 1x.
     */
    private void updateZoomUi() {
        if (recordLayout == null) {
            return;
        }
        resolutionLabel.setText(currentResolutionLabel());
        fpsLabel.setText(String.format(Locale.US, "%d FPS", currentFps()));
        boolean hardwareZoom = PlanLimits.hasFeature(cameraTier, PlanLimits.PremiumFeature.OPTICAL_ZOOM)
                && OpticalZoomSupport.isOpticalZoomEnabled(preferences);
        opticalZoomOffView.setVisibility(hardwareZoom ? View.GONE : View.VISIBLE);
        opticalZoomOnView.setVisibility(hardwareZoom ? View.VISIBLE : View.GONE);
        if (hardwareZoom) {
            float min = OpticalZoomSupport.getOpticalZoomMinRatio(preferences);
            float max = OpticalZoomSupport.getOpticalZoomMaxRatio(preferences);
            float selected = OpticalZoomSupport.getOpticalZoomSelectedRatio(preferences);
            zoomRuler.setZoomRange(min, max, selected);
            zoomMinView.setText(formatZoom(min));
            zoomMaxView.setText(formatZoom(max));
            updateZoomIndicator(min, max);
            updateZoomLabels(selected);
        } else {
            float selected = Math.max(1f, preferences.getFloat("spZoomLevel", 1f));
            updateZoomLabels(selected);
            updateZoomPresets(selected);
        }
        updateStorageLabels();
    }

    private void updateZoomLabels(float zoom) {
        String label = formatZoom(zoom);
        zoomValueView.setText(label);
        zoomValueSecond.setText(label);
        zoomValueThird.setText(label);
    }

    /**
     * getAvailable is divided by 1024³. For example, 32,212,254,720 bytes shows as "30.0 GB", with
     * the decimal separator of the device locale, while the percent always uses US formatting.
     */
    private void updateStorageLabels() {
        boolean sdCard = StorageUtils.usesSdStorage(this);
        findViewById(R.id.previewSdCardIcon).setVisibility(sdCard ? View.VISIBLE : View.GONE);
        storageKindValue.setText(sdCard ? "SD" : getString(ResourceIds.storageInternal));
        StorageUtils.StorageStats stats = StorageUtils.getStorageStats(this);
        if (!stats.hasTotal()) {
            storageSizeLabel.setText(ResourceIds.storageSizeUnknown);
            storagePercentLabel.setText(ResourceIds.storagePercentUnknown);
            return;
        }
        storageSizeLabel.setText(String.format(Locale.getDefault(), "%.1f GB",
                stats.getAvailable() / (1024d * 1024d * 1024d)));
        storagePercentLabel.setText(String.format(Locale.US, "%d%%", stats.getPercent()));
    }

    /**
     * spZoomLevel is written first because updateZoomUi and currentZoom read it back. Unlike
     * onZoomChanged, the labels show the requested zoom, not the value the controller applied.
     */
    private void applyZoom(float zoom) {
        preferences.edit().putFloat("spZoomLevel", zoom).apply();
        cameraController.setZoom(zoom);
        updateZoomLabels(zoom);
        updateZoomPresets(zoom);
    }

    /**
     * Binds the control panel shown while idle or actively recording. These views must exist
     * before refreshUi, showIdleUi or updateProgressUi touch them.
     */
    private void bindPreviewViews() {
        idleLayout = findViewById(R.id.idleLayout);
        motionPanel = findViewById(R.id.motionPanel);
        motionIndicator = findViewById(R.id.motionIndicator);
        recordTouchView = findViewById(R.id.recordTouchView);
        statusIcon = findViewById(R.id.statusIcon);
        statusLabel = findViewById(R.id.statusLabel);
        modeLabel = findViewById(R.id.modeLabel);
        previewContainer = findViewById(R.id.previewContainer);
        helpContainer = findViewById(R.id.helpContainer);
        hintContainer = findViewById(R.id.hintContainer);
        resolutionValueView = findViewById(R.id.resolutionValueView);
        fpsValueView = findViewById(R.id.fpsValueView);
        zoomMultiplierView = findViewById(R.id.zoomMultiplierView);
        storageKindView = findViewById(R.id.storageKindView);
        storageFreeView = findViewById(R.id.storageFreeView);
        storagePercentView = findViewById(R.id.storagePercentView);
        remainingTimeView = findViewById(R.id.remainingTimeView);
        modeProgressLabel = findViewById(R.id.modeProgressLabel);
        elapsedView = findViewById(R.id.elapsedView);
        segmentCountView = findViewById(R.id.segmentCountView);
        progressView = findViewById(R.id.progressView);
        resolutionValueView.setOnClickListener(this::onTimerTapped);

        bindHelpToast(findViewById(R.id.fpsValueView), ResourceIds.fpsHelp);
        bindHelpToast(findViewById(R.id.zoomMultiplierView), ResourceIds.zoomHelp);
        bindHelpToast(previewContainer, ResourceIds.previewHelp);
        bindHelpToast(findViewById(R.id.helpInfoView), ResourceIds.infoHelp);
        bindHelpToast(helpContainer, ResourceIds.helpHelp);
        bindHelpToast(hintContainer, ResourceIds.hintHelp);
    }

    /**
     * Binds the live-preview layout and its zoom controls. It ends with updateZoomUi, which needs
     * every view bound above.
     */
    private void bindRecordingViews() {
        previewLayout = findViewById(R.id.previewLayout);
        recordLayout = findViewById(R.id.recordLayout);
        recordTapArea = findViewById(R.id.recordTapArea);
        opticalZoomOffView = findViewById(R.id.opticalZoomOffView);
        opticalZoomOnView = findViewById(R.id.opticalZoomOnView);
        zoomLabelView = findViewById(R.id.zoomLabelView);
        resolutionLabel = findViewById(R.id.resolutionLabel);
        fpsLabel = findViewById(R.id.fpsLabel);
        zoomValueView = findViewById(R.id.zoomValueView);
        storageKindValue = findViewById(R.id.storageKindValue);
        storageSizeLabel = findViewById(R.id.storageSizeLabel);
        storagePercentLabel = findViewById(R.id.storagePercentLabel);
        zoomValueSecond = findViewById(R.id.zoomValueSecond);
        zoomValueThird = findViewById(R.id.zoomValueThird);

        zoomMinView = findViewById(R.id.zoomMinView);
        zoomMaxView = findViewById(R.id.zoomMaxView);
        zoomKnob = findViewById(R.id.zoomKnob);
        zoomTrack = findViewById(R.id.zoomTrack);
        zoomRuler = findViewById(R.id.zoomRuler);
        zoomPresets = new TextView[]{
                findViewById(R.id.zoomPreset1x),
                findViewById(R.id.zoomPreset125x),
                findViewById(R.id.zoomPreset15x),
                findViewById(R.id.zoomPreset2x),
                findViewById(R.id.zoomPreset3x)
        };

        recordTapArea.setOnClickListener(this::onRecordTapped);
        for (int i = 0; i < zoomPresets.length; i++) {
            final float zoom = ZOOM_LEVELS[i];
            zoomPresets[i].setOnClickListener(view -> onZoomPresetTapped(zoom, view));
        }
        zoomRuler.setOnZoomChangeListener(this::onZoomChanged);

        bindHelpToast(resolutionLabel, ResourceIds.timerVideoHelp);
        bindHelpToast(fpsLabel, ResourceIds.fpsHelp);
        bindHelpToast(zoomValueView, ResourceIds.zoomHelp);
        bindHelpToast(zoomLabelView, ResourceIds.previewHelp);

        updateZoomUi();
    }

    /**
     * Binds the motion panel. The detector is created here with sensitivity clamped by tier, so
     * this must run before resumeSession calls motionDetector.reset().
     */
    private void bindMonitoringViews() {
        recordingPanel = findViewById(R.id.recordingPanel);
        dimPanel = findViewById(R.id.zoomPanel);
        blinkView = findViewById(R.id.blinkView);
        actionButton = findViewById(R.id.actionButton);
        stateLabel = findViewById(R.id.stateLabel);
        resolutionText = findViewById(R.id.resolutionText);
        fpsText = findViewById(R.id.fpsText);
        qualityText = findViewById(R.id.qualityText);
        storageKindLabel = findViewById(R.id.storageKindLabel);
        storageDetailLabel = findViewById(R.id.storageDetailLabel);
        sessionProgressView = findViewById(R.id.sessionProgressView);
        timeLabelView = findViewById(R.id.timeLabelView);
        elapsedText = findViewById(R.id.elapsedText);
        progressLabelView = findViewById(R.id.progressLabelView);
        remainingLabel = findViewById(R.id.remainingLabel);
        timeValueView = findViewById(R.id.timeValueView);
        countLabel = findViewById(R.id.countLabel);
        stateDetailLabel = findViewById(R.id.stateDetailLabel);
        primaryButton = findViewById(R.id.primaryButton);

        motionDetector = new MotionDetector(
                CameraSettings.getClampedSensitivity(preferences, cameraTier));
        primaryButton.setOnClickListener(this::onStatusTapped);
        updateStorageSummary();
    }

    /**
     * Places the knob at the 1x position on the track. For example, with density 2 the inset is 36
     * px; a 636 px track gives trackWidth 600, and a fraction of 0.25 gives center 36 + 564 × 0.25
     * = 177, so the translation is 177 − 318 = −141.
     */
    private void positionZoomKnob(float minZoom, float maxZoom) {
        float density = getResources().getDisplayMetrics().density;
        float inset = 18f * density;
        float trackWidth = zoomTrack.getWidth() - inset;
        float position = RecorderZoomRulerView.valueToFraction(1f, minZoom, maxZoom);
        float center = inset + Math.max(0f, trackWidth - inset) * position;
        zoomKnob.setTranslationX(center - zoomTrack.getWidth() / 2f);
    }

    /**
     * Chooses what is shown; it may be called from any thread and re-posts itself to the UI
     * thread. Motion mode shows only the motion panel. Otherwise the control panel is used while
     * recording is active, or while idle without a camera preview (audio-only or preview
     * disabled). The live preview is used only for idle video with preview on and no service
     * recording.
     */
    private void refreshUi() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::refreshUi);
            return;
        }
        if (idleLayout == null || motionPanel == null) {
            return;
        }
        if (recordingPanel != null) {
            recordingPanel.setVisibility(motionEnabled ? View.VISIBLE : View.GONE);
        }
        if (motionEnabled) {
            idleLayout.setVisibility(View.GONE);
            motionPanel.setVisibility(View.GONE);
            resetBlink();
            updateStatusViews();
            return;
        }
        boolean audioOnly = isAudioOnly();
        boolean active = countdownRunning && isRecording;
        boolean serviceRecording = preferences.getBoolean("spRecording", false);
        boolean standardPreview = preferences.getBoolean("spRecorderPreview", true);
        boolean idle = !active && (audioOnly || !standardPreview) && !serviceRecording;
        boolean controlMode = active || idle;
        idleLayout.setVisibility(controlMode ? View.GONE : View.VISIBLE);
        motionPanel.setVisibility(controlMode ? View.VISIBLE : View.GONE);

        // For example, spRecording still true from a service while no countdown runs makes the
        // idle layout visible with previewLayout instead of the camera.
        boolean cameraPreview = !controlMode && !audioOnly
                && standardPreview && !serviceRecording;
        previewLayout.setVisibility(cameraPreview ? View.GONE : View.VISIBLE);
        recordLayout.setVisibility(cameraPreview ? View.VISIBLE : View.GONE);

        if (idle) {
            showIdleUi();
        } else if (!active) {
            resetBlink();
            if (cameraPreview) updateZoomUi();
        } else {
            // While active recording shows, the preview is handed off so it does not keep the
            // camera the service records with.
            if (cameraController != null) {
                cameraController.beginHandoff();
            }
            statusIcon.setBackgroundResource(R.drawable.statusIconRecording);
            int labelRes = audioOnly ? ResourceIds.statusRecordingAudio : ResourceIds.statusRecordingVideo;
            statusLabel.setText(labelRes);
            recordTouchView.setContentDescription(getString(labelRes));
            modeLabel.setText(audioOnly
                    ? ResourceIds.modeAudioOnly
                    : ResourceIds.modeVideoRecording);
            motionIndicator.setVisibility(View.VISIBLE);
            updateResolutionLabels();
            updateProgressUi(true);
            startBlinkTask();
        }
    }

    /**
     * Resets the control panel to idle. The remaining time shows a full segment of at least one
     * second; 180 s shows "03:00". A single-segment setup shows "-" for the count.
     */
    private void showIdleUi() {
        resetBlink();
        statusIcon.setBackgroundResource(R.drawable.statusIconIdle);
        statusLabel.setText(ResourceIds.statusIdle);
        recordTouchView.setContentDescription(getString(ResourceIds.statusIdle));
        modeLabel.setText(isAudioOnly()
                ? ResourceIds.modeAudioOnly
                : ResourceIds.modeVideoIdle);
        motionIndicator.setVisibility(View.INVISIBLE);
        updateResolutionLabels();
        updateStorageInfo();
        remainingTimeView.setText(formatDuration(Math.max(1L, segmentSeconds * 1000L)));
        elapsedView.setText("00:00:00");
        int segments = segmentCount();
        segmentCountView.setText(segments <= 1 ? "-" : getString(ResourceIds.segmentCount, segments));
        progressView.setProgressPercent(0);
    }

    /**
     * Audio-only mode shows the audio label and hides fps and zoom, which do not apply to it.
     */
    private void updateResolutionLabels() {
        if (isAudioOnly()) {
            resolutionValueView.setText(ResourceIds.resolutionAudio);
            fpsValueView.setVisibility(View.GONE);
            zoomMultiplierView.setVisibility(View.GONE);
            return;
        }
        fpsValueView.setVisibility(View.VISIBLE);
        zoomMultiplierView.setVisibility(View.VISIBLE);
        resolutionValueView.setText(currentResolutionLabel());
        fpsValueView.setText(String.format(Locale.US, "%d FPS", currentFps()));
        zoomMultiplierView.setText(String.format(Locale.US, "%.1fx", currentZoom()));
    }

    /**
     * Progress covers the whole repeat chain. With 180 s segments × 3, totalMs is 540,000, and
     * 270,000 ms elapsed shows 50%. The segment time is clamped to one segment.
     */
    private void updateProgressUi(boolean updateStorage) {
        if (progressView == null) {
            return;
        }
        long totalMs = maxDurationMs();
        long elapsedMs = elapsedSequenceMs(totalMs);
        long segmentMs = Math.max(1L, segmentSeconds * 1000L);
        long segmentRemainingMs = clampDuration(remainingMillis, segmentMs);
        int progress = percentOf(elapsedMs, totalMs);
        remainingTimeView.setText(formatDuration(segmentRemainingMs));
        elapsedView.setText(formatClock(elapsedMs));
        modeProgressLabel.setText(getString(
                isAudioOnly() ? ResourceIds.modeProgressAudio : ResourceIds.modeProgressVideo,
                progress));
        progressView.setProgressPercent(progress);

        int segments = segmentCount();
        if (segments <= 1) {
            segmentCountView.setText("-");
        } else {
            // A value from getRecordCountStatic outside 1..segments is shown as the full segment
            // count.
            int completed = settings.getRecordCountStatic();
            if (completed < 1 || completed > segments) {
                completed = segments;
            }
            segmentCountView.setText(getString(ResourceIds.segmentCount, completed));
        }
        if (updateStorage) {
            updateStorageInfo();
        }
    }

    /**
     * Storage info for the control panel; "--" placeholders are shown when the total size is
     * unknown.
     */
    private void updateStorageInfo() {
        boolean sdCard = StorageUtils.usesSdStorage(this);
        findViewById(R.id.sdCardIcon).setVisibility(sdCard ? View.VISIBLE : View.GONE);
        storageKindView.setText(sdCard ? "SD" : getString(ResourceIds.storageInternal));
        StorageUtils.StorageStats stats = StorageUtils.getStorageStats(this);
        if (!stats.hasTotal()) {
            storageFreeView.setText("-- GB");
            storagePercentView.setText("--%");
            return;
        }
        storageFreeView.setText(String.format(Locale.getDefault(), "%.1f GB",
                stats.getAvailable() / (1024d * 1024d * 1024d)));
        storagePercentView.setText(String.format(Locale.US, "%d%%", stats.getPercent()));
    }

    /**
     * Refreshes the motion panel. Returns early before bindMonitoringViews has run.
     */
    private void updateStatusViews() {
        if (recordingPanel == null) {
            return;
        }
        resolutionText.setText(cameraLabel());
        fpsText.setText(String.format(Locale.US, "%d FPS", profileFrameRate()));
        qualityText.setText(currentQualityLabel());
        countLabel.setText(getString(ResourceIds.motionDetectionCount, motionDetectionCount));
        stateLabel.setText(state == RecordingState.MONITORING
                ? ResourceIds.stateMonitoring
                : state == RecordingState.PREPARING
                ? ResourceIds.statePreparing
                : state == RecordingState.RECORDING
                ? ResourceIds.stateRecording
                : state == RecordingState.STABILIZING
                ? ResourceIds.stateStabilizing
                : ResourceIds.stateIdle);

        boolean recordingState = state == RecordingState.PREPARING
                || state == RecordingState.RECORDING
                || state == RecordingState.STABILIZING;
        int accentColor = recordingState ? 0xFFF34F66 : 0xFFDB2EED;
        stateLabel.setTextColor(accentColor);
        progressLabelView.setTextColor(accentColor);
        sessionProgressView.setActiveColor(accentColor);

        actionButton.setAlpha(motionActive ? 1f : 0.35f);
        actionButton.setBackgroundResource(recordingState
                ? R.drawable.motionActionRecording
                : R.drawable.motionActionIdle);

        // Outside a session the recorded time counts as 0, so the full daily limit shows as
        // remaining.
        long recordedMillis = motionActive ? elapsedRecordingMs() : 0L;
        long remainingDailyMillis = TimeQuotaStore.remainingAfter(dailyLimitMs, recordedMillis);
        long displayedElapsed = recordedMillis;
        long displayedLimit = dailyLimitMs;
        // During a clip the bar shows clip time against segmentLimitMs, capped at the limit;
        // otherwise it shows session time against the daily limit. For example, 45,000 ms into a
        // 60,000 ms clip shows 75%. Both branches show the remaining daily time as the value.
        if (recordingState) {
            long now = SystemClock.elapsedRealtime();
            displayedElapsed = recordingStartedAt > 0L ? Math.max(0L, now - recordingStartedAt) : 0L;
            displayedElapsed = Math.min(segmentLimitMs, displayedElapsed);
            displayedLimit = segmentLimitMs;
        }
        int progress = percentOf(displayedElapsed, displayedLimit);
        if (recordingState) {
            timeLabelView.setText(ResourceIds.timeLabelMotionRecording);
            progressLabelView.setText(getString(ResourceIds.progressRecording, progress));
            remainingLabel.setText(ResourceIds.remainingLabel);
            timeValueView.setText(formatClock(remainingDailyMillis));
            stateDetailLabel.setText(ResourceIds.stateDetailRecording);
        } else {
            timeLabelView.setText(ResourceIds.timeLabelMonitoring);
            progressLabelView.setText(getString(ResourceIds.progressMonitoring, progress));
            remainingLabel.setText(ResourceIds.remainingLabel);
            timeValueView.setText(formatClock(remainingDailyMillis));
            stateDetailLabel.setText(motionActive
                    ? ResourceIds.stateDetailMotionActive
                    : ResourceIds.stateDetailMotionInactive);
        }
        elapsedText.setText(formatClock(displayedElapsed));
        sessionProgressView.setProgressPercent(progress);
        primaryButton.setText(motionActive
                ? ResourceIds.motionStopButton
                : ResourceIds.motionStartButton);
        primaryButton.setContentDescription(primaryButton.getText());
    }

    /**
     * One-line storage summary for the motion panel; it does nothing until bindMonitoringViews has
     * run.
     */
    private void updateStorageSummary() {
        if (storageKindLabel == null || storageDetailLabel == null) {
            return;
        }
        boolean sdCard = StorageUtils.usesSdStorage(this);
        storageKindLabel.setText(sdCard ? "SD" : getString(ResourceIds.storageInternal));
        StorageUtils.StorageStats stats = StorageUtils.getStorageStats(this);
        if (!stats.hasTotal()) {
            storageDetailLabel.setText("-- GB · --%");
            return;
        }
        storageDetailLabel.setText(String.format(Locale.getDefault(),
                "%.1f GB · %d%%",
                stats.getAvailable() / (1024d * 1024d * 1024d),
                stats.getPercent()));
    }

    /**
     * Also cancels motionLoopTask, so budget and daily-limit checks pause until
     * startBlinkingMotion runs again.
     */
    private void pauseBlinking() {
        motionHandler.removeCallbacks(motionLoopTask);
        motionBlinkOn = true;
        if (blinkView != null) {
            blinkView.setAlpha(1f);
        }
    }

    /**
     * Opens a motion session when none is open and this instance has not stopped one. motionActive
     * is set before resumeSession, because scheduleDimming there only posts when it is true.
     */
    private void beginMonitoring() {
        if (!motionEnabled || motionActive || motionStopped) {
            return;
        }
        if (!startBudgetIfAllowed()) {
            showBudgetExhaustedDialog();
            return;
        }
        motionActive = true;
        resumeSession();
        refreshUi();
    }

    /**
     * Hours are not wrapped: 90,061,000 ms gives "25:01:01". Negative input gives "00:00:00".
     */
    private static String formatClock(long millis) {
        long totalSeconds = Math.max(0L, millis / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Drops the hour field under one hour: 125,000 ms gives "02:05", and 3,725,000 ms gives
     * "1:02:05".
     */
    private static String formatDuration(long millis) {
		long totalSeconds = Math.max(0L, millis / 1000L);
		long hours = totalSeconds / 3600L;
		long minutes = (totalSeconds % 3600L) / 60L;
		long seconds = totalSeconds % 60L;
		if (hours > 0L) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	/**
	 * Bounds value to 0..max(1, maximum). For example, (200,000, 180,000) gives 180,000, and (−5,
	 * 0) gives 0.
	 */
	static long clampDuration(long value, long maximum) {
		return Math.max(0L, Math.min(Math.max(1L, maximum), value));
	}

	/**
	 * Floors and clamps the percentage to 0..100. For example, 599 of 1,000 gives 59; a total of 0
	 * or less gives 0, and a value above the total gives 100.
	 */
	static int percentOf(long value, long total) {
		if (total <= 0L) {
			return 0;
		}
		return Math.max(0, Math.min(100, (int) Math.floor(value * 100.0 / total)));
	}

    /**
     * Values within 0.05 of a whole number print as integers, so 1.96 gives "2×". Other values
     * keep up to two decimals, so 1.25 gives "1.25×" and 0.5 gives "0.5×".
     */
    private static String formatZoom(float zoom) {
        if (Math.abs(zoom - Math.round(zoom)) < 0.05f) {
            return String.format(Locale.US, "%d×", Math.round(zoom));
        }
        DecimalFormat format = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(zoom) + "×";
    }

    private int segmentCount() {
        return Math.max(1, settings.getRecordCount());
    }

    /**
     * Length of the full repeat chain, at least 1 so percentOf never divides by zero. For example,
     * 900 s × 1000 × 4 segments gives 3,600,000.
     */
    private long maxDurationMs() {
        return Math.max(1L, segmentSeconds * 1000L * segmentCount());
    }

    /**
     * Allows 30 s beyond the clip limit before segmentEndTask stops the clip itself; a 60,000 ms
     * limit gives 90,000.
     */
    private long motionTimeoutMs() {
        return segmentLimitMs + 30000L;
    }

    /**
     * Persisted so that onCreate of a recreated instance reloads it into sequenceStartedAt.
     */
    private void markSequenceStart() {
        sequenceStartedAt = SystemClock.elapsedRealtime();
        preferences.edit()
                .putLong("spRecordingSequenceStartedAtElapsed", sequenceStartedAt)
                .apply();
    }

    // Rebuilds the start of the recording sequence from the saved value or the segments already done
    private void ensureSequenceStart() {
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime restarts at boot, so a stored start later than now is stale and is
        // rebuilt instead of being used.
        if (sequenceStartedAt > 0L && sequenceStartedAt <= now) {
            return;
        }
        long persisted = preferences.getLong("spRecordingSequenceStartedAtElapsed", 0L);
        if (persisted > 0L && persisted <= now) {
            sequenceStartedAt = persisted;
            return;
        }
        // For example, with 180 s segments, 60,000 ms remaining and getRecordCountStatic at 2 of
        // 3, the current segment has run 120,000 ms and one segment is done (180,000 ms). The
        // start becomes now − 300,000 and is persisted.
        long currentSegmentElapsed = Math.max(0L, segmentSeconds * 1000L - remainingMillis);
        int segments = segmentCount();
        int remainingSegments = settings.getRecordCountStatic();
        int completedSegments = remainingSegments >= 1 && remainingSegments <= segments
                ? segments - remainingSegments : 0;
        long previousSegmentsElapsed = completedSegments * segmentSeconds * 1000L;
        sequenceStartedAt = Math.max(1L, now - previousSegmentsElapsed - currentSegmentElapsed);
        preferences.edit()
                .putLong("spRecordingSequenceStartedAtElapsed", sequenceStartedAt)
                .apply();
    }

    /**
     * Returns the time elapsed since the sequence start, clamped to 0..totalMs.
     */
    private long elapsedSequenceMs(long totalMs) {
        // May write a rebuilt start to preferences as a side effect.
        ensureSequenceStart();
        return Math.max(0L, Math.min(totalMs, SystemClock.elapsedRealtime() - sequenceStartedAt));
    }

    /**
     * Legacy storage line; text turns red when less than 20 GB is free.
     */
    private void updateStorageText() {
        StorageUtils.StorageStats stats = StorageUtils.getStorageStats(this);
        if (!stats.hasTotal()) {
            storageView.setTextColor(Color.WHITE);
            storageView.setText(getString(ResourceIds.storageFreePrefix) + "-- GB");
            return;
        }
        double availableGb = stats.getAvailable() / (1024d * 1024d * 1024d);
        storageView.setTextColor(availableGb < 20d ? Color.RED : Color.WHITE);
        storageView.setText(getString(ResourceIds.storageFreePrefix)
                + String.format(Locale.getDefault(), "%.1f", availableGb) + " GB");
    }

    /**
     * Sends the user home once a recording service is running; a toast appears only if that fails
     * while the activity is still alive.
     */
    private void openHomeScreen() {
        if (!ActivityUiActions.goHome(this) && !isFinishing() && !isDestroyed()) {
            Toast.makeText(this, ResourceIds.homeOpenFailed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancels first, so this path leaves at most one blinkTask pending. It posts only when the
     * active control panel is showing.
     */
    private void startBlinkTask() { resetBlink(); if (!isMotionPreviewVisible()) return; recordBlinkOn = true; motionIndicator.setAlpha(1f); uiHandler.postDelayed(blinkTask, 1000L); }
    private void resetBlink() { uiHandler.removeCallbacks(blinkTask); recordBlinkOn = true; if (motionIndicator != null) motionIndicator.setAlpha(1f); }
    /**
     * True only while started, with the control panel visible and both countdownRunning and
     * isRecording set.
     */
    private boolean isMotionPreviewVisible() { return isStarted && motionPanel != null && motionPanel.getVisibility() == View.VISIBLE && countdownRunning && isRecording; }
    private String cameraLabel() { return CameraSettings.qualityLabel(currentProfileId()); }
    /**
     * Falls back to 30 fps when no profile exists or its frame rate is not positive.
     */
    private int profileFrameRate() {
        CamcorderProfile profile = CameraSettings.getCamcorderProfile(cameraId, currentProfileId());
        return profile != null && profile.videoFrameRate > 0 ? profile.videoFrameRate : 30;
    }
    /**
     * Shows the label of the clamped clip-length index; an index outside the label array shows
     * segmentLimitMs as a clock.
     */
    private String currentQualityLabel() {
        String[] labels = getResources().getStringArray(AppConstants.clipLengthLabels);
        int selected = CameraSettings.getClampedRecordIndex(preferences, cameraTier);
        return selected >= 0 && selected < labels.length
                ? labels[selected] : formatClock(segmentLimitMs);
    }
    private int currentProfileId() {
        return CameraSettings.findBestQuality(cameraId, CameraSettings.getClampedQuality(
                preferences, settings.is4kSupported()));
    }
    /**
     * Low-light mode always reports "FHD", whatever resolution is requested.
     */
    private String currentResolutionLabel() { return lowLightConfig.isSupported() && lowLightConfig.lowLight ? "FHD" : resolutionName(); }
    /**
     * Order of precedence: the low-light fps cap, then the 1080p rate in low light, then
     * the default.
     */
    private int currentFps() { int lowLightFps = lowLightConfig.getMaxFps(); if (lowLightConfig.isSupported() && lowLightFps > 0) return lowLightFps; if (lowLightConfig.isSupported() && lowLightConfig.lowLight) return profileFrameRateFor(CamcorderProfile.QUALITY_1080P); return defaultFps(); }
    /**
     * The wide-angle factor applies only on the digital path with Camera2 on. For example, 2.0 ×
     * 0.5 gives 1.0. The result never drops below 0.1.
     */
    private float currentZoom() {
        boolean hardwareZoom = PlanLimits.hasFeature(cameraTier, PlanLimits.PremiumFeature.OPTICAL_ZOOM)
                && OpticalZoomSupport.isOpticalZoomEnabled(preferences);
        float selected = hardwareZoom
                ? OpticalZoomSupport.getOpticalZoomSelectedRatio(preferences)
                : Math.max(1f, preferences.getFloat("spZoomLevel", 1f));
        if (!hardwareZoom && settings.isCamera2Enabled() && WideAngleSupport.isVideoWideEnabled(this, preferences)) {
            WideAngleSupport.VideoWideSelection wideAngle = WideAngleSupport.getVideoWideSelection(this, preferences);
            if (wideAngle != null) {
                selected *= wideAngle.getZoomRatio();
            }
        }
        return Math.max(0.1f, selected);
    }
    /**
     * Restores or starts the working part of a motion session. If spMotionRecordingActive is set,
     * a clip was running in an earlier instance, and its count, accumulated time and start times
     * are reloaded. Otherwise the session data is cleared and monitoring starts. Any pending
     * motion tasks are dropped first.
     */
    private void resumeSession() {
        motionStopped = false;
        motionHandler.removeCallbacksAndMessages(null);
        motionDetector.reset();
        boolean recordingActive = preferences.getBoolean("spMotionRecordingActive", false);
        motionDetectionCount = recordingActive
                ? Math.max(1, preferences.getInt("spMotionDetectionCount", 1)) : 0;
        monitoringAccumulatedMs = recordingActive
                ? Math.max(0L, preferences.getLong("spMotionMonitoringAccumulated", 0L)) : 0L;
        segmentStartedAt = 0L;
        recordingStartedAt = 0L;
        if (!recordingActive) {
            preferences.edit()
                    .putInt("spMotionDetectionCount", 0)
                    .putBoolean("spRecording", false)
                    .remove("spMotionMonitoringAccumulated")
                    .remove("spMotionSessionSegmentStartedAtElapsed")
                    .remove("spMotionRecordingStartedAtElapsed")
                    .apply();
            isRecording = false;
            countdownRunning = false;
            state = RecordingState.MONITORING;
            markSegmentStart();
        } else {
            state = RecordingState.RECORDING;
            isRecording = true;
            countdownRunning = true;
            long now = SystemClock.elapsedRealtime();
            recordingStartedAt = preferences.getLong(
                    "spMotionRecordingStartedAtElapsed", now);
            // A stored start of zero or one later than now (for example after a reboot) falls back
            // to now; the segment start below falls back to the clip start.
            if (recordingStartedAt <= 0L || recordingStartedAt > now) {
                recordingStartedAt = now;
            }
            segmentStartedAt = preferences.getLong(
                    "spMotionSessionSegmentStartedAtElapsed", recordingStartedAt);
            if (segmentStartedAt <= 0L || segmentStartedAt > now) {
                segmentStartedAt = recordingStartedAt;
            }
            // A restored clip gets a full motionTimeoutMs from now, not from its original start.
            motionHandler.postDelayed(segmentEndTask, motionTimeoutMs());
        }
        // Motion clips do not use the manual repeat chain, so it is switched off and the remaining
        // count reset.
        settings.setRepeatRecording(false);
        settings.setRecordCountStatic(Math.max(1, settings.getRecordCount()));
        cameraController.setMotionListener(bitmap -> onMotionFrame(bitmap));
        // The preview resumes only when monitoring; while a restored clip records, the service
        // owns the camera.
        if (state == RecordingState.MONITORING) {
            cameraController.resume();
        }
        // Brightness is captured before dimming is scheduled, so dimScreen and restoreBrightness
        // write back the value from session start.
        savedBrightness = getWindow().getAttributes().screenBrightness;
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        restoreBrightness();
        scheduleDimming();
        updateStorageSummary();
        updateStatusViews();
        startBlinkingMotion();
    }
    /**
     * Restarts motionLoopTask one second later, which also resumes the periodic budget checks.
     */
    private void startBlinkingMotion() { motionHandler.removeCallbacks(motionLoopTask); motionBlinkOn = true; if (blinkView != null) blinkView.setAlpha(1f); motionHandler.postDelayed(motionLoopTask, 1000L); }

    /**
     * Runs when a recording service reports it has stopped (via notifyRecordingStopped). It clears
     * the recording flags. In an open motion session it ends the session through
     * stopRecording(false), which finishes without opening MainMenu. Otherwise it resets the
     * countdown and button, and returns to the menu only while the window has focus.
     */
    private void resetRecordingViews() {
        isRecording = false;
        countdownRunning = false;
        serviceStopRequested = false;
        recorderReady = true;
        sequenceStartedAt = 0L;
        preferences.edit()
                .putBoolean("spRecording", false)
                .remove("spRecordingSequenceStartedAtElapsed")
                .apply();
        settings.setRepeatRecording(false);
        settings.setRecordCountStatic(Math.max(1, settings.getRecordCount()));
        if (motionActive && !motionStopped) {
            stopRecording(false);
            return;
        }
        stopCountdown();
        if (recordButton != null) {
            recordButton.setBackgroundResource(R.drawable.recordButtonStart);
        }
        refreshUi();
        if (hasWindowFocus()) {
            returnToMenu();
        }
    }

    /**
     * Rolls back a start whose service failed to launch. The preview camera is given back through
     * resumeAfterHandoff.
     */
    private void resetRecordingState() {
        preferences.edit()
                .putBoolean("spRecording", false)
                .remove("spRecordingSequenceStartedAtElapsed")
                .apply();
        isRecording = false;
        sequenceStartedAt = 0L;
        countdownRunning = false;
        recorderReady = true;
        settings.setBackground(false);
        if (recordButton != null) {
            recordButton.setBackgroundResource(R.drawable.recordButtonStart);
        }
        if (cameraController != null) {
            cameraController.resumeAfterHandoff();
        }
        refreshUi();
    }

    /**
     * Automatic start used by onCreate for quick or repeat recording; it follows the same steps as
     * the start branch of the record button.
     */
    private void startRecording() {
        if (!isAudioOnly() && !ForegroundStartGuard.checkOverlayPermission(this)) {
            requestOverlayPermission();
            return;
        }
        int maxAlbum = settings.getMaxAlbum();
        if (settings.getGalleryCount() + 1 > maxAlbum) {
            Toast.makeText(this, ResourceIds.albumFullToast, Toast.LENGTH_LONG).show();
            return;
        }
        if (settings.isVibrationEnabled())
            vibrator.vibrate(50);
        if (!countdownRunning) {
            cameraController.beginHandoff();
            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putBoolean("spRecording", true);
            prefEditor.apply();
            isRecording = true;
            recordButton.setBackgroundResource(R.drawable.recordButtonStop);
            recorderReady = false;
            // recorderReady turns true again about two seconds later on a background thread.
            new Thread() { public void run() { try { Thread.sleep(2000); } catch (InterruptedException e) { e.printStackTrace(); } recorderReady = true;} }.start();
            if (!startRecordingService()) {
                resetRecordingState();
                return;
            }
            markSequenceStart();
            openHomeScreen();
            new Thread() {
                public void run() { try { Thread.sleep(2000); } catch (InterruptedException e) { e.printStackTrace(); } recorderReady = true;}
            }.start();
            // countdownRunning is false here, so toggleRecording starts the segment countdown.
            toggleRecording();
            refreshUi();
        }
    }

    /**
     * Start checks run in order: camera permission, then microphone unless spMute is set, then
     * overlay permission, then budget availability. Each failure shows its own screen or dialog
     * instead of starting.
     */
    private void startMotionIfPossible() {
        if (!motionEnabled || motionActive || motionStopped) return;
        if (!PermissionChecks.hasCameraPermission(this)
                || (!preferences.getBoolean("spMute", false)
                && !PermissionChecks.hasMicPermission(this))) {
            Intent permissionIntent = new Intent(this, PermissionGuide.class);
            permissionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(permissionIntent);
            return;
        }
        if (!ForegroundStartGuard.checkOverlayPermission(this)) {
            requestOverlayPermission();
            return;
        }
        if (checkBudgetAndWarn()) {
            return;
        }
        beginMonitoring();
    }

    /**
     * Returns true when the start is blocked. FULL lets the start go ahead. UNAVAILABLE shows the
     * exhausted dialog, and any other result shows the limit dialog, whose retry starts monitoring
     * anyway.
     */
    private boolean checkBudgetAndWarn() {
        boolean canUsePaidTime = settings.isVipMode();
        boolean vipActive = deviceState.isActive();
        long remaining = recordingBudget.remainingMillis(canUsePaidTime, vipActive);
        TimeQuotaStore.Availability availability = TimeQuotaStore.availability(remaining, dailyLimitMs);
        if (availability == TimeQuotaStore.Availability.FULL) {
            return false;
        }
        if (availability == TimeQuotaStore.Availability.UNAVAILABLE) {
            showBudgetExhaustedDialog();
        } else {
            showLimitDialog(remaining);
        }
        return true;
    }

    /**
     * Called for each preview frame and acts only in MONITORING, so frames arriving after a
     * detection are ignored. A detection closes the monitoring span. The clip starts once the
     * preview has released the camera, or at once if stopWhenReleased refuses the callback.
     */
    private void onMotionFrame(Bitmap bitmap) {
        if (!motionActive || state != RecordingState.MONITORING) return;
        if (motionDetector.detectMotion(bitmap)) {
            accumulateMonitoringTime();
            state = RecordingState.PREPARING;
            updateStatusViews();
            boolean accepted = cameraController.stopWhenReleased(() -> startMotionRecording());
            if (!accepted) {
                startMotionRecording();
            }
        }
    }

    /**
     * 4K selection overrides spResolution; 1 maps to HD, 2 to SD, and anything else to FHD.
     */
    private String resolutionName() {
        if (settings.is4kSelected()) return "4K";
        switch (preferences.getInt("spResolution", 0)) {
            case 1: return "HD";
            case 2: return "SD";
            default: return "FHD";
        }
    }

    /**
     * 4K uses the 2160p profile. With optimisation off, 720p is used regardless of spResolution.
     * Otherwise the profile follows spResolution as in resolutionName.
     */
    private int defaultFps() {
        int profileId;
        if (settings.is4kSelected()) {
            profileId = CamcorderProfile.QUALITY_2160P;
        } else if (!settings.isOptimizeEnabled()) {
            profileId = CamcorderProfile.QUALITY_720P;
        } else {
            switch (preferences.getInt("spResolution", 0)) {
                case 1: profileId = CamcorderProfile.QUALITY_720P; break;
                case 2: profileId = CamcorderProfile.QUALITY_480P; break;
                default: profileId = CamcorderProfile.QUALITY_1080P; break;
            }
        }
        return profileFrameRateFor(profileId);
    }

    /**
     * Any RuntimeException from the profile lookup is logged, and 30 fps is reported instead.
     */
    private int profileFrameRateFor(int profileId) {
        try {
            if (CamcorderProfile.hasProfile(cameraId, profileId)) {
                int frameRate = CamcorderProfile.get(cameraId, profileId).videoFrameRate;
                if (frameRate > 0) {
                    return frameRate;
                }
            }
        } catch (RuntimeException exception) {
            Log.w(LOG_TAG, "Unable to read the recording frame rate", exception);
        }
        return 30;
    }
    /**
     * Brighter levels give a more transparent panel: 30% gives alpha 0.7, and 0% or less gives
     * 0.92.
     */
    private float dimPanelAlpha() {
        int brightnessLevel = CameraSettings.brightnessPercentForLevel(
                CameraSettings.getBrightnessLevel(preferences));
        return brightnessLevel <= 0 ? 0.92f : 1f - brightnessLevel / 100f;
    }
    /**
     * Dims five seconds after the last wake, and only while a session is open.
     */
    private void scheduleDimming() { motionHandler.removeCallbacks(dimScreenTask); if (motionActive) motionHandler.postDelayed(dimScreenTask, 5_000); }
    /**
     * Dimming comes from the panel's alpha; the window brightness is set back to savedBrightness,
     * not lowered.
     */
    private void dimScreen() { if (!motionActive || isFinishing() || isDestroyed()) return; WindowManager.LayoutParams params = getWindow().getAttributes(); params.screenBrightness = savedBrightness; getWindow().setAttributes(params); setDimPanelVisible(true); }
    /**
     * Hides the dimming panel and restores the captured brightness. dimScreen does
     * the same but shows the panel.
     */
    private void restoreBrightness() { setDimPanelVisible(false); WindowManager.LayoutParams params = getWindow().getAttributes(); params.screenBrightness = savedBrightness; getWindow().setAttributes(params); }
    /**
     * Any touch in a session restores the screen and restarts the five-second dimming timer.
     */
    private void wakeScreen() { if (!motionActive) return; restoreBrightness(); scheduleDimming(); }

    private void bindHelpToast(View view, int messageResId) { view.setOnClickListener(v -> showHelpToast(messageResId, v)); }
    /**
     * Returns false before preferences exist, so it is usable early in onCreate.
     */
    private boolean isAudioOnly() { return preferences != null && preferences.getBoolean("spAudioOnly", false); }
    private boolean isDimPanelVisible() { return dimPanel != null && dimPanel.getVisibility() == View.VISIBLE; }
    /**
     * Compares raw screen coordinates with the panel's on-screen rectangle.
     */
    private boolean isTouchInsideDimPanel(MotionEvent event) { if (!isDimPanelVisible()) return false; Rect bounds = new Rect(); return dimPanel.getGlobalVisibleRect(bounds) && bounds.contains((int) event.getRawX(), (int) event.getRawY()); }
    /**
     * The alpha is set before the panel becomes visible, and bringToFront puts it above the other
     * views.
     */
    private void setDimPanelVisible(boolean visible) { if (dimPanel != null) { if (visible) dimPanel.setAlpha(dimPanelAlpha()); dimPanel.setVisibility(visible ? View.VISIBLE : View.GONE); if (visible) dimPanel.bringToFront(); } }

    /**
     * The RecordingSessionTracker session opened here is ended on failure, so a failed start leaves none
     * open.
     */
    private boolean startRecordingService() {
        // The token returned here is what endSession needs to close this session.
        long sessionToken = RecordingSessionTracker.startSession();
        boolean ok;
        // Audio-only uses the microphone foreground service. Video chooses the Camera2 or legacy
        // service by setting, and records audio unless spMute is set.
        if (isAudioOnly()) {
            ok = handleStartResult(ForegroundStartGuard.startMicrophoneForegroundService(
                    this, AudioOnlyRecordingService.class));
        } else {
            boolean captureAudio = !preferences.getBoolean("spMute", false);
            ok = handleStartResult(settings.isCamera2Enabled()
                    ? ForegroundStartGuard.startForegroundService(this, FloatingViewCamera2.class, captureAudio)
                    : ForegroundStartGuard.startForegroundService(this, FloatingView.class, captureAudio));
        }
        if (!ok) {
            RecordingSessionTracker.endSession(sessionToken);
        }
        return ok;
    }

    /**
     * Registers at most once; the receiver is not exported.
     */
    private void registerScreenOffReceiver() {
        if (screenOffReceiverRegistered) {
            return;
        }
        ContextCompat.registerReceiver(
                this,
                screenOffReceiver,
                new IntentFilter(Intent.ACTION_SCREEN_OFF),
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
        screenOffReceiverRegistered = true;
    }

    /**
     * A receiver that is already gone is logged, not thrown, and the flag is cleared either way.
     */
    private void unregisterScreenOffReceiver() {
        if (!screenOffReceiverRegistered) {
            return;
        }
        try {
            unregisterReceiver(screenOffReceiver);
        } catch (IllegalArgumentException exception) {
            Log.w(LOG_TAG, "Motion screen-off receiver was already unregistered", exception);
        }
        screenOffReceiverRegistered = false;
    }

    /**
     * Stops only the video services, chosen by the Camera2 setting; with settings still null it
     * stops the legacy one.
     */
    private void stopRecordingService() {
        if (settings != null && settings.isCamera2Enabled()) {
            stopService(new Intent(this, FloatingViewCamera2.class));
        } else {
            stopService(new Intent(this, FloatingView.class));
        }
    }


    /**
     * Set just before a recording service is stopped on purpose, and cleared in
     * resetRecordingViews.
     */
    public static boolean serviceStopRequested;

    /**
     * Setup order matters: preferences, settings and tier come before anything that reads them.
     * The views are bound before the motion session is resumed, and the record button listener is
     * attached before the final refreshUi.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPressed();
            }
        });

        // Draws edge to edge; the insets listener below pads the menu and lifts the primary button
        // clear of the system bars.
        WindowCompat.setDecorFitsSystemWindows(
                getWindow(),
                false
        );
        setContentView(R.layout.cameraRecorder);

        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(
                        getWindow(),
                        getWindow().getDecorView()
                );

        if (insetsController != null) {
            insetsController.hide(
                    WindowInsetsCompat.Type.statusBars()
            );

            insetsController.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            );
        }

        View rootLayout =
                findViewById(
                        R.id.recorderRoot
                );

        View menuContainer =
                findViewById(
                        R.id.menuContainer
                );

        View primaryButtonView =
                findViewById(
                        R.id.primaryButton
                );

        // The original margin is captured once, so repeated inset passes do not stack up. With 24
        // px and a 48 px bottom inset, the target is always 72 px.
        final int baseBottomMargin =
                primaryButtonView != null
                        && primaryButtonView.getLayoutParams()
                        instanceof ViewGroup.MarginLayoutParams
                        ? ((ViewGroup.MarginLayoutParams) primaryButtonView.getLayoutParams()).bottomMargin
                        : 0;

        ViewCompat.setOnApplyWindowInsetsListener(
                rootLayout,
                (view, windowInsets) -> {

                    Insets systemBars =
                            windowInsets.getInsets(
                                    WindowInsetsCompat.Type.systemBars()
                            );

                    menuContainer.setPadding(
                            systemBars.left,
                            systemBars.top,
                            systemBars.right,
                            systemBars.bottom
                    );

                    if (primaryButtonView != null
                            && primaryButtonView.getLayoutParams()
                            instanceof ViewGroup.MarginLayoutParams) {

                        ViewGroup.MarginLayoutParams buttonParams =
                                (ViewGroup.MarginLayoutParams)
                                        primaryButtonView.getLayoutParams();

                        int targetBottomMargin =
                                baseBottomMargin
                                        + systemBars.bottom;

                        // The layout is updated only when the margin actually changes.
                        if (buttonParams.bottomMargin != targetBottomMargin) {
                            buttonParams.bottomMargin = targetBottomMargin;
                            primaryButtonView.setLayoutParams(buttonParams);
                        }
                    }

                    return windowInsets;
                }
        );


        CameraRecorder.currentActivity = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Orphaned state is cleared before spRecording and the motion keys are read below.
        OrphanRecordingRecovery.clearOrphanedState(preferences);
        settings = new RecordingSettings(this);
        deviceState = new ProSubscriptionStore(this);
        cameraTier = PlanLimits.tierFor(settings.isVipMode(), deviceState.isActive());

        // Restores the static flag from preferences, which services also write.
        isRecording = preferences.getBoolean("spRecording", false);
            cameraId = preferences.getInt("spDefaultCam", 0);
        segmentLimitMs = CameraSettings.getRecordDurationMillis(preferences, cameraTier);
        dailyLimitMs = CameraSettings.getDurationMillis(preferences, cameraTier);

			segmentSeconds = settings.getRecordDuration();
			remainingMillis = segmentSeconds * 1000;
			sequenceStartedAt = preferences.getLong("spRecordingSequenceStartedAtElapsed", 0L);
            viewWidth = preferences.getInt("spViewWidth", 0);
            viewHeight = preferences.getInt("spViewHeight", 0);
            timerView = findViewById(R.id.timer);
            remainCountView = findViewById(R.id.remainCount);
            storageView = findViewById(R.id.storageText);
            recordingBudget = new TimeQuotaStore(this);
            cameraController = new IdlePreviewController(
                    this,
                    findViewById(R.id.previewTexture),
                    preferences,
                    PlanLimits.hasFeature(
                            cameraTier,
                            PlanLimits.PremiumFeature.OPTICAL_ZOOM
                    )
            );
            // Audio-only mode never uses motion detection.
            motionEnabled = preferences.getBoolean("spMotionDetection", false)
                    && !isAudioOnly();
            // A motion session survives recreation through spMotionRecordingActive while a clip
            // records, and through the saved state while it only monitors.
            motionActive = motionEnabled
                    && (preferences.getBoolean("spMotionRecordingActive", false)
                    || savedInstanceState != null && savedInstanceState.getBoolean("motionActive"));
            // When motion mode is on but idle, the preview stays handed off until beginMonitoring
            // resumes it through resumeSession.
            if (motionEnabled && !motionActive) {
                cameraController.beginHandoff();
            }
            updateStorageText();
		// Only these four lengths get preset text; any other length keeps the layout's text until
		// the first tick.
		switch (segmentSeconds) {
			case 180:
				timerView.setText("03:00");
				break;
			case 900:
				timerView.setText("15:00");
				break;
			case 1800:
				timerView.setText("30:00");
				break;
			case 3600:
				timerView.setText("60:00");
				break;
		}

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

            recordButton = findViewById(R.id.recordButton);
            bindPreviewViews();
            bindRecordingViews();
            bindMonitoringViews();

        // countdownRunning is static, so it can still be true for a new instance; the stop look
        // and the sequence start are restored then.
        if (countdownRunning) {
            recordButton.setBackgroundResource(R.drawable.recordButtonStop);
            ensureSequenceStart();
        }

        // Quick and repeat starts happen at once, but never in motion mode.
        boolean startsAtOnce = !motionEnabled && (settings.isQuickRecord() || settings.isRepeatRecording());
        if (startsAtOnce) {
            // For example, a count of 3 without repeat sets the remaining count to 3 and switches
            // repeat on, so the first start begins the chain.
            if (settings.getRecordCount() > 1 && !settings.isRepeatRecording()){
                int recordCount = settings.getRecordCount();
                settings.setRecordCountStatic(recordCount);
                settings.setRepeatRecording(true);
                if (!isAudioOnly() && !settings.isCamera2Enabled()) {
                    Toast.makeText(this, ResourceIds.camera1RecorderInUse, Toast.LENGTH_LONG).show();
                }
            }
            startRecording();
        }

			//set onclick listener when start or stop recording a video file

        recordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    if (!isAudioOnly() && !ForegroundStartGuard.checkOverlayPermission(CameraRecorder.this)) {
                        requestOverlayPermission();
                        return;
                    }
                    int maxAlbum = settings.getMaxAlbum();
                    int fileCount = settings.getGalleryCount();

                    if (fileCount + 1 > maxAlbum) {
                        Toast.makeText(CameraRecorder.this, ResourceIds.albumFullToast, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Click again once the preview camera has been released
                    if (!countdownRunning && cameraController.stopWhenReleased(() -> recordButton.performClick())) {
                        return;
                    }

						if (settings.isVibrationEnabled())
							vibrator.vibrate(50);
						// Start branch: the preview is handed off and the flags are set before the
						// service is launched.
						if (!countdownRunning) {
                            cameraController.beginHandoff();

                            SharedPreferences.Editor prefEditor = preferences.edit();
							prefEditor.putBoolean("spRecording", true);
							prefEditor.apply();
							isRecording = true;
							recordButton.setBackgroundResource(R.drawable.recordButtonStop);
						           recorderReady = false;
                                // Same chain setup as the automatic start in onCreate.
                                if (settings.getRecordCount() > 1 && !settings.isRepeatRecording()){
        		            		int recordCount = settings.getRecordCount();
        		            		settings.setRecordCountStatic(recordCount);
								settings.setRepeatRecording(true);
                                    if (!isAudioOnly() && !settings.isCamera2Enabled()) {
                                        Toast.makeText(CameraRecorder.this, ResourceIds.camera1RecorderInUse, Toast.LENGTH_LONG).show();
                                    }
        		            	    }
						           new Thread() { public void run() { try { Thread.sleep(2000); } catch (InterruptedException e) { e.printStackTrace(); } recorderReady = true;} }.start();
							//overlay permission has been ready already
                                if (!startRecordingService()) {
								resetRecordingState();
                                    return;
                                }
							markSequenceStart();
							openHomeScreen();
						
						} else {
                                if (!recorderReady) { // 비디오 레코더가 초기화 중입니다.
                                    Toast.makeText(CameraRecorder.this, "The video recorder is initializing now. Please wait.", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Stop branch: the service matching the current mode is stopped.
                                // Only video stops add to the gallery count.
                                serviceStopRequested = true;
                                boolean audioOnly = isAudioOnly();
                                if (audioOnly) {
                    stopService(new Intent(CameraRecorder.this, AudioOnlyRecordingService.class));
                                } else if (settings.isCamera2Enabled()) {
                    stopService(new Intent(CameraRecorder.this, FloatingViewCamera2.class));
                                } else {
                    stopService(new Intent(CameraRecorder.this, FloatingView.class));
                                }
							
							//recording is running and the stop button has been clicked, so stop recording the video file
							SharedPreferences.Editor prefEditor = preferences.edit();
							prefEditor.putBoolean("spRecording", false);
							prefEditor.remove("spRecordingSequenceStartedAtElapsed");
							prefEditor.apply();
							isRecording = false;
							sequenceStartedAt = 0L;
							recordButton.setBackgroundResource(R.drawable.recordButtonStart);
                                if (!audioOnly) {
								settings.incrementGalleryCount();
                                }

                                // A manual stop ends the repeat chain.
                                if (settings.getRecordCount() > 1 && settings.isRepeatRecording()) {
								settings.setRepeatRecording(false);
							}
                            // Clears the task so MainMenu is the only screen left after a manual
                            // stop.
                            Intent intent = new Intent(getApplicationContext(), MainMenu.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);  //This flag can bring the desired Activity to the foreground
                            startActivity(intent);
                            finish();
						}
                        // Runs after both branches. On start, toggleRecording starts the
                        // countdown; on stop, after finish(), it cancels the countdown.
                        new Thread() {
 						   public void run() { try { Thread.sleep(2000); } catch (InterruptedException e) { e.printStackTrace(); } recorderReady = true;}
                        }.start();
                            toggleRecording();
                            refreshUi();
				}
			});
        // Taps on the active control panel go to the record button.
        recordTouchView.setOnClickListener(this::forwardRecordClick);

        // A session carried over from an earlier instance must reopen a budget session. If that
        // fails, the flags are cleared and the video service stopped instead of resuming.
        if (motionActive) {
            if (startBudgetIfAllowed()) {
                resumeSession();
            } else {
                motionActive = false;
                preferences.edit()
                        .putBoolean("spMotionRecordingActive", false)
                        .putBoolean("spRecording", false)
                        .apply();
                stopRecordingService();
                Toast.makeText(this, ResourceIds.timeBudgetExhausted, Toast.LENGTH_LONG).show();
            }
        }

        refreshUi();
        // A quick or repeat start has already asked in startRecording.
        if (!isAudioOnly() && !motionEnabled && !startsAtOnce) {
            requestOverlayPermission();
        }
	}

	/**
	 * Also checks for a pending return to the menu each time the screen comes back.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		returnToMenu();
	}

    // While the screen is dimmed, a touch on the dimming panel only wakes the screen
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch that lands on the dimming panel only wakes the screen, and the rest of that
        // gesture is consumed. Touches outside the panel pass through, and any other down event
        // restarts the dimming timer.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && isDimPanelVisible()) {
            if (isTouchInsideDimPanel(event)) {
                touchInProgress = true;
                wakeScreen();
                return true;
            }
            return super.dispatchTouchEvent(event);
        }
        if (touchInProgress) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touchInProgress = false;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            wakeScreen();
        }
        return super.dispatchTouchEvent(event);
    }

	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 9990 is the request code sent by requestOverlayPermission. A denial records
		// spPermissionOverlay as false and leaves for MainMenu.
		super.onActivityResult(requestCode, resultCode, data);
		//Check if the result came from requesting draw over other apps permission
		if (requestCode == 9990) {
				if (Settings.canDrawOverlays(this)) {
                        Toast.makeText(currentActivity, ResourceIds.overlayGrantedToast, Toast.LENGTH_SHORT).show();
					SharedPreferences.Editor prefEditor = preferences.edit();
					prefEditor.putBoolean("spPermissionOverlay", true);
					prefEditor.apply();
				} else {//Permission is not available
                        Toast.makeText(currentActivity, ResourceIds.overlayDeniedToast, Toast.LENGTH_LONG).show();
					SharedPreferences.Editor prefEditor = preferences.edit();
					prefEditor.putBoolean("spPermissionOverlay", false);
					prefEditor.apply();
					//if user doesn't accept overlay permission, switch back to MainMenu
                            Intent intent = new Intent(this, MainMenu.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //This flag can bring the desired Activity to the foreground
                            startActivity(intent);
                            finish();
				}
		}
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only for a live session; onCreate reads it back under "motionActive".
        outState.putBoolean("motionActive", motionActive && !motionStopped);
    }

	@Override
	protected void onDestroy() {
            // On a configuration change the session continues in the new instance, which starts
            // its own budget session, so this one is closed here too.
            if (motionActive && !motionStopped) {
                checkRecordingBudget(true);
            }
            // Blink tasks, pending motion tasks, the receiver, dialogs and the preview camera are
            // all torn down so nothing runs against this instance afterwards.
            isStarted = false;
            resetBlink();
            motionHandler.removeCallbacksAndMessages(null);
            unregisterScreenOffReceiver();
            if (exitMotionDialog != null) {
                exitMotionDialog.dismiss();
                exitMotionDialog = null;
            }
            if (limitDialog != null) {
                limitDialog.dismiss();
                limitDialog = null;
            }
            if (cameraController != null) {
                cameraController.setMotionListener(null);
                cameraController.release();
            }
		super.onDestroy();
	}

    /**
     * A pending return to the menu skips all setup. Otherwise the low-light config is refreshed
     * before refreshUi so the labels match, the preview starts, and the motion heartbeat paused in
     * onStop is restarted.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (returnToMenu()) {
            return;
        }
        isStarted = true;
        registerScreenOffReceiver();
			// A background floating camera left running is stopped before this screen uses the
			// camera.
			if (settings.isBackground()) {
				stopService(new Intent(this, FloatingCam.class));
				settings.setBackground(false);
			}

            refreshRecorderConfig();
            if (cameraController != null) {
                cameraController.start();
            }
            if (motionEnabled) {
                updateStorageSummary();
            }
            refreshUi();
            if (motionActive) {
                startBlinkingMotion();
            }
	}

	/**
	 * Stopping the activity ends a motion session, except during a configuration change, where the
	 * new instance resumes it. pauseBlinking also halts the per-second budget checks.
	 */
	@Override
	protected void onStop() {
            isStarted = false;
            resetBlink();
            pauseBlinking();
            if (cameraController != null) {
                cameraController.stop();
            }
            if (motionActive && !motionStopped && !isChangingConfigurations()) {
                stopMotionWithToast();
            }
            unregisterScreenOffReceiver();
		super.onStop();
	}

    /**
     * Leaving with the home button ends a motion session too.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (motionActive && !motionStopped) {
            stopMotionWithToast();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            returnToMenu();
        }
    }

    /**
     * Below Android M overlays need no runtime grant, so the preference is simply set true.
     * Otherwise the settings screen opens and the answer arrives in onActivityResult.
     */
    public void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 9990);
            } else {
                SharedPreferences.Editor prefEditor = preferences.edit();
                prefEditor.putBoolean("spPermissionOverlay", true);
                prefEditor.apply();
            }
        } else {
            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putBoolean("spPermissionOverlay", true);
            prefEditor.apply();
        }
    }

    /**
     * Counts down from the current remainingMillis and ticks once per second. onFinish does
     * nothing; onCountdownFinished starts the next segment's countdown.
     */
    public void startCountdown() {
        ensureSequenceStart();
        countDownTimer = new CountDownTimer(remainingMillis, 1000) {
            public void onTick(long millisUntilFinished) {
                remainingMillis = millisUntilFinished; // 잔여 시간 업데이트
                updateTimerText();
            }
            public void onFinish() { }
        }.start();
        countdownRunning = true;
    }

    public void stopCountdown() {
        if (countDownTimer != null) countDownTimer.cancel();
        countdownRunning = false;
        // The next start counts down a full segment.
        remainingMillis = segmentSeconds * 1000L;
        runOnUiThread(this::refreshUi);
    }

    public void toggleRecording() { if (countdownRunning) stopCountdown(); else startCountdown(); }

    /**
     * Formats the remaining time as minutes and seconds, without hours. For example, 3,600,000 ms
     * gives "60:00" and 125,400 ms gives "02:05". Anything under one second shows "00:00". The
     * remaining count appears only above 1.
     */
    public void updateTimerText() {
        long diff = remainingMillis;
        int minutes = (int) diff / 60000;
        int seconds = (int) diff % 60000 / 1000;
        String timeText = (minutes < 10 ? "0" + minutes : "" + minutes) + ":";
        timeText = (seconds < 10 ? timeText + "0" : timeText) + seconds;
        if (remainingMillis < 1000L) timeText = "00:00";
        timerView.setText(timeText);
        int remainRecordCount = settings.getRecordCountStatic();
        if (remainRecordCount > 1)
            remainCountView.setText("REMAIN COUNT : " + remainRecordCount);
        else
            remainCountView.setText(" ");
        updateProgressUi(false);
    }

	/**
	 * Low-light video applies only when its preference is on, motion mode is off, flash is off and
	 * the mode is video.
	 */
	private void refreshRecorderConfig() {
        lowLightConfig = CameraParams.CameraSetting.unsupported();
		if (CameraParams.isLowLightVideo(preferences)
                && !motionEnabled
                && !preferences.getBoolean("spCamFlash", false)
                && !isAudioOnly()) {
			lowLightConfig = CameraParams.detectActive(this, preferences);
		}
		Log.i(LOG_TAG, "Effective recorder configuration: lowLightMode="
				+ lowLightConfig.mode + ", requestedResolution=" + resolutionName()
				+ ", effectiveResolution=" + currentResolutionLabel()
				+ ", effectiveFps=" + currentFps());
	}

	/**
	 * These public entry points may be called off the UI thread; each one posts its work to the UI
	 * thread.
	 */
	public void notifyRecordingStopped() {
            runOnUiThread(this::resetRecordingViews);
    }

    public void notifyCountdownFinished() {
            runOnUiThread(this::onCountdownFinished);
    }

    public void notifyMotionStopped() {
            runOnUiThread(this::onMotionStoppedWithToast);
    }

    public void notifyMotionStopRequested() {
        runOnUiThread(this::onMotionDetectionStopped);
    }

    /**
     * Starts a fresh full-segment countdown for the next segment, unless the activity is
     * finishing.
     */
    private void onCountdownFinished() {
            if (isFinishing() || isDestroyed()) return;
            if (countDownTimer != null) countDownTimer.cancel();
            countdownRunning = false;
            remainingMillis = segmentSeconds * 1000L;
            updateTimerText();
            startCountdown();
            refreshUi();
    }

    /**
     * Ends the current clip but keeps the session: the pending segment end is cancelled and the
     * flow goes through STABILIZING back to monitoring.
     */
    private void onMotionStoppedWithToast() {
        if (!motionActive) {
            return;
        }
        motionHandler.removeCallbacks(segmentEndTask);
        isRecording = false;
        countdownRunning = false;
        recorderReady = true;
        Toast.makeText(this, ResourceIds.motionStoppedScreen, Toast.LENGTH_LONG).show();
        stopMotionMonitoring(true);
    }

    /**
     * Like onMotionStoppedWithToast but silent, and the finished clip is added to the gallery
     * count.
     */
    private void onMotionDetectionStopped() {
        if (!motionActive) {
            return;
        }
        motionHandler.removeCallbacks(segmentEndTask);
        isRecording = false;
        countdownRunning = false;
        recorderReady = true;
        settings.incrementGalleryCount();
        stopMotionMonitoring(false);
    }

    /**
     * Back asks for confirmation during a motion session and is refused during a countdown;
     * otherwise it returns to MainMenu.
     */
    private void handleBackPressed() {
            if (motionActive) {
                showExitMotionDialog();
                return;
            }
        if (countdownRunning) {
                Toast.makeText(currentActivity, ResourceIds.backDuringCountdown, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent =
                    new Intent(getApplicationContext(), MainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
    }

}//end of the class
