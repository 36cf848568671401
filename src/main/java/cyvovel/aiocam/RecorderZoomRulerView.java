/*
 * Horizontal ruler of 33 ticks that lets the user pick a zoom level by touch. valueToFraction and
 * fractionToZoom map between zoom and position logarithmically and are inverses over the clamped
 * range. zoomToTick rounds a zoom to a tick index from 0 to 32, which is used both to highlight
 * the active tick and to decide when to play a haptic tick. setZoomRange sets the range and value
 * without notifying anyone. Touch input updates the zoom, redraws and notifies the listener, and
 * only lift or cancel is reported as fromUser true.
 */
package cyvovel.aiocam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

public final class RecorderZoomRulerView extends View {
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These defaults make the range a single point, so until setZoomRange is called every touch
     * yields zoom 1.0.
     */
    private float minZoom = 1.0f;
    private float maxZoom = 1.0f;
    private float zoom = 1.0f;
    private OnZoomChangeListener listener;
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    // Logarithmic mapping so each tick covers the same zoom ratio.
    static float valueToFraction(float value, float minimum, float maximum) {
        // The minimum is floored at 0.1 so the logarithm stays finite, and a maximum below the
        // minimum collapses the range to a point, which is reported as fraction 0.
        float safeMinimum = Math.max(0.1f, minimum);
        float safeMaximum = Math.max(safeMinimum, maximum);
        if (safeMaximum == safeMinimum) {
            return 0.0f;
        }
        // Example: on the range 1 to 8, value 2 gives log 2 / log 8 = 1/3 and value 4 gives 2/3.
        return (float) (Math.log(clamp(value, safeMinimum, safeMaximum) / safeMinimum) / Math.log(safeMaximum / safeMinimum));
    }

    private void notifyZoomChanged(boolean userChanged) {
        OnZoomChangeListener listener = this.listener;
        if (listener != null) {
            listener.onZoomChanged(this.zoom, userChanged);
        }
    }

    static float fractionToZoom(float fraction, float minimum, float maximum) {
        float safeMinimum = Math.max(0.1f, minimum);
        float safeMaximum = Math.max(safeMinimum, maximum);
        if (safeMaximum == safeMinimum) {
            return safeMinimum;
        }
        // Example: fraction 1/3 on the range 1 to 8 gives 1 × 8^(1/3) = 2. Touches past either
        // edge yield fractions outside 0 to 1, and these are clamped to the ends.
        return (float) (safeMinimum * Math.pow(safeMaximum / safeMinimum, clamp(fraction, 0.0f, 1.0f)));
    }

    private int zoomToTick(float zoomValue) {
        // Example: on the range 1 to 8, zoom 2 gives fraction 1/3; 1/3 × 32 ≈ 10.67, which rounds
        // to tick 11.
        return Math.round(valueToFraction(zoomValue, this.minZoom, this.maxZoom) * 32.0f);
    }

    private void updateFromTouch(float touchX, boolean userChanged) {
        float left = getPaddingLeft();
        // Travel is at least 1 px, so a view no wider than its padding never divides by zero or by
        // a negative width.
        float travel = Math.max(1.0f, (getWidth() - getPaddingRight()) - left);
        float nextZoom = fractionToZoom((touchX - left) / travel, this.minZoom, this.maxZoom);
        // Haptic feedback fires only when the highlighted tick changes, not on every move event.
        if (zoomToTick(this.zoom) != zoomToTick(nextZoom)) {
            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        }
        this.zoom = nextZoom;
        invalidate();
        notifyZoomChanged(userChanged);
    }

    void setZoomRange(float minimum, float maximum, float value) {
        this.minZoom = Math.max(0.1f, minimum);
        this.maxZoom = Math.max(this.minZoom, maximum);
        this.zoom = clamp(value, this.minZoom, this.maxZoom);
        invalidate();
    }

    float getZoom() {
        return this.zoom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float width = Math.max(1.0f, right - left);
        float centerY = getHeight() / 2.0f;
        int activeTick = zoomToTick(this.zoom);
        this.tickPaint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < 33; i++) {
            // Tick i sits at fraction i/32, so tick 0 is at the left padding edge and tick 32 is
            // at the right.
            float x = left + ((i / 32.0f) * width);
            boolean active = i == activeTick;
            // The active tick is the tallest; among the other ticks, every fourth is a taller
            // major mark.
            float tickHeight = dpToPx(active ? 30.0f : i % 4 == 0 ? 22.0f : 16.0f);
            this.tickPaint.setColor(active ? -2934049 : -855638017);
            this.tickPaint.setStrokeWidth(active ? dpToPx(3.0f) : dpToPx(2.0f));
            canvas.drawLine(x, centerY - (tickHeight / 2.0f), x, centerY + (tickHeight / 2.0f), this.tickPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture while the finger is on the
                // ruler.
                getParent().requestDisallowInterceptTouchEvent(true);
                updateFromTouch(event.getX(), false);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getX(), false);
                return true;
            case MotionEvent.ACTION_UP:
                updateFromTouch(event.getX(), true);
                getParent().requestDisallowInterceptTouchEvent(false);
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                // On cancel the zoom stays where the last move left it, and the listener is told
                // that the gesture ended.
                notifyZoomChanged(true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        // super runs any click listener and sends the accessibility click event; true is returned
        // regardless.
        super.performClick();
        return true;
    }

    void setOnZoomChangeListener(OnZoomChangeListener listener) {
        this.listener = listener;
    }

    public RecorderZoomRulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecorderZoomRulerView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        setFocusable(true);
        setClickable(true);
    }

    interface OnZoomChangeListener {
        void onZoomChanged(float value, boolean fromUser);
    }
}
