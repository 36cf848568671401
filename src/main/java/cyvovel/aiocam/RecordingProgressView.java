/*
 * Circular progress indicator drawn as 100 dots around a ring, one dot per percent.
 * setProgressPercent clamps its input to 0 to 100 and redraws only when the value changes. onDraw
 * colors the first progressPercent dots with the active paint and the rest with the track paint,
 * starting at the top and going clockwise.
 */
package cyvovel.aiocam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public final class RecordingProgressView extends View {
    private static final int TICK_COUNT = 100;
    private final Paint trackPaint;
    private final Paint activePaint;
    private int progressPercent;

    public final void setActiveColor(int color) {
        // When the color is unchanged, it returns early and skips the redraw.
        if (this.activePaint.getColor() == color) {
            return;
        }
        this.activePaint.setColor(color);
        invalidate();
    }

    public final void setProgressPercent(int progress) {
        int clampedProgress = clampPercent(progress);
        if (this.progressPercent == clampedProgress) {
            return;
        }
        this.progressPercent = clampedProgress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // Dot size scales with the view: a 240 px square gives radius 2, and any square under 180
        // px uses the 1.5 px minimum.
        float tickRadius = Math.max(1.5f, Math.min(width, height) / 120.0f);
        // The ring is inset by the dot radius plus 2 px so dots are not clipped at the edge; a 240
        // px view gives 120 - 2 - 2 = 116. A tiny view floors the radius at 0.
        float ringRadius = Math.max(0.0f, (Math.min(width, height) / 2.0f) - tickRadius - 2.0f);
        float centerX = width / 2.0f;
        float centerY = height / 2.0f;

        for (int tickIndex = 0; tickIndex < TICK_COUNT; tickIndex++) {
            // The -90° offset puts dot 0 at the top, and each dot advances 3.6°, which runs
            // clockwise on screen because y grows downward.
            double angle = Math.toRadians((360.0d * tickIndex / TICK_COUNT) + (-90.0d));
            float tickX = centerX + ((float) Math.cos(angle) * ringRadius);
            float tickY = centerY + ((float) Math.sin(angle) * ringRadius);
            // Example: progress 25 fills dots 0 through 24, the top-right quarter.
            Paint tickPaint = tickIndex < progressPercent ? activePaint : trackPaint;
            canvas.drawCircle(tickX, tickY, tickRadius, tickPaint);
        }
    }

    public RecordingProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordingProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(-12771517);
        activePaint.setColor(-2934049);
        // Hidden from accessibility services, so screen readers skip it.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    static int clampPercent(int percent) {
        return Math.max(0, Math.min(100, percent));
    }
}
