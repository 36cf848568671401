/*
 * Controls a floating overlay that shows a square preview frame with a blinking recording dot,
 * resolution and FPS labels, and a storage bar. Four flags drive it: setVisible sets enabled and
 * expanded, the action button clears only expanded, show and hide set attached, and the recording
 * callbacks set recording. The dot blinks only while all four are true, and storage is sampled
 * only when blinking starts. applyState turns enabled-and-expanded into either the full square or
 * a transparent 1 px frame and notifies the SizeListener. While expanded, the window can be
 * dragged within the screen.
 */
package cyvovel.aiocam;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

final class FloatingPreview {
    /**
     * Toggles the dot once a second and reschedules itself; once isActive turns false it returns
     * without posting again, which ends the loop.
     */
    private final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isActive()) {
                return;
            }
            blinkOn = !blinkOn;
            dotView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            handler.postDelayed(this, 1000L);
        }
    };

    private final WindowManager windowManager;
    private final View rootView;
    private final FrameLayout previewContainer;
    private final View actionView;
    private final View dotView;
    private final TextView resolutionText;
    private final TextView fpsText;
    private final TextView percentText;
    private final View storageBar;
    private final WindowManager.LayoutParams layoutParams;
    private final SizeListener listener;
    private final int squareSize;
    private final int maxBarWidth;
    /**
     * enabled and expanded are set together by setVisible, and only expanded can be cleared on its
     * own, through the action button.
     */
    private boolean enabled;
    private boolean expanded;
    /**
     * Set by show and cleared by hide; it is also cleared when updateViewLayout rejects the view.
     */
    private boolean attached;
    private boolean recording;
    /**
     * The recording file passed to StorageUtils.statsFor; it is null after hideRecording.
     */
    private File file;
    /**
     * Raw touch position and window origin captured on ACTION_DOWN; each move is applied as an
     * offset from them.
     */
    private float touchDownX;
    private float touchDownY;
    private int startX;
    private int startY;
    private boolean blinkOn = true;
    /**
     * Recording callbacks post their view updates through this handler, so those updates run on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    interface SizeListener {
        void onSizeChanged(boolean expanded, int sizePx);
    }

    FloatingPreview(
        Context context,
        WindowManager windowManager,
        View rootView,
        WindowManager.LayoutParams layoutParams,
        SizeListener listener) {
        this.windowManager = windowManager;
        this.rootView = rootView;
        this.layoutParams = layoutParams;
        this.listener = listener;
        this.previewContainer = rootView.findViewById(R.id.floating_preview_container);
        this.previewContainer.setClipToOutline(true);
        this.actionView = rootView.findViewById(R.id.floating_action);
        this.dotView = rootView.findViewById(R.id.floating_dot);
        this.resolutionText = rootView.findViewById(R.id.floating_resolution);
        this.fpsText = rootView.findViewById(R.id.floating_fps);
        this.percentText = rootView.findViewById(R.id.floating_percent);
        this.storageBar = rootView.findViewById(R.id.floating_bar);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp. At density 2.0, squareSize is 256 px and maxBarWidth is 164 px.
        this.squareSize = Math.round(128.0F * density);
        this.maxBarWidth = Math.round(density * 82.0F);
        this.actionView.setOnClickListener(this::onActionClick);
    }

    /**
     * attached is set before applyState so that its blink check and updateLayout see it;
     * updateLayout still does nothing until the view is in a window.
     */
    void show() {
        attached = true;
        applyState(true);
    }

    /**
     * Clears recording as well, so a later show() will not blink until onRecordingStarted runs
     * again; size and position stay as they were.
     */
    void hide() {
        attached = false;
        recording = false;
        stopBlink();
    }

    /**
     * The label and FPS are computed on the caller's thread and only the view changes are posted.
     * FPS is clamped to 1..999, so 0 shows as 1FPS and 1200 as 999FPS.
     */
    void onRecordingStarted(String resolution, int fps, File file) {
        String label = resolutionLabel(resolution);
        int roundedFps = clamp(fps, 1, 999);
        handler.post(() -> showRecording(file, label, roundedFps));
    }

    void onRecordingStopped() {
        handler.post(this::hideRecording);
    }

    /**
     * Consumes touches only while shown and expanded; otherwise it returns false and leaves the
     * event unhandled.
     */
    boolean onTouch(MotionEvent event) {
        if (!enabled || !expanded) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                startX = layoutParams.x;
                startY = layoutParams.y;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Example: a down at raw (100,200) with the window at (50,50), then a move to
                // (130,180), gives a desired position of (80,30) before clamping.
                int desiredX = startX + Math.round(event.getRawX() - touchDownX);
                int desiredY = startY + Math.round(event.getRawY() - touchDownY);
                Point size = getScreenSize();
                // Clamping to 0..screen minus squareSize keeps the square fully on screen, and
                // Math.max(0, ...) pins it at 0 when the screen is smaller than the square.
                layoutParams.x = clamp(desiredX, 0, Math.max(0, size.x - squareSize));
                layoutParams.y = clamp(desiredY, 0, Math.max(0, size.y - squareSize));
                updateLayout();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Showing recenters the square: on a 1080x1920 screen with squareSize 256, x is 412 and y is
     * 832. Hiding keeps the last position. applyState(false) does not call updateViewLayout, so
     * the new position is not pushed to the window here.
     */
    void setVisible(boolean visible) {
        enabled = visible;
        expanded = visible;
        if (visible) {
            Point size = getScreenSize();
            layoutParams.x = Math.max(0, (size.x - squareSize) / 2);
            layoutParams.y = Math.max(0, (size.y - squareSize) / 2);
        }
        applyState(false);
    }

    private void showRecording(File file, String resolution, int fps) {
        recording = true;
        this.file = file;
        resolutionText.setText(resolution);
        fpsText.setText(String.format(Locale.US, "%dFPS", fps));
        // Rates of 100 or more get 6sp text and lower rates get 7sp.
        fpsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fps >= 100 ? 6f : 7f);
        // startBlink checks isActive itself, so a recording that starts while the preview is
        // hidden or collapsed only stores its state and leaves the dot hidden.
        startBlink();
    }

    private void hideRecording() {
        recording = false;
        file = null;
        stopBlink();
    }

    /**
     * Case-insensitive match to one of five labels; null and any other value, such as "720p", fall
     * back to "HD".
     */
    private static String resolutionLabel(String resolution) {
        if (resolution == null) {
            return "HD";
        }
        if ("8K".equalsIgnoreCase(resolution)) {
            return "8K";
        }
        if ("4K".equalsIgnoreCase(resolution)) {
            return "4K";
        }
        if ("FHD".equalsIgnoreCase(resolution) || "1080p".equalsIgnoreCase(resolution)) {
            return "FHD";
        }
        if ("SD".equalsIgnoreCase(resolution) || "480p".equalsIgnoreCase(resolution)) {
            return "SD";
        }
        return "HD";
    }

    /**
     * Does nothing while disabled or when the value is unchanged; unlike setVisible, it pushes the
     * new layout to the window.
     */
    private void setExpanded(boolean expanded) {
        if (!enabled || this.expanded == expanded) {
            return;
        }
        this.expanded = expanded;
        applyState(true);
    }

    private void setStorageBarWidth(int widthPx) {
        ViewGroup.LayoutParams barParams = storageBar.getLayoutParams();
        // Out-of-range widths are clamped to 0..maxBarWidth.
        barParams.width = clamp(widthPx, 0, maxBarWidth);
        storageBar.setLayoutParams(barParams);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private boolean isActive() {
        return enabled && expanded && attached && recording;
    }

    private void startBlink() {
        // Removing pending callbacks first keeps at most one blink loop queued, even though
        // applyState and showRecording can both call this.
        handler.removeCallbacks(blinkRunnable);
        if (!isActive()) {
            dotView.setVisibility(View.INVISIBLE);
            return;
        }
        blinkOn = true;
        dotView.setVisibility(View.VISIBLE);
        // Storage is sampled only here, when blinking starts, and not on each blink tick.
        updateStorageIndicator();
        handler.postDelayed(blinkRunnable, 1000L);
    }

    private void stopBlink() {
        handler.removeCallbacks(blinkRunnable);
        dotView.setVisibility(View.INVISIBLE);
    }

    private void updateStorageIndicator() {
        StorageUtils.StorageStats stats = StorageUtils.statsFor(file);
        if (!stats.hasTotal()) {
            percentText.setText(R.string.label_storage_unknown);
            setStorageBarWidth(0);
            return;
        }
        int percent = stats.getPercent();
        percentText.setText(String.format(Locale.US, "%d%%", percent));
        // The bar scales with percent: at 40% and a maxBarWidth of 164, the width is round(65.6) =
        // 66 px.
        setStorageBarWidth(Math.round(maxBarWidth * (percent / 100f)));

        // Three tint bands: 10% or less, 11 to 20%, and above 20%.
        int color = percent <= 10
            ? 0xFFF44764
            : percent <= 20 ? 0xFFFFC547 : 0xFF8CC74D;
        storageBar.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    private void applyState(boolean updateLayout) {
        // When disabled or collapsed, the frame shrinks to 1x1 px and the root becomes fully
        // transparent instead of being removed.
        int sizePx = enabled && expanded ? squareSize : 1;
        ViewGroup.LayoutParams frameParams = previewContainer.getLayoutParams();
        frameParams.width = sizePx;
        frameParams.height = sizePx;
        previewContainer.setLayoutParams(frameParams);
        actionView.setVisibility(enabled && expanded ? View.VISIBLE : View.GONE);
        rootView.setAlpha(enabled && expanded ? 1f : 0f);
        // The listener is called on every applyState, even when the state has not changed.
        listener.onSizeChanged(enabled && expanded, sizePx);
        rootView.requestLayout();
        if (isActive()) {
            startBlink();
        } else {
            stopBlink();
        }
        if (updateLayout) {
            updateLayout();
        }
    }

    private void updateLayout() {
        // Returns silently unless attached and the view is in a window. updateViewLayout throws
        // IllegalArgumentException for a view that the window manager does not hold, and that case
        // marks the view detached so that later calls stop trying.
        if (!attached || windowManager == null || !rootView.isAttachedToWindow()) {
            return;
        }
        try {
            windowManager.updateViewLayout(rootView, layoutParams);
        } catch (IllegalArgumentException ignored) {
            attached = false;
        }
    }

    private Point getScreenSize() {
        // The display size is read on every call, so drag and centering bounds follow the current
        // display size.
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point;
    }

    private void onActionClick(View view) {
        setExpanded(false);
    }
}
