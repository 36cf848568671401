package cyvovel.aiocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Size;
import android.util.SizeF;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;

/** The screens of the photo camera, FAQ, terms, PIN setup, permission gate and push messages, each run through its own code. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Static busy flag of the camera screen: it outlives an activity (and a test) by design.
        CamStandard.oneshot = false;
        // Saves run at once on the main thread; their results still go through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        addCamera1(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera1(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    // ---- CamStandard -------------------------------------------------------------------------

    @Test
    public void camera_shutterSavesDatedJpegAndThumbnailOpensGallery() throws Exception {
        ActivityController<CamStandard> controller = Robolectric.buildActivity(CamStandard.class).setup();
        CamStandard activity = controller.get();
        Camera camera = surfaceUp(activity);
        assertNotNull(camera);
        // The preview is scaled to the 640x480 preview size and centred in its container.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) preview(activity).getLayoutParams();
        assertEquals(0.75f, Math.min(lp.width, lp.height) / (float) Math.max(lp.width, lp.height), 0.01f);

        tapShutter(activity);
        assertTrue(shadowOf(camera).isPreviewing());
        frame(camera);

        File[] saved = picturesDir().listFiles((d, n) -> n.startsWith("SC") && n.endsWith(".jpg"));
        assertEquals(1, saved.length);
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(saved[0])) {
            assertEquals(2, in.read(head));
        }
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);
        assertNotNull(new ExifInterface(saved[0].getAbsolutePath()).getAttribute("DateTime"));
        assertEquals(1, prefs.getInt("spGalleryCount", 0));
        assertFalse(CamStandard.oneshot);

        activity.findViewById(R.id.mInsertPicture).performClick();
        assertEquals(GalleryMain.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static void addCamera1(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static PreviewView preview(Activity activity) {
        return (PreviewView) ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0);
    }

    /** The surface comes up: the preview's own callback (registered first) opens the camera, then the screen's. */
    private static Camera surfaceUp(Activity activity) {
        PreviewView preview = preview(activity);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        preview.surfaceCreated(holder);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (callback != preview) callback.surfaceCreated(holder);
        }
        ShadowLooper.idleMainLooper();
        return preview.getmCamera();
    }

    private static void tapShutter(Activity activity) {
        View shutter = activity.findViewById(R.id.iBtn_takePhoto);
        long now = SystemClock.uptimeMillis();
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** One NV21 preview frame of the 640x480 preview. */
    private static void frame(Camera camera) {
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        ShadowLooper.idleMainLooper();
    }

    private static File picturesDir() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
    }

    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
