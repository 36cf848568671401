/*
 * Launches the app's launcher activity under Robolectric with camera, audio and notification
 * permissions already granted, then prints the resulting view tree. launch() takes the launcher
 * class from the package manager's launch intent, builds it through setup, drains the main looper
 * and passes the decor view to dump. dump prints one line per view and recurses depth first,
 * adding two spaces of indent per level.
 */
package cyvovel.aiocam;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: resolves the launcher from the manifest, launches it as a user who has answered the permission guide,
 * and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so permission checks made while it is created
        // already see them as held.
        Shadows.shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        // This depends on the manifest declaring a launcher activity; without one the intent is
        // null and the next line fails.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launch component is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work posted during setup, so the dump shows the screen after it has run.
        ShadowLooper.idleMainLooper();
        System.out.println(launcher.getSimpleName() + ":");
        dump(activity.getWindow().getDecorView(), "  ");
    }

    static void dump(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Only positive ids are looked up; View.NO_ID is -1.
        if (view.getId() > 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // a framework id without a name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            line.append(" ").append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax());
        }
        // A hidden view gets a line with a marker, but its children are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            System.out.println(line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)"));
            return;
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
