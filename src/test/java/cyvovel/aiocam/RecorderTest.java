/*
 * Drives the CameraRecorder activity under Robolectric. The tests check which recorder service a
 * tap starts, the spRecording and related flags it writes to the default SharedPreferences, the
 * screens it hands off to, and the motion-detection session with its quota, daily limit and album
 * cap. Each test goes through launch(), which clears CameraRecorder's static flags and any
 * leftover RecordingSessionTracker session before building a fresh activity, then drains the
 * started-service queue so assertions see only what the test itself triggers. Time moves only when
 * the main looper is idled for a duration. FrameFeed supplies TextureView bitmaps, so frames fed
 * through the surface listener look moving or still.
 */
package cyvovel.aiocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;

/** CameraRecorder: the record button, its countdown and idle preview, and motion-detection mode. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    /**
     * The FREE recording quota of 15 hours, 54,000,000 ms, used to work out how much a motion
     * session charged.
     */
    private static final long QUOTA = 15L * 60L * 60L * 1000L;

    private Application app;
    private SharedPreferences prefs;
    private RecordingSettings settings;
    /**
     * Replaced by every launch(), so lifecycle calls such as pause, configurationChange or
     * userLeaving act on the latest activity.
     */
    private ActivityController<CameraRecorder> controller;

    /** Stands in for the preview frames the TextureView would hold: half the frame lit or dark. */
    @Implements(TextureView.class)
    public static class FrameFeed extends ShadowView {
        /**
         * Read by every getBitmap call and toggled by feedFrames between frames.
         */
        static boolean lit;

        @Implementation
        protected Bitmap getBitmap(int width, int height) {
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                // When lit, the left half of each row (column i % width below width / 2) is opaque
                // white and the rest opaque black; e.g. with width 4, columns 0 and 1 are white.
                // When not lit, the whole frame is black.
                pixels[i] = lit && i % width < width / 2 ? 0xFFFFFFFF : 0xFF000000;
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        settings = new RecordingSettings(app);
        // Every test starts with camera, microphone and overlay allowed; tests that need one
        // missing deny it themselves.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void recordButtonStartsRecorderAndSecondTapStops() {
        CameraRecorder activity = launch();
        activity.findViewById(R.id.recordButton).performClick();
        // The first tap must start FloatingViewCamera2 with the "startForeground" action and set
        // spRecording.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingViewCamera2.class.getName(), started.getComponent().getClassName());
        assertEquals("startForeground", started.getAction());
        assertTrue(prefs.getBoolean("spRecording", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.motionPanel).getVisibility());
        assertEquals(app.getString(ResourceIds.statusRecordingVideo), text(activity, R.id.statusLabel));

        CameraRecorder.recorderReady = true; // set by the recorder's 2 s start-up thread
        activity.findViewById(R.id.recordButton).performClick();
        assertEquals(FloatingViewCamera2.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs.getBoolean("spRecording", true));
        // Stopping counts one clip into the album.
        assertEquals(1, settings.getGalleryCount());
        assertStarted(MainMenu.class);
        assertTrue(activity.isFinishing());
    }

    /** OptionMenu's start-on-open and vibration: MainMenu hands over to the recorder, which records at once, vibrating only when allowed. */
    @Test
    public void optionMenuQuickRecordStartsAtOnceAndVibrationFollowsItsBox() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        OptionMenu options = Robolectric.buildActivity(OptionMenu.class).setup().get();
        // The vibration click must turn vibration off, as the recording below expects 0 ms; the
        // later click turns it back on.
        options.findViewById(R.id.opt_quick_record).performClick();
        options.findViewById(R.id.opt_vibration).performClick();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainMenu.class);
        // Opened as the launcher with quick record on, MainMenu finishes at once and starts
        // CameraRecorder.
        assertTrue(Robolectric.buildActivity(MainMenu.class, launcher).setup().get().isFinishing());
        assertStarted(CameraRecorder.class);
        CameraRecorder recorder = launch();
        assertTrue(prefs.getBoolean("spRecording", false));
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        assertEquals(0, vibrator.getMilliseconds());

        // Stop brings the menu back: it stays up, records nothing new, and Options can turn the setting off.
        CameraRecorder.recorderReady = true;
        recorder.findViewById(R.id.recordButton).performClick();
        assertFalse(prefs.getBoolean("spRecording", true));
        // After a stop, MainMenu must stay open, and the loop checks it did not start
        // CameraRecorder again.
        MainMenu menu = Robolectric.buildActivity(MainMenu.class, assertStarted(MainMenu.class)).setup().get();
        assertFalse(menu.isFinishing());
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(intent.toString(), CameraRecorder.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()));
        }
        menu.findViewById(R.id.btnOptionCam).performClick();
        assertStarted(OptionMenu.class);

        options.findViewById(R.id.opt_vibration).performClick();
        // Quick record is still on, so the next launch must set spRecording again, this time with
        // a 50 ms vibration.
        prefs.edit().putBoolean("spRecording", false).apply();
        launch();
        assertTrue(prefs.getBoolean("spRecording", false));
        assertEquals(50, vibrator.getMilliseconds());
    }

    /** On a 360x740 dp phone every view the recorder shows lies on screen, and touches there start and stop a recording. */
    @Test
    @Config(qualifiers = "w360dp-h740dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recorderFitsAPhoneAndRecordsFromTouchesOnScreen() {
        CameraRecorder activity = launch();
        assertOnScreen(activity);
        assertTrue(activity.findViewById(R.id.previewContainer).getHeight() > 0);
        // recordTapArea starts a recording; once recorderReady is set, recordTouchView stops it.
        touch(activity, R.id.recordTapArea);
        assertTrue(prefs.getBoolean("spRecording", false));

        CameraRecorder.recorderReady = true;
        assertOnScreen(activity);
        touch(activity, R.id.recordTouchView);
        assertFalse(prefs.getBoolean("spRecording", true));
    }

    /** Audio-only needs neither camera nor overlay; spCamera2 off picks Camera1; spMute drops the microphone. */
    @Test
    public void recordButtonPicksRecorderForTheMode() {
        prefs.edit().putBoolean("spAudioOnly", true).apply();
        // Overlay and camera are both withheld; audio-only must still start
        // AudioOnlyRecordingService and ask for no overlay permission.
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        CameraRecorder activity = launch();
        activity.findViewById(R.id.recordButton).performClick();
        assertEquals(AudioOnlyRecordingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction()));
        }

        prefs.edit().putBoolean("spAudioOnly", false).putBoolean("spCamera2", false).putBoolean("spMute", true).apply();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With spMute on, the missing microphone permission does not block the Camera1 recorder,
        // FloatingView.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        launch().findViewById(R.id.recordButton).performClick();
        assertEquals(FloatingView.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Missing camera, microphone or overlay permission, or a full album, starts nothing and leaves no session. */
    @Test
    public void recordButtonRefusesWithoutPermissionOrAlbumRoom() {
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}) {
            // Each pass withholds one permission, expects PermissionGuide, no service, no
            // spRecording and no busy session, then grants it back for the next pass.
            shadowOf(app).denyPermissions(permission);
            launch().findViewById(R.id.recordButton).performClick();
            assertNull(shadowOf(app).getNextStartedService());
            assertStarted(PermissionGuide.class);
            assertFalse(prefs.getBoolean("spRecording", true));
            assertFalse(RecordingSessionTracker.isBusy());
            shadowOf(app).grantPermissions(permission);
        }

        ShadowSettings.setCanDrawOverlays(false);
        CameraRecorder activity = launch();
        // Launching without overlay already asks for it once; that request is drained so the one
        // checked afterwards comes from the tap.
        shadowOf(activity).getNextStartedActivityForResult();
        activity.findViewById(R.id.recordButton).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // An album already at its maximum turns the tap away with a toast.
        prefs.edit().putInt("spGalleryCount", settings.getMaxAlbum()).apply();
        launch().findViewById(R.id.recordButton).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(ResourceIds.albumFullToast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void countdownAndProgressRingFollowTheSegments() {
        // Three recordings make a repeat session; after 40 s of a 60-second segment the timer
        // shows 00:20.
        prefs.edit().putInt("spRecordCount", 3).apply();
        CameraRecorder activity = launch();
        activity.findViewById(R.id.recordButton).performClick();
        assertTrue(settings.isRepeatRecording());
        idle(Duration.ofSeconds(40));
        assertShown(activity, R.id.timer, "00:20", "00:19");
        assertEquals("REMAIN COUNT : 3", text(activity, R.id.remainCount));
        // The progress figures fit the elapsed time over three 60-second segments, truncated:
        // 40/180 gives 22 and, after 70 s, 70/180 gives 38.
        assertProgress(activity, 22);

        // The recorder service finished the first segment.
        settings.setRecordCountStatic(2);
        idle(Duration.ofSeconds(20));
        // The call the recorder service would make; idling the main looper runs the UI work it
        // posts.
        activity.notifyCountdownFinished();
        ShadowLooper.idleMainLooper();
        assertShown(activity, R.id.timer, "01:00", "00:59");
        assertEquals("REMAIN COUNT : 2", text(activity, R.id.remainCount));
        idle(Duration.ofSeconds(10));
        assertShown(activity, R.id.timer, "00:50", "00:49");
        assertProgress(activity, 38);
        assertEquals(app.getString(ResourceIds.segmentCount, 2), text(activity, R.id.segmentCountView));
    }

    /** Digital presets for every tier; the optical ruler only for PRO with a detected zoom camera. */
    @Test
    public void idlePreviewZoomPresetsAndProOpticalRuler() {
        // Saves a detected optical zoom camera with range 0.5 to 10; on FREE the off view still
        // shows.
        OpticalZoomSupport.saveOpticalZoomState(prefs, OpticalZoomSupport.OpticalZoomState.create("0", 0.5f, 10f));
        CameraRecorder activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.opticalZoomOffView).getVisibility());
        assertEquals("1.5x", text(activity, R.id.zoomPreset15x));
        activity.findViewById(R.id.zoomPreset2x).performClick();
        assertEquals(2f, prefs.getFloat("spZoomLevel", 0f), 0f);
        assertEquals("2×", text(activity, R.id.zoomValueView));
        // The preset backgrounds are told apart by the drawable they were created from: the
        // pressed 2x preset is selected and 1x is not.
        assertEquals(R.drawable.zoomPresetSelected, shadowOf(activity.findViewById(R.id.zoomPreset2x).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.zoomPresetNormal, shadowOf(activity.findViewById(R.id.zoomPreset1x).getBackground()).getCreatedFromResId());

        // Activating a PRO subscription and relaunching brings up the optical ruler with the saved
        // range.
        new ProSubscriptionStore(app).activate(1_000L, ProSubscriptionStore.productMONTH, true, "token");
        activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.opticalZoomOnView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.opticalZoomOffView).getVisibility());
        assertEquals("0.5×", text(activity, R.id.zoomMinView));
        assertEquals("10×", text(activity, R.id.zoomMaxView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.zoomKnob).getVisibility());
        View ruler = activity.findViewById(R.id.zoomRuler);
        // A tap at x = 0 on the ruler must select the minimum ratio, 0.5.
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 5f, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0f, 5f, 0));
        assertEquals(0.5f, OpticalZoomSupport.getOpticalZoomSelectedRatio(prefs), 0.001f);
        assertEquals("0.5×", text(activity, R.id.zoomValueView));
    }

    @Test
    public void statusChipsShowSettingsAndHints() {
        CameraRecorder activity = launch();
        activity.findViewById(R.id.recordButton).performClick();
        assertEquals("FHD", text(activity, R.id.resolutionValueView));
        assertEquals("30 FPS", text(activity, R.id.fpsValueView));
        assertEquals("1.0x", text(activity, R.id.zoomMultiplierView));
        // Each pair is a view and the help string its click should toast; previewContainer and
        // zoomLabelView share the preview help.
        int[][] hints = {
                {R.id.resolutionValueView, ResourceIds.timerVideoHelp}, {R.id.fpsValueView, ResourceIds.fpsHelp},
                {R.id.zoomMultiplierView, ResourceIds.zoomHelp}, {R.id.previewContainer, ResourceIds.previewHelp},
                {R.id.helpInfoView, ResourceIds.infoHelp}, {R.id.helpContainer, ResourceIds.helpHelp},
                {R.id.hintContainer, ResourceIds.hintHelp}, {R.id.zoomLabelView, ResourceIds.previewHelp}};
        for (int[] hint : hints) {
            activity.findViewById(hint[0]).performClick();
            assertEquals(app.getString(hint[1]), ShadowToast.getTextOfLatestToast());
        }

        // In audio-only mode the resolution chip shows the audio label, the FPS chip is gone, and
        // its help switches to the audio text.
        prefs.edit().putBoolean("spAudioOnly", true).apply();
        activity = launch();
        activity.findViewById(R.id.recordButton).performClick();
        assertEquals(app.getString(ResourceIds.resolutionAudio), text(activity, R.id.resolutionValueView));
        assertEquals(View.GONE, activity.findViewById(R.id.fpsValueView).getVisibility());
        activity.findViewById(R.id.resolutionValueView).performClick();
        assertEquals(app.getString(ResourceIds.timerAudioHelp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overlayPermissionResultKeepsOrLeavesTheRecorder() {
        ShadowSettings.setCanDrawOverlays(false);
        CameraRecorder activity = launch();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // The request targets this app's package so the settings screen opens on it.
        assertEquals("package:cyvovel.aiocam", request.intent.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        // Granted before the result arrives: the recorder toasts, stores spPermissionOverlay as
        // true and stays open.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(app.getString(ResourceIds.overlayGrantedToast), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("spPermissionOverlay", false));
        assertFalse(activity.isFinishing());

        ShadowSettings.setCanDrawOverlays(false);
        activity = launch();
        request = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled request stores false, toasts the denial and leaves for MainMenu.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(ResourceIds.overlayDeniedToast), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("spPermissionOverlay", true));
        assertStarted(MainMenu.class);
        assertTrue(activity.isFinishing());
    }

    /** Stop from the notification brings the menu back; Safe stop and close (PRO) leaves the recorder be. */
    @Test
    public void notificationStopReturnsToTheMenu() {
        CameraRecorder activity = launch();
        activity.findViewById(R.id.recordButton).performClick();
        // The activity is sent to the background before the notification action reaches a newly
        // created service, and brought back afterwards.
        controller.pause().stop();
        Robolectric.buildService(FloatingViewCamera2.class).create()
                .withIntent(new Intent("cyvovel.aiocam.action.STOP_RECORDING_FROM_NOTIFICATION")).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertFalse(CameraRecorder.countdownRunning);
        controller.restart().resume();
        assertStarted(MainMenu.class);
        assertTrue(activity.isFinishing());

        // The safe-stop-and-close action is tried with a PRO subscription.
        new ProSubscriptionStore(app).activate(1_000L, ProSubscriptionStore.productMONTH, true, "token");
        activity = launch();
        activity.findViewById(R.id.recordButton).performClick();
        controller.pause().stop();
        // Drains started activities so the final null check covers only what follows the action.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        Robolectric.buildService(FloatingViewCamera2.class).create()
                .withIntent(new Intent("cyvovel.aiocam.action.SAFE_STOP_AND_CLOSE_FROM_NOTIFICATION")).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        controller.restart().resume();
        assertFalse(CameraRecorder.countdownRunning);
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    @Config(shadows = FrameFeed.class)
    public void motionModeRecordsAClipWhenFramesChange() {
        prefs.edit().putBoolean("spMotionDetection", true).apply();
        CameraRecorder activity = startMonitoring();
        assertEquals(app.getString(ResourceIds.stateMonitoring), text(activity, R.id.stateLabel));
        // A monitoring session must keep the screen on.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Eight still frames must start nothing; two alternating frames count as motion and start
        // FloatingViewCamera2.
        feedFrames(activity, 8, false);
        assertNull(shadowOf(app).getNextStartedService());
        feedFrames(activity, 2, true);
        assertEquals(FloatingViewCamera2.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(ResourceIds.stateRecording), text(activity, R.id.stateLabel));
        assertEquals(1, prefs.getInt("spMotionDetectionCount", 0));
        assertTrue(prefs.getBoolean("spMotionRecordingActive", false));

        // The recorder service ends the clip; monitoring resumes after the pause.
        activity.notifyMotionStopRequested();
        ShadowLooper.idleMainLooper();
        // The clip is counted, the state shows stabilizing, and monitoring resumes after 2 s.
        assertEquals(1, settings.getGalleryCount());
        assertEquals(app.getString(ResourceIds.stateStabilizing), text(activity, R.id.stateLabel));
        idle(Duration.ofSeconds(2));
        assertEquals(app.getString(ResourceIds.stateMonitoring), text(activity, R.id.stateLabel));
    }

    /** The session charges the quota, dims the screen, survives a turn, and ends on screen-off, Home or Back. */
    @Test
    public void motionSessionChargesQuotaDimsAndEndsOnScreenOffHomeOrBack() {
        prefs.edit().putBoolean("spMotionDetection", true).apply();
        CameraRecorder activity = startMonitoring();
        idle(Duration.ofSeconds(6));
        View dimmer = activity.findViewById(R.id.zoomPanel);
        // After 6 s of monitoring, zoomPanel covers the view at 0.7 alpha to dim it.
        assertEquals(View.VISIBLE, dimmer.getVisibility());
        assertEquals(0.7f, dimmer.getAlpha(), 0.001f);
        idle(Duration.ofSeconds(2));
        // Turning the phone keeps monitoring, and no time goes uncharged.
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The controller may recreate the activity, so the reference is taken afresh from it.
        activity = controller.configurationChange(landscape).get();
        assertEquals(app.getString(ResourceIds.stateMonitoring), text(activity, R.id.stateLabel));
        idle(Duration.ofSeconds(2));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(ResourceIds.motionStopped), ShadowToast.getTextOfLatestToast());
        assertStarted(MainMenu.class);
        assertTrue(activity.isFinishing());
        long charged = QUOTA - new TimeQuotaStore(app).remainingMillis(false, false);
        // Idled time is 6 + 2 + 2 = 10 s, so the charge must be between 10,000 and 10,099 ms,
        // leaving a little room for looper ticks.
        assertTrue("charged " + charged, charged >= 10_000L && charged < 10_100L);

        activity = startMonitoring();
        // Home is reached through userLeaving and must end the session like screen-off.
        controller.userLeaving();
        assertStarted(MainMenu.class);
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(ResourceIds.motionStopped), ShadowToast.getTextOfLatestToast());

        activity = startMonitoring();
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back asks for confirmation first; only the positive button ends the session.
        assertFalse(activity.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertStarted(MainMenu.class);
        assertTrue(activity.isFinishing());
    }

    /** The daily limit and the quota end a session; a full album turns a detection away. */
    @Test
    @Config(shadows = FrameFeed.class)
    public void motionSessionKeepsDailyLimitQuotaAndAlbumCap() {
        prefs.edit().putBoolean("spMotionDetection", true).putInt("spMotionMonitoringDurationMinutes", 15).apply();
        CameraRecorder activity = startMonitoring();
        // The 15-minute monitoring limit is passed by one second.
        idle(Duration.ofMinutes(15).plusSeconds(1));
        assertEquals(app.getString(ResourceIds.dailyLimitReached), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        prefs.edit().putInt("spGalleryCount", settings.getMaxAlbum()).apply();
        activity = startMonitoring();
        // With the album full, a detection shows the toast instead of starting a recorder.
        feedFrames(activity, 8, true);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(ResourceIds.albumFullToast), ShadowToast.getTextOfLatestToast());

        TimeQuotaStore quota = new TimeQuotaStore(app);
        quota.startSession(false, false);
        // Leaves 5 s of quota; consumeTime also ends the session it charges.
        quota.consumeTime(quota.remainingMillis(false, false) - 5_000L, false, false);
        activity = launch();
        activity.findViewById(R.id.primaryButton).performClick();
        AlertDialog limit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the 15-minute limit and the 5 s left; confirming starts monitoring,
        // which the exhausted quota ends 5 s later.
        assertEquals("Recording limit: 00:15:00. Time left: 00:00:05.",
                ((TextView) limit.findViewById(android.R.id.message)).getText().toString());
        limit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(ResourceIds.stateMonitoring), text(activity, R.id.stateLabel));
        idle(Duration.ofSeconds(5));
        assertEquals(app.getString(ResourceIds.timeBudgetExhausted), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(0L, quota.remainingMillis(false, false));

        activity = launch();
        // With no quota left, the button shows a dialog and the screen stays idle.
        activity.findViewById(R.id.primaryButton).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(app.getString(ResourceIds.stateIdle), text(activity, R.id.stateLabel));
        assertEquals(app.getString(ResourceIds.motionStartButton), text(activity, R.id.primaryButton));
    }

    /** A fresh recorder screen, as after a new process: no recording flags left in memory. */
    private CameraRecorder launch() {
        CameraRecorder.countdownRunning = false;
        CameraRecorder.isRecording = false;
        CameraRecorder.recorderReady = true;
        // Starting and ending a session releases any session left by an earlier test, so isBusy
        // starts false.
        RecordingSessionTracker.endSession(RecordingSessionTracker.startSession());
        controller = Robolectric.buildActivity(CameraRecorder.class).setup();
        ShadowLooper.idleMainLooper();
        // Drains services started while launching, so a test's first getNextStartedService sees
        // only its own taps.
        while (shadowOf(app).getNextStartedService() != null) { }
        return controller.get();
    }

    private CameraRecorder startMonitoring() {
        CameraRecorder activity = launch();
        activity.findViewById(R.id.primaryButton).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Preview frames a third of a second apart, alternating lit and dark when moving. */
    private void feedFrames(CameraRecorder activity, int count, boolean moving) {
        TextureView texture = activity.findViewById(R.id.previewTexture);
        for (int i = 0; i < count; i++) {
            // Moving frames alternate lit and dark; still frames are always dark.
            FrameFeed.lit = moving && !FrameFeed.lit;
            idle(Duration.ofMillis(400));
            // Calls the surface listener by hand with a new SurfaceTexture, as the camera preview
            // would on each frame.
            texture.getSurfaceTextureListener().onSurfaceTextureUpdated(new SurfaceTexture(0));
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Consumes started activities up to the first matching one and returns it; intents before it,
     * including those without a component, are discarded.
     */
    private Intent assertStarted(Class<? extends Activity> type) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())));
        assertNotNull(type.getSimpleName() + " started", intent);
        return intent;
    }

    /** The ring is redrawn on each countdown tick, so it may show the percent of the tick before. */
    private void assertProgress(Activity activity, int percent) {
        assertShown(activity, R.id.modeProgressLabel, app.getString(ResourceIds.modeProgressVideo, percent),
                app.getString(ResourceIds.modeProgressVideo, percent - 1));
    }

    /** Ticks fall a frame off the whole second, so a truncated value may read one less. */
    private static void assertShown(Activity activity, int id, String value, String valueOneLess) {
        String shown = text(activity, id);
        assertTrue(shown, shown.equals(value) || shown.equals(valueOneLess));
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Every shown view with an id, scrolled content aside, lies inside the window and is taller than 0 px. */
    static void assertOnScreen(Activity activity) {
        ShadowLooper.idleMainLooper();
        assertOnScreen(activity.findViewById(android.R.id.content), activity.getWindow().getDecorView());
    }

    private static void assertOnScreen(View view, View window) {
        // Hidden views are skipped together with their children.
        if (!view.isShown()) return;
        if (view.getId() != View.NO_ID) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // The view must have height and lie wholly within the decor view's bounds, measured
            // from its position in the window.
            assertTrue(view.getResources().getResourceEntryName(view.getId()) + " on screen", view.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                    && at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight());
        }
        // Children of a ScrollView may lie beyond the visible area, so they are not checked.
        if (view instanceof ViewGroup && !(view instanceof ScrollView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                assertOnScreen(((ViewGroup) view).getChildAt(i), window);
            }
        }
    }

    /** Touches the middle of the view where it lies on screen. */
    private static void touch(Activity activity, int id) {
        View target = activity.findViewById(id);
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // The centre of the view in window coordinates, e.g. a 100x40 view at (20, 300) is touched
        // at (70, 320).
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point 50 ms apart make a tap; idling runs the click it posts.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

