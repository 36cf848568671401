/*
 * Runs as a started foreground service that places a camera preview in a window drawn over other
 * apps. onCreate stores the instance in a static field, checks camera and overlay permissions,
 * starts the notification and sets the floating-camera flag. It then inflates the overlay, inserts
 * a PreviewView and hands window movement and sizing to a FloatingPreview. isRunning and
 * requestStop work only through the static instance. closeWindow tears down the window, and
 * onDestroy also clears the instance and the flag.
 */
package cyvovel.aiocam;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service behind the camera button's floating modes (spCamMode 0 and 3). It shows the
 * camera preview in a floating window over other apps and records nothing, so it needs the camera
 * but not the microphone. While it runs the floating-camera flag in the settings is set; MainMenu
 * polls isRunning() and ends it with requestStop().
 */
public class FloatingCam extends Service implements View.OnTouchListener {
    /**
     * Static so MainMenu can reach the running service without binding; it is set in onCreate and
     * cleared in onDestroy only while it still points at this service.
     */
    private static FloatingCam instance;

    private final String logTag = "FloatingCam";
    private WindowManager windowManager;
    private View overlayView;
    private FloatingPreview overlayController;
    private PreviewView previewView;
    RecordingSettings settings;

    static boolean isRunning() {
        return instance != null;
    }

    /**
     * Closes the window at once; onDestroy then clears the running state.
     */
    static void requestStop() {
        FloatingCam service = instance;
        if (service != null) {
            service.closeWindow();
            service.stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // There is no binding; the service is only started, and its state is read through the
        // static methods.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set before the permission check, so isRunning is briefly true even for a service
        // about to stop itself; onDestroy clears it again.
        instance = this;
        settings = new RecordingSettings(this);
        if (!ForegroundStartGuard.hasCameraPermission(this)
                || !ForegroundStartGuard.hasOverlayPermission(this)) {
            Log.e(logTag, "Missing camera or overlay permission");
            // After stopSelf, onDestroy finds the window fields null, so closeWindow does nothing
            // and only the flag is written false.
            stopSelf();
            return;
        }
        startForegroundNotification();
        // The flag is set only after the notification has started, so a service stopped for
        // missing permissions never sets it to true.
        settings.setFloatingCamActive(true);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // TYPE_APPLICATION_OVERLAY exists from API 26, so older devices use TYPE_PHONE for the
        // same floating window.
        int overlayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable and not touch-modal, so touches outside the window reach the apps beneath.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                overlayType,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // With TOP|START gravity, layoutParams.x and y are offsets from the top-left corner.
        layoutParams.gravity = Gravity.TOP | Gravity.START;

        // Inflated with no parent, because the window manager becomes its parent in addView.
        overlayView = LayoutInflater.from(this).inflate(Layouts.floatingView, null);
        overlayView.setOnTouchListener(this);
        FrameLayout overlayContainer = overlayView.findViewById(LayoutIds.overlayContainer);
        // PreviewView opens the camera when its surface is created and releases it when the
        // surface goes away with the window.
        previewView = new PreviewView(this);
        // Index 0 puts the preview under the overlay's other children, which stay drawn on top.
        overlayContainer.addView(previewView, 0);

        // FloatingPreview works on the same layoutParams and gets updatePreviewLayout as its
        // callback for sizing the preview.
        overlayController = new FloatingPreview(this, windowManager, overlayView, layoutParams, this::updatePreviewLayout);
        overlayController.setVisible(true);
        windowManager.addView(overlayView, layoutParams);
        overlayController.show();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service on
        // its own, so the window only comes back on a new start.
        return START_NOT_STICKY;
    }

    /**
     * The preview is as wide as the floating square, in portrait 16:9; collapsed it is 1x1.
     */
    private void updatePreviewLayout(boolean expanded, int sizePx) {
        if (previewView == null) {
            return;
        }
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(
                sizePx, expanded ? Math.round(sizePx * 1.7777778f) : 1);
        previewParams.gravity = Gravity.CENTER;
        previewView.setLayoutParams(previewParams);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Before onCreate finishes the overlay setup, or after closeWindow, the controller is null
        // and touches are not consumed.
        return overlayController != null && overlayController.onTouch(event);
    }

    /**
     * Channel as FloatingView's recording channel. Tapping the notification opens MainMenu, which
     * stops the floating camera.
     */
    private void startForegroundNotification() {
        Intent intent = new Intent(this, MainMenu.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same
        // MainMenu intent; FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder;
        // Channels exist from Android O; creating one with an id that already exists adds no
        // duplicate, so repeating this on every start does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    settings.ninjacamId,
                    settings.ninjacamChannel,
                    NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(getApplicationContext(), settings.ninjacamId);
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        builder.setSmallIcon(ViewIds.notificationIcon)
                .setContentTitle(getString(R.string.floating_cam_title))
                .setContentText(getString(R.string.floating_cam_text))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        // The camera foreground type exists from Android R, as in FloatingView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(2, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
        } else {
            startForeground(2, builder.build());
        }
    }

    /**
     * Removing the window destroys the preview surface, which releases the camera. Safe to call
     * twice.
     */
    private void closeWindow() {
        // Nulling each field after tearing it down is what lets a second call, such as requestStop
        // followed by onDestroy, do nothing.
        if (overlayController != null) {
            overlayController.hide();
            overlayController = null;
        }
        if (windowManager != null && overlayView != null) {
            try {
                windowManager.removeView(overlayView);
            } catch (IllegalArgumentException exception) {
                Log.w(logTag, "Overlay view was already removed", exception);
            }
        }
        overlayView = null;
        previewView = null;
    }

    @Override
    public void onDestroy() {
        closeWindow();
        // The identity check keeps a newer instance stored in the field from being cleared.
        if (instance == this) {
            instance = null;
        }
        // settings is created before the permission check, so the flag is written false even when
        // onCreate stopped early.
        if (settings != null) {
            settings.setFloatingCamActive(false);
        }
        super.onDestroy();
    }
}
