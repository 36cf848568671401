/*
 * Adds pinch zoom from 1x to 4x and one-finger panning to a media3 PlayerView by scaling and
 * translating its video TextureView; with any other surface type nothing zooms. dispatchTouchEvent
 * sees every event first: it feeds the ScaleGestureDetector, starts a pan once a single zoomed
 * pointer passes the touch slop, and marks the gesture active so onInterceptTouchEvent and
 * onTouchEvent claim the rest. applyTransform clamps zoomScale, panX and panY and writes them to
 * the view.
 */
package cyvovel.aiocam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;

public final class ZoomablePlayerView extends PlayerView {

    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;

    /**
     * Kept between 1 and 4; values up to 1.01 snap back to exactly 1 with the pan cleared.
     */
    private float zoomScale = 1f;
    private float panX;
    private float panY;
    /**
     * downX and downY mark where the current single-pointer segment began, for the slop test;
     * lastX and lastY hold the previous point so each move pans by its delta.
     */
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;
    private boolean panAllowed;
    private boolean touchedControls;
    private boolean gestureActive;

    public ZoomablePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomablePlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            @Override
            public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
                // Without a TextureView there is nothing to transform, so the pinch is declined.
                if (getVideoTextureView() == null) return false;
                gestureActive = true;
                dragging = false;
                requestParentDisallowIntercept(true);
                return true;
            }

            @Override
            public boolean onScale(@NonNull ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (!Float.isFinite(factor) || factor <= 0f) return false;
                float previousScale = zoomScale;
                float nextScale = clampZoom(previousScale * factor, 1f, 4f);
                // Returning true when the scale is pinned at a limit tells the detector the event
                // was handled, so pinch movement does not build up past 4x and reversing direction
                // zooms out at once.
                if (Math.abs(nextScale - previousScale) < 0.0001f) return true;
                // The pan is adjusted before zoomScale changes, since the focus math reads the
                // view's current transform at the previous scale.
                zoomAroundFocus(previousScale, nextScale, detector.getFocusX(), detector.getFocusY());
                zoomScale = nextScale;
                applyTransform();
                return true;
            }

            @Override
            public void onScaleEnd(@NonNull ScaleGestureDetector detector) {
                if (zoomScale <= 1.01f) {
                    zoomScale = 1f;
                    panX = 0f;
                    panY = 0f;
                    applyTransform();
                }
            }
        });
    }

    public boolean isZoomed() {
        return zoomScale > 1.01f;
    }

    public void resetZoom() {
        zoomScale = 1f;
        panX = 0f;
        panY = 0f;
        gestureActive = false;
        dragging = false;
        panAllowed = false;
        applyTransform();
    }

    @Nullable
    private TextureView getVideoTextureView() {
        View surfaceView = getVideoSurfaceView();
        if (surfaceView instanceof TextureView) return (TextureView) surfaceView;
        return null;
    }

    private void applyTransform() {
        TextureView textureView = getVideoTextureView();
        if (textureView == null) return;
        if (zoomScale <= 1.01f) {
            zoomScale = 1f;
            panX = 0f;
            panY = 0f;
        }
        int width = textureView.getWidth();
        int height = textureView.getHeight();
        // An unmeasured view keeps the new values without applying them; onSizeChanged reapplies
        // them once the size is known.
        if (width <= 0 || height <= 0) return;
        // Panning is limited so the scaled video never leaves its bounds.
        float maxPanX = width * (zoomScale - 1f) / 2f;
        float maxPanY = height * (zoomScale - 1f) / 2f;
        // For example, a width of 1000 px at 2x allows panX from -500 to 500.
        panX = clamp(panX, -maxPanX, maxPanX);
        panY = clamp(panY, -maxPanY, maxPanY);
        textureView.setPivotX(width / 2f);
        textureView.setPivotY(height / 2f);
        textureView.setScaleX(zoomScale);
        textureView.setScaleY(zoomScale);
        textureView.setTranslationX(panX);
        textureView.setTranslationY(panY);
    }

    // Adjusts the pan so that the gesture focus point stays in place while the scale changes.
    private void zoomAroundFocus(float previousScale, float nextScale, float focusX, float focusY) {
        TextureView textureView = getVideoTextureView();
        if (textureView == null || textureView.getWidth() <= 0 || textureView.getHeight() <= 0) return;
        int[] playerLocation = new int[2];
        int[] textureLocation = new int[2];
        getLocationInWindow(playerLocation);
        textureView.getLocationInWindow(textureLocation);
        float windowFocusX = playerLocation[0] + focusX;
        float windowFocusY = playerLocation[1] + focusY;
        // The window location includes the current zoom and pan, which are taken back out, so the
        // focus is measured from where the untransformed view lies.
        float localFocusX = windowFocusX - (textureLocation[0] - textureView.getTranslationX()
                - textureView.getPivotX() * (1f - textureView.getScaleX()));
        // With pivot p, scale s and translation t, a view appears at its untransformed position
        // plus t + p(1 - s), which is the amount removed here.
        float localFocusY = windowFocusY - (textureLocation[1] - textureView.getTranslationY()
                - textureView.getPivotY() * (1f - textureView.getScaleY()));
        float pivotX = textureView.getWidth() / 2f;
        float pivotY = textureView.getHeight() / 2f;
        float scaleChange = nextScale / previousScale;
        // A focus at offset d from the centre shows the content point at offset (d - pan) /
        // previous scale, so the new pan is d minus that times the new scale. Width 1000, pan 0,
        // focus at x 700, zoom 1 to 2: pan becomes 200 - 200 * 2 = -200.
        panX = (localFocusX - pivotX) - ((localFocusX - pivotX) - panX) * scaleChange;
        panY = (localFocusY - pivotY) - ((localFocusY - pivotY) - panY) * scaleChange;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clampZoom(float value, float min, float max) {
        return clamp(value, min, max);
    }

    private boolean hitsControls(float x, float y) {
        // exo_controller is PlayerView's control view; a hidden controller counts as no hit.
        View controls = findViewById(androidx.media3.ui.R.id.exo_controller);
        if (controls == null || controls.getVisibility() != VISIBLE) return false;
        int[] location = new int[2];
        getLocationInWindow(location);
        return hitTestClickable(controls, controls, location[0] + x, location[1] + y);
    }

    // Looks for a visible, interactive descendant of root under the given window coordinates.
    private boolean hitTestClickable(View root, View view, float rawX, float rawY) {
        if (view.getVisibility() != VISIBLE || view.getAlpha() <= 0f) return false;
        int[] location = new int[2];
        view.getLocationInWindow(location);
        if (rawX < location[0] || rawX > location[0] + view.getWidth()) return false;
        if (rawY < location[1] || rawY > location[1] + view.getHeight()) return false;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                if (hitTestClickable(root, group.getChildAt(i), rawX, rawY)) return true;
            }
        }
        // The root itself is never a hit, so only an interactive control inside the controller,
        // not the controller container, blocks panning.
        return view != root && (view.isClickable() || view.isLongClickable() || view.isFocusable());
    }

    private void requestParentDisallowIntercept(boolean disallow) {
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(disallow);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            gestureActive = false;
            dragging = false;
            lastX = downX = event.getX();
            lastY = downY = event.getY();
            touchedControls = hitsControls(event.getX(), event.getY());
            // panAllowed is decided once per down: a touch that is not zoomed, or that lands on a
            // control, does not pan.
            panAllowed = isZoomed() && !touchedControls;
            // While zoomed the parent is asked at once not to intercept, so a scrolling or paging
            // parent cannot take the touch before panning starts.
            if (isZoomed()) requestParentDisallowIntercept(true);
        }
        scaleDetector.onTouchEvent(event);
        if (event.getPointerCount() > 1) {
            gestureActive = true;
            dragging = false;
            requestParentDisallowIntercept(true);
        } else if (action == MotionEvent.ACTION_MOVE && panAllowed && !scaleDetector.isInProgress()) {
            float x = event.getX();
            float y = event.getY();
            if (!dragging) {
                float dx = x - downX;
                float dy = y - downY;
                // Squared distances avoid a square root: with a slop of 8 px the finger must move
                // more than 8 px, a squared distance above 64.
                if (dx * dx + dy * dy > touchSlop * touchSlop) {
                    dragging = true;
                    gestureActive = true;
                }
            }
            if (dragging) {
                panX += x - lastX;
                panY += y - lastY;
                applyTransform();
            }
            lastX = x;
            lastY = y;
        }
        if (action == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() > 1) {
            // The pointer count still includes the lifted pointer, so another pointer's index is
            // chosen and pan tracking restarts from its position so the video does not jump.
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            if (remaining < event.getPointerCount()) {
                lastX = downX = event.getX(remaining);
                lastY = downY = event.getY(remaining);
                panAllowed = isZoomed();
                dragging = false;
            }
        }
        // Read before the up or cancel reset below, so the event that ends an active gesture is
        // still reported as consumed.
        boolean consumed = gestureActive;
        boolean handled = super.dispatchTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            requestParentDisallowIntercept(false);
            gestureActive = false;
            dragging = false;
            panAllowed = false;
            touchedControls = false;
        }
        return consumed || handled;
    }

    @Override
    protected void onDetachedFromWindow() {
        resetZoom();
        requestParentDisallowIntercept(false);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (gestureActive) return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureActive) return true;
        return super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so it runs after the current layout pass, when the texture view has its new size;
        // the clamp limits depend on that size.
        if (w != oldw || h != oldh) post(this::applyTransform);
    }
}
