/*
 * Robolectric tests that open the app's screens and the FloatingCam service as their callers do
 * and follow the intents each one starts. Camera, audio and notification permissions and overlay
 * drawing are granted before each test; open() runs an activity through setup and drains the main
 * looper, and next() checks the class of the next started activity. Preferences saved by one
 * screen are read back by a freshly opened one, so each test also checks the shared settings. The
 * gauge test draws the dashboard view on a ShadowCanvas and counts the arcs.
 */
package cyvovel.aiocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The screens added for issue 6, each started the way its caller starts it. */
@RunWith(RobolectricTestRunner.class)
public class NewScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        // Lets the floating camera draw over other apps.
        ShadowSettings.setCanDrawOverlays(true);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs create, start and resume; a null intent opens the screen as a launcher
        // would.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Intent next(Activity activity, Class<?> expected) {
        // Robolectric hands out started intents one at a time, so repeated calls check successive
        // launches.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void optionMenuFromMainMenuSavesWhatMainMenuReads() {
        MainMenu menu = open(MainMenu.class, null);
        menu.optionsButton.performClick();
        OptionMenu options = open(OptionMenu.class, next(menu, OptionMenu.class));
        // The camera choice steps from the floating camera to "off", and MainMenu's camera button follows it.
        options.camModeButton.performClick();
        assertEquals(1, prefs().getInt("spCamMode", 3));
        // A freshly opened MainMenu reads mode 1, so its camera button now opens CamOff.
        menu = open(MainMenu.class, null);
        menu.cameraButton.performClick();
        next(menu, CamOff.class);
        // The PIN button opens SetupPin.
        options.pinButton.performClick();
        next(options, SetupPin.class);
        assertTrue(options.isFinishing());
        // Back returns to MainMenu.
        options = open(OptionMenu.class, null);
        options.getOnBackPressedDispatcher().onBackPressed();
        next(options, MainMenu.class);
        assertTrue(options.isFinishing());

        // The recording and gallery settings show what is stored when the screen opens again; the 4K bitrate needs the 4K product.
        assertFalse(options.bitrate4kButton.isEnabled());
        // One click each: segment length, segment count and the five check boxes.
        options.segmentDurationButton.performClick();
        options.segmentCountButton.performClick();
        int[] boxes = {R.id.opt_quick_record, R.id.opt_optimize, R.id.opt_vibration, R.id.opt_show_date, R.id.opt_delete_after_export};
        for (int box : boxes) options.findViewById(box).performClick();
        // Unlocks 4K, then a new OptionMenu shows every stored value.
        new RecordingSettings(app).unlock4kVideo();
        options = open(OptionMenu.class, null);
        assertEquals("Segment length: 5 minutes", options.segmentDurationButton.getText().toString());
        assertEquals("Segments per recording: 2", options.segmentCountButton.getText().toString());
        assertEquals("4K bitrate (4K video): 25 Mbps", options.bitrate4kButton.getText().toString());
        assertTrue(options.bitrate4kButton.isEnabled());
        // After one click each, quick record and delete-after-export are checked and the other
        // three are not.
        boolean[] checked = {true, false, false, false, true};
        for (int i = 0; i < boxes.length; i++) assertEquals(checked[i], ((CheckBox) options.findViewById(boxes[i])).isChecked());
    }

    @Test
    public void guideRunsOnceFromPermissionGuide() {
        PermissionGuide gate = open(PermissionGuide.class, null);
        // Not yet guided, so continuing opens the Guide.
        gate.findViewById(R.id.continueButton).performClick();
        Guide guide = open(Guide.class, next(gate, Guide.class));
        guide.startButton.performClick();
        // The start button stores spGuided before moving to MainMenu.
        assertTrue(prefs().getBoolean("spGuided", false));
        next(guide, MainMenu.class);
        assertTrue(guide.isFinishing());
        // Once guided, PermissionGuide goes straight on to the menu.
        gate = open(PermissionGuide.class, null);
        next(gate, MainMenu.class);
    }

    @Test
    public void camOffFromCameraModeOne() {
        // Mode 1 turns the camera button into a path to CamOff.
        prefs().edit().putInt("spCamMode", 1).commit();
        MainMenu menu = open(MainMenu.class, null);
        menu.cameraButton.performClick();
        CamOff camOff = open(CamOff.class, next(menu, CamOff.class));
        assertTrue(menu.isFinishing());
        camOff.backButton.performClick();
        next(camOff, MainMenu.class);
        assertTrue(camOff.isFinishing());
    }

    @Test
    public void floatingCamRunsFromTheCameraButtonAndStopsWhenMainMenuReturns() {
        MainMenu menu = open(MainMenu.class, null);
        menu.cameraButton.performClick();
        // In the default mode the camera button starts the service and the menu stays open.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FloatingCam.class.getName(), start.getComponent().getClassName());
        assertFalse(menu.isFinishing());
        // Creates the service and delivers one start command with flags 0 and startId 1.
        ServiceController<FloatingCam> service = Robolectric.buildService(FloatingCam.class, start).create().startCommand(0, 1);
        try {
            assertTrue(FloatingCam.isRunning());
            assertTrue(new RecordingSettings(app).isFloatingCamActive());
            assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
            // MainMenu shown again asks the camera to stop, then its watcher finishes the clean-up.
            open(MainMenu.class, null);
            assertEquals(app.getString(R.string.camRunning), ShadowToast.getTextOfLatestToast());
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
            // Gives the watcher 200 ms of main-looper time to finish the clean-up after destroy.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            assertFalse(FloatingCam.isRunning());
            assertFalse(new RecordingSettings(app).isFloatingCamActive());
            assertEquals(FloatingCam.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        } finally {
            // FloatingCam.isRunning() is static, so a failed assertion must not leave the service
            // marked as running for later tests.
            if (FloatingCam.isRunning()) {
                service.destroy();
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void gaugeDrawsMainMenuDashboardProgress() {
        MainMenu menu = open(MainMenu.class, null);
        DashboardGaugeView gauge = menu.findViewById(R.id.gauge);
        // Album credits are all left on a new install: the arc animates up to the full 270 degrees.
        menu.statsCard.performClick();
        menu.statsCard.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowCanvas canvas = draw(gauge);
        // Two arcs: the track, then the progress arc at the full 270 degrees.
        assertEquals(2, canvas.getArcPaintHistoryCount());
        assertEquals(270f, canvas.getDrawnArc(1).sweepAngle, 0.01f);
        // Back on the summary the gauge is empty at once: only the track is drawn.
        menu.statsCard.performClick();
        menu.statsCard.performClick();
        // Back on the summary only the track arc is drawn, with no animation wait.
        assertEquals(1, draw(gauge).getArcPaintHistoryCount());
    }

    private static ShadowCanvas draw(DashboardGaugeView gauge) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        // Layout gives the view its size before drawing onto the 200x200 bitmap.
        gauge.layout(0, 0, 200, 200);
        gauge.draw(canvas);
        return shadowOf(canvas);
    }
}
