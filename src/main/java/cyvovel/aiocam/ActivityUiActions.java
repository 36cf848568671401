/*
 * Wraps dialog and activity window calls so that failures from a window that is gone are logged
 * and become return values rather than crashes. isAlive checks that an activity still has an
 * attached window, showSafely and dismissSafely guard Dialog.show and dismiss, and goHome starts
 * the home screen.
 */
package cyvovel.aiocam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

abstract class ActivityUiActions {

    private static final String TAG = "ActivityUiActions";

    /**
     * Null is a no-op; the exceptions caught are those dismiss raises once the dialog's window is
     * detached.
     */
    static void dismissSafely(@Nullable Dialog dialog) {
        if (dialog == null) return;
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException | IllegalStateException exception) {
            Log.w(TAG, "Purchase restoration window was already removed", exception);
        }
    }

    static boolean isAlive(@NonNull Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return false;
        Window window = activity.getWindow();
        // peekDecorView returns null rather than creating a decor view, so an activity whose
        // window was never set up counts as not alive.
        View decorView = window == null ? null : window.peekDecorView();
        return decorView != null
                && decorView.isAttachedToWindow()
                && decorView.getWindowToken() != null;
    }

    static boolean goHome(@NonNull Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return false;

        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            activity.startActivity(home);
            return true;
        } catch (RuntimeException exception) {
            Log.w(TAG, "Unable to open the home screen", exception);
            return false;
        }
    }

    static boolean showSafely(@NonNull Dialog dialog) {
        try {
            dialog.show();
            return true;
        } catch (WindowManager.BadTokenException | IllegalStateException exception) {
            Log.w(TAG, "Unable to show the purchase restoration dialog", exception);
            // A failed show is followed by dismiss to clear any half-shown state; dismissSafely
            // absorbs a second failure.
            dismissSafely(dialog);
            return false;
        }
    }
}
