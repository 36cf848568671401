/*
 * Exercises the audio-only, Camera1 and Camera2 recording services end to end under Robolectric,
 * driving each one the way the system would: a start command, then the preview surface callbacks,
 * then recorder info, error or notification intents. Every test starts its services through the
 * shared start helper and, for camera services, finds the newest overlay window, so the call order
 * matters. Recorder state is read back through each service's own MediaRecorder field and its
 * shadow. Options reach the services through default SharedPreferences and RecordingSettings,
 * which the tests write before starting a service and read after it stops.
 */
package cyvovel.aiocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * The three recorder services under Robolectric's camera, recorder and overlay shadows. The
 * recorder shadow writes no file, so a test writes the file the service expects; the shadow keeps
 * no list of recorders, so a test reads the service's own recorder field.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingServicesTest {
    /**
     * Notification intent actions and a preference key. The tests use them as strings so they do
     * not depend on the services' own constants.
     */
    private static final String STOP = "cyvovel.aiocam.action.STOP_RECORDING_FROM_NOTIFICATION";
    private static final String SAFE_STOP = "cyvovel.aiocam.action.SAFE_STOP_AND_CLOSE_FROM_NOTIFICATION";
    private static final String RETURN = "spReturnToMainMenuAfterNotificationStop";

    /**
     * These three are set fresh in setUp. Settings and prefs read and write the same default
     * preferences, so a value set through one shows in the other.
     */
    private Application app;
    private SharedPreferences prefs;
    private RecordingSettings settings;

    @Before
    public void setUp() {
        // Robolectric supplies the application, and with it empty default preferences for every
        // test.
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        settings = new RecordingSettings(app);
        // Camera and microphone are granted here; tests that need a missing permission deny it
        // later in their own body.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        // Clears the static activity reference so a test never sees an activity from an earlier
        // test.
        CameraRecorder.currentActivity = null;
        // Starts a session and ends it right away, so every test begins after an ended session;
        // the overlay test then checks isBusy is false.
        RecordingSessionTracker.endSession(RecordingSessionTracker.startSession());
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // One back camera with id 0 for the Camera1 API.
        ShadowCamera.addCameraInfo(0, back);
        // A 1080p profile for camera 0 at 4 Mbps and 30 fps, 1920 by 1080. The Camera1 recorder's
        // width and the viewfinder's "30FPS" label come from it.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_1080P, 0, 2, 4_000_000, 30, 1920, 1080, 3, 128_000, 48_000, 1));
    }

    /** Two segments of the length chosen on OptionMenu (5 minutes), as its segment buttons set them. */
    @Test
    public void audioOnlyServiceChainsM4aSegments() throws IOException {
        // Building the real OptionMenu lets its buttons write the segment settings just as a user
        // would.
        OptionMenu options = Robolectric.buildActivity(OptionMenu.class).setup().get();
        options.segmentCountButton.performClick();
        options.segmentDurationButton.performClick();
        // Repeat and a count of two are set after the clicks, so they decide how many segments
        // run, whatever the count button stored.
        settings.setRepeatRecording(true);
        settings.setRecordCountStatic(2);
        ServiceController<AudioOnlyRecordingService> service = start(AudioOnlyRecordingService.class);
        // One notification action, Stop, since this install is not PRO; with PRO there are two.
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotification().actions.length);

        ShadowMediaRecorder first = recorder(service.get(), "recorder");
        assertTrue(first.getOutputPath().endsWith(".m4a"));
        assertEquals(MediaRecorder.AudioSource.MIC, first.getAudioSource());
        // 300,000 ms is the 5-minute segment chosen by the duration button.
        assertEquals(300_000, first.getMaxDuration());
        // The file stands in for recorded audio, 600 bytes of zeros, so the service has a finished
        // segment to count.
        writeFile(first.getOutputPath(), 600);
        // Advances main-looper time by a minute before the limit fires.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Firing the limit by hand plays the part of the 5 minutes running out: the gallery gains
        // one file and the static count steps from 2 to 1.
        first.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals(1, settings.getGalleryCount());
        assertEquals(1, settings.getRecordCountStatic());

        // The field is read again because the service now holds a new recorder for the second
        // segment, already recording.
        ShadowMediaRecorder second = recorder(service.get(), "recorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, second.getState());
        assertTrue(second.getOutputPath().endsWith(".m4a"));
        writeFile(second.getOutputPath(), 600);
        // The second limit ends the chain: the gallery count reaches 2, repeat turns off, and the
        // static count reads 2 again.
        second.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals(2, settings.getGalleryCount());
        assertFalse(settings.isRepeatRecording());
        assertEquals(2, settings.getRecordCountStatic());
        // When the chain ends, MainMenu is started, the service stops itself and spRecording is
        // cleared.
        assertEquals(MainMenu.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(prefs.getBoolean("spRecording", true));
    }

    /** A stop keeps only a finished file; a missing microphone or a recorder error ends the service. */
    @Test
    public void audioOnlyStopAndFailurePathsDiscardUnfinishedAudio() throws IOException {
        ServiceController<AudioOnlyRecordingService> service = start(AudioOnlyRecordingService.class);
        File shortFile = new File(recorder(service.get(), "recorder").getOutputPath());
        // Only 100 bytes, and no time has passed, so Stop discards this file and the gallery stays
        // at 0.
        writeFile(shortFile.getPath(), 100);
        // A second start command with the STOP action reaches the running service, as a tap on the
        // notification would.
        service.withIntent(new Intent(STOP)).startCommand(0, 2);
        assertFalse(shortFile.exists());
        assertEquals(0, settings.getGalleryCount());
        assertTrue(prefs.getBoolean(RETURN, false));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        settings.setRepeatRecording(true);
        settings.setRecordCountStatic(1);
        // spRecordCount is 3 while the static count is 1, so the assertion at 142 shows which
        // value the error path leaves.
        prefs.edit().putInt("spRecordCount", 3).apply();
        ServiceController<AudioOnlyRecordingService> failing = start(AudioOnlyRecordingService.class);
        File partial = new File(recorder(failing.get(), "recorder").getOutputPath());
        writeFile(partial.getPath(), 600);
        // A recorder error deletes even a 600-byte file, turns repeat off, shows the failure toast
        // and stops the service. The static count ends at 3, spRecordCount's value, not the 1 set
        // before.
        recorder(failing.get(), "recorder").getErrorListener().onError(null, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertFalse(partial.exists());
        assertFalse(settings.isRepeatRecording());
        assertEquals(3, settings.getRecordCountStatic());
        assertEquals(app.getString(R.string.recording_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(failing.get()).isStoppedBySelf());

        // With the microphone denied the service stops before it creates a recorder or posts a
        // foreground notification.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ServiceController<AudioOnlyRecordingService> noMic = start(AudioOnlyRecordingService.class);
        assertNull(ReflectionHelpers.getField(noMic.get(), "recorder"));
        assertNull(shadowOf(noMic.get()).getLastForegroundNotification());
        assertTrue(shadowOf(noMic.get()).isStoppedBySelf());
    }

    @Test
    public void camera1RecorderRecordsBehindOverlayAndStopsFromNotification() throws IOException {
        // FloatingView is the Camera1 recorder behind an overlay window. It marks the app as in
        // the background while it runs.
        ServiceController<FloatingView> service = start(FloatingView.class);
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotification().actions.length);
        assertTrue(settings.isBackground());
        // Recording starts only once the preview surface exists, so the recorder is read after the
        // surface callbacks.
        openCamera1Surface();

        ShadowMediaRecorder recorder = recorder(service.get(), "mediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertNotNull(recorder.getCamera());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertTrue(recorder.getOutputPath().endsWith(".mp4"));
        assertEquals(1920, recorder.getVideoWidth());
        // No segment option is set in this test, so the limit is 60,000 ms.
        assertEquals(60_000, recorder.getMaxDuration());
        writeFile(recorder.getOutputPath(), 600);

        // Stop keeps this 600-byte clip, unlike the 100-byte audio file, and clears the background
        // flag.
        service.withIntent(new Intent(STOP)).startCommand(0, 2);
        assertEquals(1, settings.getGalleryCount());
        assertTrue(prefs.getBoolean(RETURN, false));
        assertFalse(prefs.getBoolean("spRecording", true));
        assertFalse(settings.isBackground());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** The duration limit steps the repeat count and hands over to the menu; mute drops the microphone; no profile, no recording. */
    @Test
    public void camera1LimitEndsClipAndMuteNeedsNoMicrophone() {
        // Two repeats are configured. The Camera1 limit ends only this clip: the count drops to 1,
        // repeat stays on and MainMenu is started, rather than the service chaining a new recorder
        // itself as the audio service does.
        prefs.edit().putInt("spRecordCount", 2).apply();
        settings.setRepeatRecording(true);
        settings.setRecordCountStatic(2);
        ServiceController<FloatingView> service = start(FloatingView.class);
        openCamera1Surface();
        recorder(service.get(), "mediaRecorder").getInfoListener()
                .onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals(1, settings.getRecordCountStatic());
        assertTrue(settings.isRepeatRecording());
        assertFalse(prefs.getBoolean("spRecording", true));
        assertEquals(MainMenu.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Without the microphone, an unmuted Camera1 start stops at once with no notification.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ServiceController<FloatingView> unmuted = start(FloatingView.class);
        assertTrue(shadowOf(unmuted.get()).isStoppedBySelf());
        assertNull(shadowOf(unmuted.get()).getLastForegroundNotification());

        // The microphone stays denied, yet with spMute set the recording starts; audio source 0
        // means none was set.
        prefs.edit().putBoolean("spMute", true).apply();
        ServiceController<FloatingView> muted = start(FloatingView.class);
        openCamera1Surface();
        ShadowMediaRecorder recorder = recorder(muted.get(), "mediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(0, recorder.getAudioSource());

        // Without a 1080p profile no recording starts: the recorder is released and the service stops.
        ShadowCamcorderProfile.reset();
        // The preview surface is still offered, so the check covers the point where the profile is
        // read.
        ServiceController<FloatingView> noProfile = start(FloatingView.class);
        openCamera1Surface();
        assertNull(ReflectionHelpers.getField(noProfile.get(), "mediaRecorder"));
        assertTrue(shadowOf(noProfile.get()).isStoppedBySelf());
        assertNull(shadowOf(noProfile.get()).getLastForegroundNotification());
    }

    /**
     * Camera2 runs up to the prepared recorder: Robolectric's CameraDevice shadow cannot create a
     * capture session with the null handler the service passes, so recording and its limits stop
     * there.
     */
    @Test
    public void camera2RecorderOpensCameraBehindOverlay() {
        // Muted, so the audio source stays 0 and microphone handling plays no part.
        prefs.edit().putBoolean("spMute", true).apply();
        // The Camera2 camera must be registered before the service starts, since the service looks
        // it up through CameraManager.
        addCamera2();
        ServiceController<FloatingViewCamera2> service = start(FloatingViewCamera2.class);
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotification().actions.length);
        // Offering the texture opens the camera and prepares the recorder; the asserts read that
        // prepared state.
        offerTexture();

        ShadowMediaRecorder recorder = recorder(service.get(), "recorder");
        assertTrue(recorder.getOutputPath().endsWith(".mp4"));
        assertEquals(1920, recorder.getVideoWidth());
        assertEquals(1080, recorder.getVideoHeight());
        // As with Camera1, the limit is 60,000 ms when no segment option is set.
        assertEquals(60_000, recorder.getMaxDuration());
        assertEquals(0, recorder.getAudioSource());
    }

    /** One default for spCamera2: on a fresh install every recorder reads Camera2 as on, so no tip asks to turn it on. */
    @Test
    public void camera2IsOnByDefaultForEveryReader() {
        // Fresh preferences, so this is the default as RecordingSettings reads it.
        assertTrue(settings.isCamera2Enabled());
        start(FloatingView.class);
        openCamera1Surface();
        // With Camera2 on, a Camera1 recording shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        addCamera2();
        // The Camera2 service keeps its own copy of the flag, and it reads true on the same fresh
        // preferences.
        assertTrue(ReflectionHelpers.<Boolean>getField(start(FloatingViewCamera2.class).get(), "camera2Enabled"));
        // Turned off in Options, a Camera1 recording suggests it.
        settings.setCamera2Enabled(false);
        start(FloatingView.class);
        openCamera1Surface();
        // With Camera2 turned off, the same Camera1 start suggests it through the cam2Hint toast.
        assertEquals(app.getString(R.string.cam2Hint), ShadowToast.getTextOfLatestToast());
    }

    /** OptionMenu's quality choices: optimize off records Camera1 at the 720p rate; the 4K bitrate reaches Camera2's 4K recorder. */
    @Test
    public void optionMenuQualityChoicesReachTheRecorders() {
        // The 720p profile carries 2 Mbps and 24 fps, which sets it apart from the 1080p profile's
        // 4 Mbps and 30 fps in the asserts below.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_720P, 0, 2, 2_000_000, 24, 1280, 720, 3, 128_000, 48_000, 1));
        // A 2160p profile at 3840 by 2160 is added for the 4K case; 4K must also be unlocked
        // before OptionMenu offers it.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_2160P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_2160P, 0, 2, 40_000_000, 30, 3840, 2160, 3, 128_000, 48_000, 1));
        settings.unlock4kVideo();
        OptionMenu options = Robolectric.buildActivity(OptionMenu.class).setup().get();
        // Clicking the optimize option turns it off, so Camera1 takes the 720p profile's rate and
        // frame rate.
        options.findViewById(R.id.opt_optimize).performClick();
        ServiceController<FloatingView> camera1 = start(FloatingView.class);
        openCamera1Surface();
        ShadowMediaRecorder recorder = recorder(camera1.get(), "mediaRecorder");
        assertEquals(2_000_000, recorder.getVideoEncodingBitRate());
        assertEquals(24, recorder.getVideoFrameRate());

        // 4K at the 45 Mbps setting encodes at 35 MiB/s; the default 25 at 25 MiB/s.
        for (int i = 0; i < 3; i++) options.resolutionButton.performClick();
        // Chooses the 45 Mbps 4K setting; the three clicks before it move spResolution to 3.
        options.bitrate4kButton.performClick();
        assertEquals(3, prefs.getInt("spResolution", 0));
        addCamera2();
        ServiceController<FloatingViewCamera2> camera2 = start(FloatingViewCamera2.class);
        offerTexture();
        recorder = recorder(camera2.get(), "recorder");
        assertEquals(3840, recorder.getVideoWidth());
        // 35 × 1,048,576 = 36,700,160 bits per second reach the Camera2 recorder.
        assertEquals(35 * 1_048_576, recorder.getVideoEncodingBitRate());
    }

    /** Stop returns to the menu; Safe stop and close (PRO) never does, in all three recorders. */
    @Test
    public void stopActionReturnsToMenuButSafeStopDoesNot() {
        // The same checks run on all three services, in this order.
        List<Class<? extends Service>> services = List.of(FloatingViewCamera2.class, FloatingView.class, AudioOnlyRecordingService.class);
        for (Class<? extends Service> type : services) {
            // The flag is reset before each service, so a true reading comes from that service's
            // own Safe stop.
            prefs.edit().putBoolean(RETURN, false).apply();
            ServiceController<? extends Service> plain = start(type);
            plain.withIntent(new Intent(SAFE_STOP)).startCommand(0, 2);
            // Without PRO, Safe stop behaves as Stop and sets the return flag.
            assertTrue(type + ": Safe stop needs PRO, else it is a Stop", prefs.getBoolean(RETURN, false));
        }
        // Activating a monthly PRO subscription switches the install to PRO for the rest of the
        // test.
        new ProSubscriptionStore(app).activate(1_000L, ProSubscriptionStore.productMONTH, true, "token");
        for (Class<? extends Service> type : services) {
            ServiceController<? extends Service> pro = start(type);
            // With PRO the notification gains a second action, Safe stop and close.
            assertEquals(2, shadowOf(pro.get()).getLastForegroundNotification().actions.length);
            // The flag is set to true first, so the check below can tell that Safe stop removed
            // the key rather than leaving it untouched.
            prefs.edit().putBoolean(RETURN, true).apply();
            pro.withIntent(new Intent(SAFE_STOP)).startCommand(0, 2);
            // Lets posted main-thread work run before the preference is read.
            ShadowLooper.idleMainLooper();
            assertFalse(type + " Safe stop", prefs.contains(RETURN));

            // A new service of the same type gets a plain Stop, which writes the flag again.
            start(type).withIntent(new Intent(STOP)).startCommand(0, 2);
            assertTrue(type + " Stop", prefs.getBoolean(RETURN, false));
        }
    }

    /** The PRO viewfinder shows the floating preview and the clip's label; other tiers keep it hidden. */
    @Test
    public void viewfinderShowsOnlyForPro() {
        // The viewfinder option is on in both halves; only the tier differs.
        prefs.edit().putBoolean("spViewfinder", true).apply();
        start(FloatingView.class);
        // Without PRO the overlay root stays fully transparent.
        assertEquals(0f, overlayRoot().getAlpha(), 0f);

        new ProSubscriptionStore(app).activate(1_000L, ProSubscriptionStore.productMONTH, true, "token");
        start(FloatingView.class);
        View root = overlayRoot();
        assertEquals(1f, root.getAlpha(), 0f);
        assertEquals(View.VISIBLE, root.findViewById(R.id.floating_action).getVisibility());
        openCamera1Surface();
        ShadowLooper.idleMainLooper();
        // "FHD" and "30FPS" follow from the 1080p profile set in setUp, shown once the surface has
        // started the recording.
        assertEquals("FHD", ((android.widget.TextView) root.findViewById(R.id.floating_resolution)).getText().toString());
        assertEquals("30FPS", ((android.widget.TextView) root.findViewById(R.id.floating_fps)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.floating_dot).getVisibility());

        // The floating action hides the viewfinder again: the root goes transparent and the dot
        // turns INVISIBLE.
        root.findViewById(R.id.floating_action).performClick();
        assertEquals(0f, root.getAlpha(), 0f);
        assertEquals(View.INVISIBLE, root.findViewById(R.id.floating_dot).getVisibility());
    }

    /** Missing overlay permission: the camera recorders stop before any window or recording. */
    @Test
    public void cameraRecordersStopWithoutOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        // spRecording is set to true first, so the check shows the stopped service clearing it.
        prefs.edit().putBoolean("spRecording", true).apply();
        for (Class<? extends Service> type : List.of(FloatingView.class, FloatingViewCamera2.class)) {
            ServiceController<? extends Service> service = start(type);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            assertNull(shadowOf(service.get()).getLastForegroundNotification());
            assertFalse(prefs.getBoolean("spRecording", true));
            assertFalse(RecordingSessionTracker.isBusy());
        }
        // No service added an overlay window.
        assertTrue(windowManager().getViews().isEmpty());
    }

    /** A back camera as Camera2 sees it. */
    private void addCamera2() {
        // Robolectric builds the characteristics and its shadow fills in facing and output sizes.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // 0x21 and 0x22 are the internal formats behind JPEG and MediaRecorder outputs.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(4000, 3000)).addOutputSize(0x22, new Size(1920, 1440)).build());
        // Registered under id "0", matching the Camera1 camera id.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    /** The Camera2 preview surface appears: the camera opens and the recorder is prepared. */
    private void offerTexture() {
        // The texture view comes from the newest overlay, so this must follow the Camera2
        // service's start.
        TextureView texture = overlayRoot().findViewById(R.id.texture_view);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // The listener is called by hand with a 1920 by 1080 size; idling afterwards runs the
        // callbacks posted to the main looper.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1920, 1080);
        ShadowLooper.idleMainLooper();
    }

    private <T extends Service> ServiceController<T> start(Class<T> type) {
        // Every service is started with a "startForeground" intent and start id 1; notification
        // actions later arrive as start id 2.
        ServiceController<T> controller = Robolectric.buildService(type, new Intent("startForeground")).create().startCommand(0, 1);
        // Idles the main looper so work the service posts while starting has run before the test
        // inspects it.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The Camera1 preview surface appears: every holder callback sees it created and sized. */
    private void openCamera1Surface() {
        // The preview SurfaceView is the first child of the overlay container.
        ViewGroup container = overlayRoot().findViewById(LayoutIds.overlayContainer);
        ShadowSurfaceView preview = Shadow.extract(container.getChildAt(0));
        ShadowSurfaceView.FakeSurfaceHolder holder = preview.getFakeSurfaceHolder();
        // All callbacks get surfaceCreated before any gets surfaceChanged, in the order a real
        // surface reports them.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceChanged(holder, 0, 1920, 1080);
    }

    private ShadowWindowManagerImpl windowManager() {
        // The window manager's shadow keeps the views the services add.
        return Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    }

    private View overlayRoot() {
        List<View> views = windowManager().getViews();
        // The last view added, which is the overlay of the service started most recently.
        return views.get(views.size() - 1);
    }

    private static ShadowMediaRecorder recorder(Service service, String field) {
        // Reads the private field by name, so a rename in a service breaks these tests only when
        // they run.
        MediaRecorder recorder = ReflectionHelpers.getField(service, field);
        return shadowOf(recorder);
    }

    private static void writeFile(String path, int bytes) throws IOException {
        // Creates or truncates the file at the recorder's output path and fills it with zero
        // bytes.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[bytes]);
        }
    }
}
