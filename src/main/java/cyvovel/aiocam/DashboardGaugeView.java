/*
 * Draws a ring gauge. setProgress clamps the value and writes it to progress, either at once or
 * through a ValueAnimator whose updates write progress and invalidate. onDraw reads progress to
 * set how far the progress arc sweeps over the full track. Both arcs use arcBounds, a square
 * centred in the padded area and shrunk by one stroke width so the round caps stay inside the
 * view.
 */
package cyvovel.aiocam;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * MainMenu's dashboard gauge: a 270 degree track with an arc over it for the progress, 0 to 1.
 */
public class DashboardGaugeView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final float strokeWidth;
    /**
     * The fraction from 0 to 1 that onDraw shows; only setProgress and its animator write it.
     */
    private float progress;
    /**
     * The running animation, if any, kept so that a later setProgress can cancel it.
     */
    private ValueAnimator animator;

    public DashboardGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // A 10dp stroke, for example 30 px at density 3.
        strokeWidth = 10f * density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(0xFFD5CFD8);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFFD33ADF);
    }

    /**
     * Values outside 0..1 are clamped. Animated changes run from the value shown now, so a new
     * call replaces an animation still running.
     */
    public void setProgress(float value, boolean animated) {
        float target = Math.max(0f, Math.min(1f, value));
        if (animator != null) {
            // Cancelling first stops the old update listener from writing progress over the new
            // animation.
            animator.cancel();
            animator = null;
        }
        if (!animated) {
            progress = target;
            invalidate();
            return;
        }
        // Starts from the value drawn now; for example, going from 0.4 to 0.9, the arc grows
        // through 0.4 to 0.9 over 600 ms.
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(600L);
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /**
     * With wrap_content the gauge is 120dp tall.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps an exact size from the parent, or caps the default at an at-most size;
        // at density 2 the default is 240 px.
        int defaultSize = Math.round(120f * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The square is the smaller padded side minus one stroke width, because a stroke is
        // centred on its path. For example, 240x200 px with no padding and a 30 px stroke gives a
        // 170 px square.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - strokeWidth;
        if (size <= 0f) {
            return;
        }
        // Centres the square in the padded area; in the example, left = (240 − 170) / 2 = 35 and
        // top = (200 − 170) / 2 = 15.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        arcBounds.set(left, top, left + size, top + size);
        // The arc opens at the bottom: it starts at 135 degrees and runs clockwise for 270.
        canvas.drawArc(arcBounds, 135f, 270f, false, trackPaint);
        if (progress > 0f) {
            // The sweep scales with progress from the same start; 0.5 sweeps 135 degrees.
            canvas.drawArc(arcBounds, 135f, 270f * progress, false, progressPaint);
        }
    }
}
