/*
 * Drives the camera, FAQ, terms, PIN, permission and push-message screens under Robolectric by
 * clicking and touching their views, then reads back the views, toasts, started intents and the
 * default shared preferences. setUp clears the camera screen's static busy flag, makes photo saves
 * run at once, and registers a back camera (id 0) and a front camera (id 1). The camera tests
 * always bring the surface up with surfaceUp before pressing the shutter, and then deliver preview
 * frames with frame, because a photo is only written when a frame arrives. Worker-thread results,
 * such as the delayed flash capture and the terms loading, are waited for by polling real time
 * while idling the main looper.
 */
package cyvovel.aiocam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Size;
import android.util.SizeF;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The photo camera, FAQ, terms, PIN setup, permission gate and push-message screens, each run through its own code. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Default preferences of the test application, where the screens store their settings and
     * counters. Robolectric gives each test a fresh application, so every key starts unset and the
     * defaults passed to the getters apply.
     */
    private SharedPreferences prefs;

    /**
     * Runs before each test, ahead of any activity launch, so the flag, the executor and the
     * camera list are in place when a screen starts.
     */
    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The camera screen's busy flag is static: it outlives an activity (and a test).
        CamStandard.oneshot = false;
        // Photo saves run at once; their results still come back through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Camera1 ids 0 (back) and 1 (front). Tests that need a different set add to this list or
        // clear it and register their own cameras.
        addCamera1(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera1(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * JUnit runs this after a failing test as well, so a camera left open by a failed test cannot
     * affect the next one. A new PreviewView is built only to reach the release call.
     */
    @After
    public void releaseCamera() {
        // The preview's camera is static too: release it so no later test finds it open.
        new PreviewView(RuntimeEnvironment.getApplication()).releaseCamera();
    }

    // ---- CamStandard (the camera button's mode 2) --------------------------------------------

    @Test
    public void camera_shutterSavesDatedJpegAndThumbnailOpensGallery() throws Exception {
        CamStandard activity = launch(CamStandard.class);
        // Keeps the opened camera so that preview frames and autofocus results can be delivered to
        // it later.
        Camera camera = surfaceUp(activity);
        // In a 1080x2000 container the 4:3 preview (640x480) fills the height and overflows the width.
        activity.findViewById(R.id.camera_preview).layout(0, 0, 1080, 2000);
        // The fake holder does not call its callbacks on its own. Every registered callback is
        // told the new size, so the preview can resize itself to the container laid out just
        // above.
        for (SurfaceHolder.Callback callback : shadowOf(preview(activity)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(preview(activity).getHolder(), 0, 1080, 2000);
        }
        // Lets any resize the callbacks posted take effect before the layout params are read.
        ShadowLooper.idleMainLooper();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) preview(activity).getLayoutParams();
        // The 640x480 preview shows upright as 480 wide by 640 tall. Scaled to the full 2000 px
        // height, its width becomes 2000 * 480 / 640 = 1500, which is wider than the 1080 px
        // container.
        assertEquals(1500, lp.width);
        assertEquals(2000, lp.height);
        // The tap only arms the capture. The photo is written from the next preview frame, which
        // frame delivers.
        tapShutter(activity);
        frame(camera);
        // The saved photo is looked up by its SC prefix and .jpg extension in the app's own
        // pictures folder.
        File[] saved = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles((d, n) -> n.startsWith("SC") && n.endsWith(".jpg"));
        assertEquals(1, saved.length);
        try (FileInputStream in = new FileInputStream(saved[0])) {
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the file holds real JPEG data and
            // not raw NV21 bytes.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        // EXIF stores DateTime as "YYYY:MM:DD HH:MM:SS", which is the pattern checked here.
        String dateTime = new ExifInterface(saved[0].getAbsolutePath()).getAttribute("DateTime");
        assertTrue(dateTime, dateTime.matches("\\d{4}:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Each saved photo adds one to spGalleryCount. The album-full test relies on this same
        // counter.
        assertEquals(1, prefs.getInt("spGalleryCount", 0));
        assertFalse(CamStandard.oneshot);
        // The thumbnail opens the gallery and closes the camera screen.
        activity.findViewById(R.id.mInsertPicture).performClick();
        started(activity, GalleryMain.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void camera_wheelPickerSetsSelfTimerAndBurst() {
        CamStandard activity = launch(CamStandard.class);
        Camera camera = surfaceUp(activity);
        View overlay = activity.findViewById(R.id.wheel_overlay);
        // The timer button opens the wheel overlay. The burst button later opens the same overlay.
        activity.findViewById(R.id.timerButton).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // A tap 200 px below the wheel's centre picks the row that holds 5.
        tapWheelBelowCentre(activity);
        assertEquals(5, prefs.getInt("spTimer", 0));
        assertEquals("5", text(activity, R.id.timerValueText));
        // Back first closes the open wheel, not the screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.burstButton).performClick();
        // A touch before the settle ends still reports the new row.
        View picker = activity.findViewById(R.id.wheel_picker);
        // Two taps with no time between: first below the centre, then on the centre itself. The
        // second one arrives while the wheel is still moving to the first choice.
        touch(picker, picker.getHeight() / 2f + 200, picker.getHeight() / 2f);
        // Advancing 500 ms lets the wheel settle, and the chosen row is then saved.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(5, prefs.getInt("spBurst", 0));
        assertEquals("5", text(activity, R.id.burstValueText));
        // With a 5 s timer the shutter is disabled while the countdown runs. A frame during the
        // countdown saves nothing (spGalleryCount stays 0).
        tapShutter(activity);
        assertFalse(activity.findViewById(R.id.iBtn_takePhoto).isEnabled());
        frame(camera);
        assertEquals(0, prefs.getInt("spGalleryCount", 0));
        // Six seconds passes the 5 s timer. The burst is then armed and the button is enabled
        // again.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(activity.findViewById(R.id.iBtn_takePhoto).isEnabled());
        // A burst of 5 takes one photo per frame. The sixth frame comes after the burst ends and
        // the flag is cleared, so it is dropped.
        for (int i = 0; i < 6; i++) frame(camera);
        // Five frames saved, the sixth dropped.
        assertEquals(5, prefs.getInt("spGalleryCount", 0));
        assertFalse(CamStandard.oneshot);
    }

    @Test
    public void camera_albumFullRefusesSingleShotAndBurstThatWouldOverflow() {
        CamStandard activity = launch(CamStandard.class);
        Camera camera = surfaceUp(activity);
        // A single shot needs one free place, a burst one per photo: 100 and 96 + 5 are refused, 95 + 5 taken.
        for (int[] countAndBurst : new int[][]{{100, 0}, {96, 5}, {95, 5}}) {
            // apply updates the in-memory preferences at once, so the shutter sees the new count
            // straight away.
            prefs.edit().putInt("spGalleryCount", countAndBurst[0]).apply();
            // Sets the burst on the preview directly, without opening the wheel.
            preview(activity).burst = countAndBurst[1];
            // Clearing the toasts makes a null latest toast mean that no refusal was shown.
            ShadowToast.reset();
            tapShutter(activity);
            boolean refused = countAndBurst[0] != 95;
            assertEquals(refused ? activity.getString(R.string.album_full) : null, ShadowToast.getTextOfLatestToast());
            // Only an accepted shot arms the capture flag. The refused rows leave it false, so
            // only the last row arms it.
            assertEquals(!refused, CamStandard.oneshot);
        }
        // Five frames finish the accepted burst, taking the count from 95 to 100.
        for (int i = 0; i < 5; i++) frame(camera);
        assertEquals(100, prefs.getInt("spGalleryCount", 0));
    }

    @Test
    public void camera_flashLightsTheTorchForTheShotOnly() throws Exception {
        CamStandard activity = launch(CamStandard.class);
        Camera camera = surfaceUp(activity);
        // The torch button saves spFlash and sets the camera's flash mode to ON, which means it
        // fires with the shot and is not a steady light.
        activity.findViewById(R.id.torchButton).performClick();
        assertTrue(prefs.getBoolean("spFlash", false));
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
        assertEquals(activity.getString(R.string.on), text(activity, R.id.torchText));
        tapShutter(activity);
        // The torch lights first; the capture follows half a second later from a worker thread.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // The capture is armed from a worker thread after a delay. Real time is polled for up to 5
        // s, with the looper idled each time so posted work runs, until the flag shows the capture
        // is armed.
        long deadline = System.currentTimeMillis() + 5000;
        while (!CamStandard.oneshot && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        frame(camera);
        assertEquals(1, prefs.getInt("spGalleryCount", 0));
        // After the photo is saved, the flash mode is set back to OFF.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void camera_autofocusToggleFocusesBeforeTheShot() {
        CamStandard activity = launch(CamStandard.class);
        Camera camera = surfaceUp(activity);
        // Turning autofocus on also shows a toast about manual focus at launch.
        activity.findViewById(R.id.autoFocusButton).performClick();
        assertTrue(prefs.getBoolean("spAutoFocus", false));
        assertEquals(activity.getString(R.string.manual_focus_at_launch), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.on), text(activity, R.id.autoFocusText));
        tapShutter(activity);
        // The shutter asks the camera to focus first, and the shadow records that request.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // A frame before the focus result saves nothing. Capture waits for the autofocus callback.
        frame(camera);
        assertEquals(0, prefs.getInt("spGalleryCount", 0));
        // A successful focus result arms the capture, and the next frame saves the photo.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        frame(camera);
        assertEquals(1, prefs.getInt("spGalleryCount", 0));
        activity.findViewById(R.id.autoFocusButton).performClick();
        assertFalse(prefs.getBoolean("spAutoFocus", true));
        // A lens without autofocus refuses the switch.
        Camera.Parameters fixedFocus = camera.getParameters();
        // Leaves fixed focus as the only focus mode offered. Turning autofocus on is then refused
        // and the setting stays off.
        fixedFocus.set("focus-mode-values", Camera.Parameters.FOCUS_MODE_FIXED);
        camera.setParameters(fixedFocus);
        activity.findViewById(R.id.autoFocusButton).performClick();
        assertEquals(activity.getString(R.string.focus_not_supported), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("spAutoFocus", true));
    }

    @Test
    public void camera_widerBackLensIsFoundSavedAndOpened() {
        // Camera permission is granted before the screen starts, because this test also registers
        // Camera2 lenses for the search.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Camera1 id 2 is a second back camera, and Camera2 id "2" describes the same lens. On the
        // 6.4 mm sensor, width over focal length is 6.4 / 4 = 1.6 for lens "0" and 6.4 / 2 = 3.2
        // for lens "2", so lens "2" sees more.
        addCamera1(2, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, 4.0f);
        addCamera2("1", CameraCharacteristics.LENS_FACING_FRONT, 4.0f);
        addCamera2("2", CameraCharacteristics.LENS_FACING_BACK, 2.0f);
        ActivityController<CamStandard> controller = Robolectric.buildActivity(CamStandard.class).setup();
        surfaceUp(controller.get());
        // Before the wide mode is on, the default back camera id 0 is opened.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The pro button finds the wider back lens, stores its Camera1 id, and recreates the
        // screen. idleMainLooper carries out the recreation, and controller.get() then returns the
        // new instance.
        controller.get().findViewById(R.id.proButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(controller.get().getString(R.string.pro_enabled), ShadowToast.getTextOfLatestToast());
        assertEquals(2, prefs.getInt("spPhotoWideCamera1Id", -1));
        // The recreated screen opens the wider lens and shows the mode on.
        surfaceUp(controller.get());
        assertEquals(2, ShadowCamera.getLastOpenedCameraId());
        assertEquals(controller.get().getString(R.string.on), text(controller.get(), R.id.proText));
        // A second press turns the mode off. After the screen is recreated, camera 0 is opened
        // again.
        controller.get().findViewById(R.id.proButton).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("spPhotoWideEnabled", true));
        surfaceUp(controller.get());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void camera_switchesToTheFrontCameraWhereFlashAndWideLensAreRefused() {
        ActivityController<CamStandard> controller = Robolectric.buildActivity(CamStandard.class).setup();
        surfaceUp(controller.get());
        // Switching cameras saves spDefaultCam as 1 and recreates the screen. front is the new
        // instance, whose surface must be brought up again.
        controller.get().findViewById(R.id.cameraButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, prefs.getInt("spDefaultCam", 0));
        CamStandard front = controller.get();
        surfaceUp(front);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // On the front camera, both flash and the wide lens are refused with a toast, and nothing
        // is saved.
        front.findViewById(R.id.torchButton).performClick();
        assertEquals(front.getString(R.string.flash_back_only), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("spFlash", false));
        front.findViewById(R.id.proButton).performClick();
        assertEquals(front.getString(R.string.pro_back_only), ShadowToast.getTextOfLatestToast());
        // A device without a back camera keeps the front one.
        ShadowCamera.clearCameraInfo();
        addCamera1(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        front.findViewById(R.id.cameraButton).performClick();
        assertEquals(front.getString(R.string.camera_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs.getInt("spDefaultCam", 0));
    }

    @Test
    public void camera_zoomChipsApplyTheNearestSupportedRatio() {
        CamStandard activity = launch(CamStandard.class);
        Camera camera = surfaceUp(activity);
        // The chips' labels are set from the screen's own code, so the 1.25 chip reads "1.25x".
        assertEquals("1.25x", text(activity, R.id.zoomX125));
        // The default camera has no zoom: a chip above 1x is refused and 1x is kept.
        activity.findViewById(R.id.zoomX2).performClick();
        assertEquals(activity.getString(R.string.zoom_not_supported), ShadowToast.getTextOfLatestToast());
        assertEquals(1.0f, prefs.getFloat("spZoomLevel", 0f), 0f);
        // Zoom support is given through raw parameters: zoom indexes 0..3 map to ratios in
        // hundredths, 100, 125, 200 and 300.
        Camera.Parameters zoom = camera.getParameters();
        zoom.set("zoom-supported", "true");
        zoom.set("max-zoom", "3");
        zoom.set("zoom-ratios", "100,125,200,300");
        camera.setParameters(zoom);
        activity.findViewById(R.id.zoomX2).performClick();
        // 2x is ratio 200, which is index 2 in the list. The chosen level is saved as 2.0 and
        // shown with a multiplication sign.
        assertEquals(2, camera.getParameters().getZoom());
        assertEquals(2.0f, prefs.getFloat("spZoomLevel", 0f), 0f);
        assertEquals(activity.getString(R.string.label_zoom, activity.getString(R.string.btn_zoom), "2\u00d7"),
                text(activity, R.id.zoomText));
        // 1.5x is not offered: the nearest ratio, 1.25x, is applied and shown.
        activity.findViewById(R.id.zoomX15).performClick();
        // 1.5x is 150. Its distance to 125 is 25 and to 200 is 50, so index 1 (1.25x) is applied,
        // and the label shows what was applied rather than the chip pressed.
        assertEquals(1, camera.getParameters().getZoom());
        assertEquals(activity.getString(R.string.label_zoom, activity.getString(R.string.btn_zoom), "1.25\u00d7"),
                text(activity, R.id.zoomText));
    }

    @Test
    public void camera_optionsOpenOptionMenuAndBackReturnsToMainMenuWhenIdle() {
        CamStandard activity = launch(CamStandard.class);
        surfaceUp(activity);
        // Setting the busy flag by hand makes the screen act as if a capture is pending. Back then
        // only shows a toast and starts nothing.
        CamStandard.oneshot = true;
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(activity.getString(R.string.handle_shutter_pending), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(activity));
        CamStandard.oneshot = false;
        // Once the screen is idle, back returns to the main menu with CLEAR_TOP and finishes this
        // screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertClearTop(started(activity, MainMenu.class));
        assertTrue(activity.isFinishing());
        // A fresh screen is used because the first one is already finishing.
        CamStandard other = launch(CamStandard.class);
        other.findViewById(R.id.options_button).performClick();
        started(other, OptionMenu.class);
        assertTrue(other.isFinishing());
    }

    // ---- faqGuide ----------------------------------------------------------------------------

    @Test
    public void faq_readsTheDeviceLanguageFileOrEnglish() {
        // Taiwan Chinese by region and traditional Chinese by script both load the
        // traditional-Chinese FAQ. The first section's title shows which file was read.
        RuntimeEnvironment.setQualifiers("zh-rTW");
        assertEquals("\u76f8\u6a5f", faqTitle(launch(faqGuide.class), 0));
        RuntimeEnvironment.setQualifiers("b+zh+Hant");
        assertEquals("\u76f8\u6a5f", faqTitle(launch(faqGuide.class), 0));
        // There is no simplified-Chinese FAQ: the English one is shown.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        faqGuide chinese = launch(faqGuide.class);
        ViewGroup container = chinese.findViewById(R.id.faqContainer);
        // The English file gives five section views. The second is "Recorder", and its count line
        // shows its three questions.
        assertEquals(5, container.getChildCount());
        assertEquals("Recorder", faqTitle(chinese, 1));
        assertEquals(chinese.getString(R.string.faqQuestionCount, 3), text(container.getChildAt(1), R.id.faqCategoryCount));
    }

    @Test
    public void faq_sectionsAndAnswersOpenOneAtATime() {
        faqGuide activity = launch(faqGuide.class);
        ViewGroup container = activity.findViewById(R.id.faqContainer);
        View camera = container.getChildAt(0);
        View recorder = container.getChildAt(1);
        // Sections open like an accordion: opening one closes whichever was open before.
        camera.findViewById(R.id.faqCategoryHeader).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.faqCategoryContent).getVisibility());
        recorder.findViewById(R.id.faqCategoryHeader).performClick();
        assertEquals(View.GONE, camera.findViewById(R.id.faqCategoryContent).getVisibility());
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.faqCategoryContent).getVisibility());
        ViewGroup questions = recorder.findViewById(R.id.faqCategoryContent);
        TextView answer = questions.getChildAt(0).findViewById(R.id.faqAnswerText);
        View second = questions.getChildAt(1).findViewById(R.id.faqQuestionHeader);
        // Answers inside a section follow the same rule: opening the second question hides the
        // first answer.
        questions.getChildAt(0).findViewById(R.id.faqQuestionHeader).performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertTrue(answer.getText().toString().startsWith("Open the recorder from the main menu"));
        second.performClick();
        assertEquals(View.GONE, answer.getVisibility());
        // Tapping the header of the open section closes it again.
        recorder.findViewById(R.id.faqCategoryHeader).performClick();
        assertEquals(View.GONE, recorder.findViewById(R.id.faqCategoryContent).getVisibility());
        // The section holding the links opens and closes, its title following.
        assertEquals(activity.getString(R.string.faqSectionClosed), text(activity, R.id.faqSectionTitle));
        assertEquals(activity.getString(R.string.faqLinkTitle), text(activity, R.id.faqLinkText));
        activity.findViewById(R.id.faqSectionHeader).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.faqSectionBody).getVisibility());
        assertEquals(activity.getString(R.string.faqSectionOpen), text(activity, R.id.faqSectionTitle));
        activity.findViewById(R.id.faqSectionHeader).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.faqSectionBody).getVisibility());
        assertEquals(activity.getString(R.string.faqSectionClosed), text(activity, R.id.faqSectionTitle));
    }

    @Test
    public void faq_linksOpenTermsTheHelpPageAndMainMenu() {
        faqGuide activity = launch(faqGuide.class);
        // The terms card opens the terms screen. The link card then sends an ACTION_VIEW intent
        // whose data is the URL from the string resource.
        activity.findViewById(R.id.faqTermsCard).performClick();
        started(activity, TermsOfService.class);
        activity.findViewById(R.id.faqLinkCard).performClick();
        Intent link = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(activity.getString(R.string.faqLinkUrl), link.getDataString());
        // With no app to show the page, a toast says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.faqLinkCard).performClick();
        assertEquals(activity.getString(R.string.faqNoBrowser), ShadowToast.getTextOfLatestToast());
        // The back arrow returns to the main menu with CLEAR_TOP and finishes the FAQ screen.
        activity.findViewById(R.id.faqBack).performClick();
        assertClearTop(started(activity, MainMenu.class));
        assertTrue(activity.isFinishing());
    }

    // ---- TermsOfService ----------------------------------------------------------------------

    @Test
    public void terms_showsTheDeviceLanguageDocument() throws Exception {
        // The German locale picks the German terms file. The loading happens off the main thread,
        // so awaitTerms waits for the progress view to go away.
        RuntimeEnvironment.setQualifiers("de");
        TermsOfService activity = launch(TermsOfService.class);
        awaitTerms(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.termsScroll).getVisibility());
        assertEquals("Nutzungsbedingungen", text(activity, R.id.termsTitle));
        // The info line is formatted from the file's version and its two other header values.
        assertEquals(activity.getString(R.string.termsVersionInfo, "1.0", "2025-01-01", "2025-01-01"),
                text(activity, R.id.termsInfo));
        ViewGroup sections = activity.findViewById(R.id.termsContent);
        // The German file yields sixteen section views, with the addendum last. Each view has a
        // summary line and a body line.
        assertEquals(16, sections.getChildCount());
        View addendum = sections.getChildAt(15);
        assertEquals("Inkrafttreten", text(addendum, R.id.termsSectionSummary));
        assertEquals("Diese Bedingungen gelten ab dem 01.01.2025.", text(addendum, R.id.termsSectionBody));
        activity.findViewById(R.id.termsClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void terms_aFileBreakingTheShapeOrNoFileShowsTheErrorView() throws Exception {
        // A file with the four header lines, fourteen articles and an addendum. That is fifteen
        // sections, one fewer than the German file shows, so the parser must reject it.
        StringBuilder fourteen = new StringBuilder("@@title|T\n@@version|1\n@@announced|a\n@@effective|e\n");
        for (int i = 1; i <= 14; i++) fourteen.append("@@article|").append(i).append("|A|S\ntext\n");
        fourteen.append("@@addendum|Add|S\ntext\n");
        RuntimeEnvironment.setQualifiers("en");
        // The second pass, with null, uses assetsWith() with no entries, so there is no terms file
        // at all.
        for (String file : new String[]{fourteen.toString(), null}) {
            // The static field is set before the launch, because the harness's getAssets returns
            // it while the screen loads.
            TermsHarness.assets = file == null ? FaqParsingTest.assetsWith()
                    : FaqParsingTest.assetsWith("legal/ninjacam_terms_of_service_en.txt", file);
            TermsHarness activity = launch(TermsHarness.class);
            awaitTerms(activity);
            // In both cases only the error view is shown. The scroll view stays hidden and no
            // section view is added, so no partial document ever appears.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.termsError).getVisibility());
            assertEquals("The terms of service could not be loaded.", text(activity, R.id.termsError));
            assertEquals(View.GONE, activity.findViewById(R.id.termsScroll).getVisibility());
            assertEquals(0, ((ViewGroup) activity.findViewById(R.id.termsContent)).getChildCount());
        }
    }

    @Test
    public void terms_assetFollowsLanguageWithTraditionalChineseByRegionOrScript() {
        String prefix = "legal/ninjacam_terms_of_service_";
        // Traditional Chinese is chosen either by a region such as HK or by the Hant script, even
        // with the CN region. Plain zh gets the simplified file, an unsupported language such as
        // Italian gets English, and a null locale also gets English.
        assertEquals(prefix + "zh_tw.txt", TermsAssetResolver.termsAssetPath(Locale.forLanguageTag("zh-HK")));
        assertEquals(prefix + "zh_tw.txt", TermsAssetResolver.termsAssetPath(Locale.forLanguageTag("zh-Hant-CN")));
        assertEquals(prefix + "zh.txt", TermsAssetResolver.termsAssetPath(Locale.forLanguageTag("zh")));
        assertEquals(prefix + "en.txt", TermsAssetResolver.termsAssetPath(Locale.forLanguageTag("it")));
        assertEquals(prefix + "en.txt", TermsAssetResolver.termsAssetPath(null));
    }

    /** On a 360x740 dp phone the PIN prompt, dots and keypad, and the loaded terms' title and info lie on screen. */
    @Test
    @Config(qualifiers = "w360dp-h740dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pinAndLoadedTermsFitAPhone() throws Exception {
        // The PIN screen draws everything at start. The terms are awaited first because their
        // title and info are filled in only after loading.
        RecorderTest.assertOnScreen(launch(SetupPin.class));
        TermsOfService terms = launch(TermsOfService.class);
        awaitTerms(terms);
        RecorderTest.assertOnScreen(terms);
    }

    // ---- SetupPin ----------------------------------------------------------------------------

    @Test
    public void pin_fromOptionMenuEnteredTwiceIsSaved() {
        OptionMenu menu = launch(OptionMenu.class);
        menu.findViewById(R.id.opt_set_pin).performClick();
        // The PIN screen is built from the intent the option menu started, so it runs with
        // whatever that intent carries.
        SetupPin pin = Robolectric.buildActivity(SetupPin.class, started(menu, SetupPin.class)).setup().get();
        assertEquals("Enter a 4-digit PIN", text(pin, R.id.status_text));
        // The digits 0, 0, 4, 2 are entered. The toast shows "42", without the leading zeros,
        // while the stored PIN keeps all four digits as "0042".
        press(pin, R.id.key_0, R.id.key_0, R.id.key_4, R.id.key_2, R.id.key_confirm);
        assertEquals("PIN : 42", ShadowToast.getTextOfLatestToast());
        // After the first entry the screen asks for confirmation and clears the dots for the
        // repeat.
        assertEquals(pin.getString(R.string.label_confirmPin), text(pin, R.id.status_text));
        assertEquals("", text(pin, R.id.pin_dot_1));
        // A matching repeat saves the PIN, sets spIsPin, and returns to the option menu with
        // CLEAR_TOP.
        press(pin, R.id.key_0, R.id.key_0, R.id.key_4, R.id.key_2, R.id.key_confirm);
        assertEquals(pin.getString(R.string.toast_pinConfirmed), ShadowToast.getTextOfLatestToast());
        assertEquals("0042", prefs.getString("spPin", null));
        assertTrue(prefs.getBoolean("spIsPin", false));
        assertClearTop(started(pin, OptionMenu.class));
        assertTrue(pin.isFinishing());
    }

    @Test
    public void pin_shortMismatchedAndRefusedEntriesAreRejected() {
        SetupPin pin = launch(SetupPin.class);
        // Three digits are refused as too short. They stay entered, so one more digit completes
        // the PIN.
        press(pin, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_confirm);
        assertEquals(pin.getString(R.string.toast_pintooshort), ShadowToast.getTextOfLatestToast());
        // A fifth digit is ignored; delete removes the last one.
        press(pin, R.id.key_4, R.id.key_5);
        assertEquals("\u25cf", text(pin, R.id.pin_dot_4));
        press(pin, R.id.key_delete, R.id.key_delete, R.id.key_delete, R.id.key_delete);
        assertEquals("", text(pin, R.id.pin_dot_1));
        // 7777 is refused with its own toast, and the digits are kept, so one delete and a new
        // digit change only the last place.
        press(pin, R.id.key_7, R.id.key_7, R.id.key_7, R.id.key_7, R.id.key_confirm);
        assertEquals(pin.getString(R.string.toast_no7777), ShadowToast.getTextOfLatestToast());
        assertEquals("\u25cf", text(pin, R.id.pin_dot_4));
        // 7778 is accepted as the first entry.
        press(pin, R.id.key_delete, R.id.key_8, R.id.key_confirm);
        assertEquals("PIN : 7778", ShadowToast.getTextOfLatestToast());
        // A repeat that does not match shows a toast and clears the dots. Nothing is saved or
        // started, and the first entry is kept for the next try.
        press(pin, R.id.key_7, R.id.key_7, R.id.key_7, R.id.key_9, R.id.key_confirm);
        assertEquals(pin.getString(R.string.toast_pinnotMatch), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(pin, R.id.pin_dot_1));
        assertFalse(prefs.getBoolean("spIsPin", false));
        assertNull(nextStarted(pin));
        // The repeat is tried again against the same first entry.
        press(pin, R.id.key_7, R.id.key_7, R.id.key_7, R.id.key_8, R.id.key_confirm);
        assertEquals("7778", prefs.getString("spPin", null));
        // Leaving by the back arrow clears the PIN.
        SetupPin again = launch(SetupPin.class);
        press(again, R.id.back_button);
        assertEquals("0", prefs.getString("spPin", null));
        assertFalse(prefs.getBoolean("spIsPin", true));
        started(again, OptionMenu.class);
    }

    // ---- PermissionGuide ---------------------------------------------------------------------

    @Test
    public void permissions_cameraAndMicThenNotificationsThenGuide() {
        PermissionGuide activity = launch(PermissionGuide.class);
        // The notification row is shown at the SDK level the test runs on, and it holds the
        // notification title.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notificationPermissionRow).getVisibility());
        // The row that is hidden below API 33 holds the notification texts.
        TextView title = activity.findViewById(R.id.notificationPermissionTitle);
        assertEquals(activity.getString(R.string.notificationPermissionTitle), title.getText().toString());
        assertTrue(title.isShown());
        assertEquals(R.id.notificationPermissionRow, ((View) title.getParent()).getId());
        // Continue first asks for camera and microphone together with request code 1000. Only
        // after that is answered does it ask for notifications with code 1001.
        activity.findViewById(R.id.continueButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Granting and answering each request moves on. After the second one, the guide screen is
        // started, spChecked is saved, and this screen finishes.
        grantAndAnswer(activity, request);
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        grantAndAnswer(activity, request);
        started(activity, Guide.class);
        assertTrue(prefs.getBoolean("spChecked", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissions_denialOffersSettingsOrExit() {
        ActivityController<PermissionGuide> controller = Robolectric.buildActivity(PermissionGuide.class).setup();
        PermissionGuide activity = controller.get();
        activity.findViewById(R.id.continueButton).performClick();
        // If either permission of the first request is denied, a dialog appears. Its positive
        // button opens this app's details page in the system settings.
        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = nextStarted(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // Back from settings with both granted, the notification request follows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        controller.pause().resume();
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        // After the notification request is denied, the dialog's negative button finishes the
        // screen without starting another one.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(nextStarted(activity));
    }

    @Test
    public void permissions_guidedUserWithEverythingGrantedGoesToTheLauncher() {
        // A user who has been guided and checked before, with every permission granted, skips the
        // gate.
        prefs.edit().putBoolean("spGuided", true).putBoolean("spChecked", true).apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        PermissionGuide activity = launch(PermissionGuide.class);
        // The main menu is started with the launcher category.
        assertTrue(started(activity, MainMenu.class).hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(activity.isFinishing());
    }

    // ---- MyFireBaseMessagingService ----------------------------------------------------------

    @Test
    public void messaging_notificationPayloadPostsNotificationOpeningMainMenu() {
        MyFireBaseMessagingService service = Robolectric.setupService(MyFireBaseMessagingService.class);
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        Bundle data = new Bundle();
        // A message whose data has no title and body posts no notification.
        data.putString("key", "value");
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(0, shadowOf(manager).size());
        // Adding title and body to the same bundle makes the next message post one notification
        // with those texts. Its channel exists, and tapping it opens the main menu.
        data.putString("title", "Hello");
        data.putString("body", "World");
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals(MainMenu.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Reads its assets from a test AssetManager, so that a broken or missing file can be shown. */
    public static class TermsHarness extends TermsOfService {
        /**
         * Static, so it must be set before each launch. It keeps its value from one test to the
         * next.
         */
        static AssetManager assets;
        @Override
        public AssetManager getAssets() {
            return assets;
        }
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * views are laid out and can be clicked.
     */
    private static <T extends Activity> T launch(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    private static void addCamera1(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** A Camera2 lens on a 6.4 mm wide sensor: the shorter the focal length, the wider the view. */
    private static void addCamera2(String id, int facing, float focalLength) {
        // Builds Camera2 characteristics with the lens facing, one focal length, the sensor size
        // and a 640x480 output for both JPEG and the default format, matching the Camera1 preview
        // size.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{focalLength});
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* HAL blob: JPEG */, new Size(640, 480))
                .addOutputSize(new Size(640, 480))
                .build());
        // Registers the lens with the shadow CameraManager under its string id, which is separate
        // from the Camera1 int ids.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    private static PreviewView preview(Activity activity) {
        // The screen adds the PreviewView as the first child of the camera_preview frame.
        return (PreviewView) ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0);
    }

    /** The surface comes up: the preview's own callback (registered first) opens the camera, then the screen's. */
    private static Camera surfaceUp(Activity activity) {
        // The preview's callback is called first, so the camera is already open when the screen's
        // callback runs. The loop skips the preview so the camera is not opened twice.
        PreviewView preview = preview(activity);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        preview.surfaceCreated(holder);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (callback != preview) callback.surfaceCreated(holder);
        }
        ShadowLooper.idleMainLooper();
        // Returns the camera the preview holds after the looper has run, or whatever the preview
        // holds if no camera opened.
        return preview.getmCamera();
    }

    private static void tapShutter(Activity activity) {
        // The shutter is driven by touch events rather than performClick.
        touch(activity.findViewById(R.id.iBtn_takePhoto), 1);
    }

    private static void tapWheelBelowCentre(Activity activity) {
        View picker = activity.findViewById(R.id.wheel_picker);
        touch(picker, picker.getHeight() / 2f + 200);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Taps at each height in turn, with no time between them. */
    private static void touch(View view, float... heights) {
        // Every down and up share one timestamp, so taps given together look simultaneous. The
        // looper is idled only once, after all of them.
        long now = SystemClock.uptimeMillis();
        for (float y : heights) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    /** One NV21 frame of the 640x480 preview. */
    private static void frame(Camera camera) {
        // 640 * 480 * 3 / 2 = 460800 bytes, which is the NV21 size: a full-resolution luma plane
        // plus a half-size interleaved chroma plane.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        // The search starts from the decor view so that views anywhere in the window can be found.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String faqTitle(Activity activity, int index) {
        // Reads the title of the section view at the given position in the FAQ container.
        return text(((ViewGroup) activity.findViewById(R.id.faqContainer)).getChildAt(index), R.id.faqCategoryTitle);
    }

    /** The terms load on a worker thread and post their result back. */
    private static void awaitTerms(Activity activity) throws InterruptedException {
        // The loading runs on a real thread, so real time is polled for up to 5 s, and the looper
        // is idled each round to run the posted result. On timeout it returns quietly, and the
        // test's own assertions then fail.
        View progress = activity.findViewById(R.id.termsProgress);
        long deadline = System.currentTimeMillis() + 5000;
        while (progress.getVisibility() == View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void press(Activity activity, int... keys) {
        // Clicks the given views one after another. The keypad is handled by click listeners.
        for (int key : keys) activity.findViewById(key).performClick();
    }

    private static void grantAndAnswer(Activity activity, ShadowActivity.PermissionsRequest request) {
        // Grants the permissions in the shadow application and then reports the result. A new int
        // array is all zeros, and PERMISSION_GRANTED is 0, so every permission reads as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    private static void clickDialogButton(int which) {
        // Uses the newest dialog the shadow recorded, which must still be showing. idleMainLooper
        // then runs whatever the button posts.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The next screen the activity started, passing over the system's permission prompts. */
    private static Intent nextStarted(Activity activity) {
        // Robolectric records requestPermissions as a started activity with
        // ACTION_REQUEST_PERMISSIONS. Those intents are skipped, and null is returned when no
        // other screen was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    private static Intent started(Activity activity, Class<? extends Activity> expected) {
        // Fails with a NullPointerException instead of an assertion message when no screen was
        // started.
        Intent next = nextStarted(activity);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void assertClearTop(Intent intent) {
        // Checks only the CLEAR_TOP bit. Other flags on the intent are ignored.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
