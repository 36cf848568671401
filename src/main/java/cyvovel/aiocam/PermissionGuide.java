/*
 * Activity that guides the user through the runtime permissions the app needs before it moves on
 * to the next screen. onCreate skips the layout entirely when the spChecked preference is set
 * (forced on at API 22 and below) and no permission is missing. Otherwise the continue button
 * first requests whatever PermissionChecks reports missing (code 1000) and then POST_NOTIFICATIONS
 * if needed (code 1001). A denial shows a dialog that offers app settings or exit, and returning
 * from settings resumes at the notification step. proceedToNextScreen opens the next activity,
 * records spChecked and finishes.
 */
package cyvovel.aiocam;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class PermissionGuide extends AppCompatActivity {
    private SharedPreferences prefs;
    private View decorView;
    private int systemUiFlags;
    /**
     * Starts from the spChecked preference, which is written only after a successful hand-off to
     * the next activity.
     */
    private boolean checked;
    /**
     * From spGuided; while it is false, the next screen is Guide rather than the app's launch
     * activity.
     */
    private boolean guided;
    /**
     * Set just before the settings screen opens, so that onResume can tell it is a return from
     * settings and re-check permissions.
     */
    private boolean returningFromSettings;
    /**
     * Prevents starting the next activity twice, for example from both a permission result and
     * onResume; it is cleared only when the fallback launch also fails.
     */
    private boolean launching;

    private boolean hasRequiredPermissions() {
        return PermissionChecks.hasCameraAndMicPermission(this);
    }

    private void configureHeader() {
        LinearLayout header = findViewById(LayoutIds.notificationPermissionRow);
        // The notification row is filled in only on API 33 and above, where POST_NOTIFICATIONS is
        // a runtime permission; on older releases it is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ImageView iconView = findViewById(LayoutIds.notificationPermissionIcon);
            TextView titleView = findViewById(LayoutIds.notificationPermissionTitle);
            TextView bodyView = findViewById(LayoutIds.notificationPermissionBody);
            iconView.setImageResource(ViewIds.notificationPermissionIcon);
            titleView.setText(ResourceIds.notificationPermissionTitle);
            bodyView.setText(ResourceIds.notificationPermissionBody);
            return;
        }
        header.setVisibility(View.GONE);
    }

    private Intent createNextIntent() {
        // Order of preference: the guide screen if it has not been seen yet, then the package's
        // launch intent, then MainMenu when the package manager returns no launch intent.
        if (!guided) {
            Intent guideIntent = new Intent(this, Guide.class);
            guideIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return guideIntent;
        }
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            // SINGLE_TOP together with CLEAR_TOP delivers the intent to an existing instance of
            // the launch activity instead of recreating it.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return launchIntent;
        }
        Intent mainIntent = new Intent(this, MainMenu.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return mainIntent;
    }

    private boolean needsNotificationPermission() {
        return !PermissionChecks.hasNotificationPermission(this);
    }

    private void onSettingsDialogPositive(android.content.DialogInterface dialogInterface, int which) {
        openAppSettings();
    }

    private void onSettingsDialogNegative(android.content.DialogInterface dialogInterface, int which) {
        // finishAndRemoveTask also removes the task from the recents list.
        finishAndRemoveTask();
    }

    private void onContinueClicked(View view) {
        // requestMissingPermissions returns false when nothing is missing, so the flow falls
        // through to the notification step.
        if (!requestMissingPermissions()) {
            requestNotificationPermission();
        }
    }

    private void openAppSettings() {
        try {
            Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
            // The flag is set before startActivity so that onResume sees it when the user comes
            // back from settings.
            returningFromSettings = true;
            startActivity(settingsIntent);
        } catch (ActivityNotFoundException exception) {
            exception.printStackTrace();
        }
    }

    private void showPermissionDialog() {
        AlertDialog.Builder builder = new ThemedAlertBuilder(this);
        builder.setTitle(ResourceIds.permissionDeniedTitle);
        builder.setMessage(ResourceIds.permissionDeniedMessage);
        builder.setPositiveButton(ResourceIds.openSettings, (dialog, which) -> onSettingsDialogPositive(dialog, which));
        builder.setNegativeButton(ResourceIds.exitApp, (dialog, which) -> onSettingsDialogNegative(dialog, which));
        // Not cancelable, so the back key or a tap outside does nothing and the user must choose
        // settings or exit.
        builder.setCancelable(false);
        builder.show();
    }

    private void proceedToNextScreen() {
        if (launching || isFinishing()) {
            return;
        }
        launching = true;
        Intent nextIntent = createNextIntent();
        try {
            startActivity(nextIntent);
            // spChecked is saved only after startActivity returns without throwing, so a failed
            // launch does not mark the check as done.
            prefs.edit().putBoolean("spChecked", true).apply();
            finish();
        } catch (ActivityNotFoundException | SecurityException exception) {
            Log.e("PermissionGuide", "Unable to open the next activity", exception);
            // launching stays true here; the fallback resets it only if that launch fails as well.
            openMainMenuFallback();
        }
    }

    private boolean requestMissingPermissions() {
        String[] missingPermissions = PermissionChecks.missingPermissions(this);
        // An empty array means nothing is missing, and the caller then moves on to the
        // notification step.
        if (missingPermissions.length == 0) {
            return false;
        }
        // Code 1000 routes the result to the first branch of onRequestPermissionsResult, which
        // re-checks with hasRequiredPermissions instead of reading grantResults.
        ActivityCompat.requestPermissions(this, missingPermissions, 1000);
        return true;
    }

    private void requestNotificationPermission() {
        if (needsNotificationPermission()) {
            // Code 1001 is handled by the second branch of onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
            return;
        }
        proceedToNextScreen();
    }

    private void initLayout() {
        setContentView(StringIds.permissionGuide);
        configureHeader();

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller != null) {
            controller.hide(WindowInsetsCompat.Type.statusBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }

        LinearLayout scrollContainer = findViewById(LayoutIds.permissionGuideContent);
        // onCreate turned off decor fitting, so the content pads itself by the system bar insets
        // to keep the button clear of the bars.
        ViewCompat.setOnApplyWindowInsetsListener(scrollContainer, (view, insets) -> {
            Insets barsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(barsInsets.left, barsInsets.top, barsInsets.right, barsInsets.bottom);
            return insets;
        });

        Button continueButton = findViewById(LayoutIds.continueButton);
        continueButton.setOnClickListener(view -> onContinueClicked(view));
    }

    private void openMainMenuFallback() {
        try {
            Intent fallbackIntent = new Intent(this, MainMenu.class);
            fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(fallbackIntent);
            prefs.edit().putBoolean("spChecked", true).apply();
            finish();
        } catch (RuntimeException exception) {
            // Clearing the flag lets a later permission result or a return from settings try the
            // hand-off again.
            launching = false;
            Log.e("PermissionGuide", "Unable to open the fallback activity", exception);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        checked = prefs.getBoolean("spChecked", false);
        guided = prefs.getBoolean("spGuided", false);

        boolean permissionsReady = PermissionChecks.hasCameraAndMicPermission(this);
        // Before API 23 permissions are granted at install, so the check is treated as already
        // done.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            checked = true;
        }
        // All three conditions must hold to skip the layout; a user who has every permission but
        // no saved spChecked still sees the guide.
        if (checked && permissionsReady && !needsNotificationPermission()) {
            proceedToNextScreen();
            // Returns before initLayout, so no views are inflated when the activity hands off at
            // once.
            return;
        }
        initLayout();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1000) {
            if (hasRequiredPermissions()) {
                requestNotificationPermission();
            } else {
                showPermissionDialog();
            }
            return;
        }
        if (requestCode == 1001) {
            if (!needsNotificationPermission()) {
                proceedToNextScreen();
            } else {
                showPermissionDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a return from settings triggers this re-check; if permissions are still missing,
        // nothing happens until the user taps continue again.
        if (returningFromSettings) {
            returningFromSettings = false;
            if (hasRequiredPermissions()) {
                requestNotificationPermission();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        decorView = getWindow().getDecorView();
        // Runs on every start, even when onCreate handed off without a layout. It adds the
        // fullscreen and sticky immersive flags to whatever flags the decor view already has.
        systemUiFlags = decorView.getSystemUiVisibility();
        systemUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(systemUiFlags);
    }
}
