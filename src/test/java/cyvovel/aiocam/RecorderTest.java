package cyvovel.aiocam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    @Test
    public void probe() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<CameraRecorder> c = Robolectric.buildActivity(CameraRecorder.class).setup();
        CameraRecorder a = c.get();
        ShadowLooper.idleMainLooper();
        LaunchApp.dump(a.getWindow().getDecorView(), " ");
        a.findViewById(R.id.recordButton).performClick();
        ShadowLooper.idleMainLooper();
        Intent s = shadowOf(app).getNextStartedService();
        System.out.println("service " + s);
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        System.out.println("act " + shadowOf(a).getNextStartedActivity());
        LaunchApp.dump(a.getWindow().getDecorView(), " ");
    }
}
