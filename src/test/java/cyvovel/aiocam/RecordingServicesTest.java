package cyvovel.aiocam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordingServicesTest {
    @Test
    public void probeAudio() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<AudioOnlyRecordingService> c = Robolectric.buildService(AudioOnlyRecordingService.class, new Intent("startForeground")).create().startCommand(0, 1);
        AudioOnlyRecordingService s = c.get();
        ShadowLooper.idleMainLooper();
        MediaRecorder r = ReflectionHelpers.getField(s, "recorder");
        System.out.println("rec " + r + " " + (r == null ? "" : shadowOf(r).getOutputPath() + " st=" + shadowOf(r).getState()));
        System.out.println("fg " + shadowOf(s).getLastForegroundNotification());
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        System.out.println("dir " + StorageUtils.getPreferredDir(app));
    }

    @Test
    public void probeCam2() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<FloatingViewCamera2> c = Robolectric.buildService(FloatingViewCamera2.class, new Intent("startForeground")).create().startCommand(0, 1);
        FloatingViewCamera2 s = c.get();
        ShadowLooper.idleMainLooper();
        System.out.println("fg " + shadowOf(s).getLastForegroundNotification() + " stopped " + shadowOf(s).isStoppedBySelf());
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        c.startCommand(0, 2);
        Intent stop = new Intent(app, FloatingViewCamera2.class).setAction("cyvovel.aiocam.action.STOP_RECORDING_FROM_NOTIFICATION");
        c.withIntent(stop).startCommand(0, 3);
        System.out.println("ret " + PreferenceManager.getDefaultSharedPreferences(app).getAll() + " stopped " + shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void probeCam1() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<FloatingView> c = Robolectric.buildService(FloatingView.class, new Intent("startForeground")).create().startCommand(0, 1);
        FloatingView s = c.get();
        ShadowLooper.idleMainLooper();
        System.out.println("fg " + shadowOf(s).getLastForegroundNotification() + " stopped " + shadowOf(s).isStoppedBySelf());
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
    }
}
