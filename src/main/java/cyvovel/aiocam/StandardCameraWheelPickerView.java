/*
 * A vertical wheel picker that draws string entries around the selected one, between two divider
 * lines. A drag moves scrollOffset, the visual shift of the list from its resting position. On
 * release, a tap steps one entry and a drag settles on the nearest entry; a fling can add one
 * step. Both routes go through animateToIndex, which sets selectedIndex at once and animates
 * scrollOffset back to 0. notifiedIndex records what the listener last heard, so the tick and
 * callback come only when an animation finishes uncancelled on a new entry. setItems resets
 * everything without notifying.
 */
package cyvovel.aiocam;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

public final class StandardCameraWheelPickerView extends View {
    public interface OnSelectionChangedListener {
        void onSelectionChanged(int index);
    }

    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Distance between neighbouring entry centres: 43dp, converted with density.
     */
    private final float itemHeight;
    private final float dividerHalfWidth;
    private final float touchSlop;
    private final float minFlingVelocity;
    /**
     * Never null. An empty array means nothing is drawn and touches are ignored.
     */
    private String[] items = new String[0];
    private int selectedIndex;
    // The index the listener last heard of, or that setItems gave.
    private int notifiedIndex;
    /**
     * Added to every entry's centre when drawing. A positive value shifts the list down, toward
     * earlier entries being centred.
     */
    private float scrollOffset;
    /**
     * Only updated once dragging starts, so the first move past the slop applies the whole
     * distance since touch-down.
     */
    private float lastTouchY;
    private boolean dragging;
    private VelocityTracker velocityTracker;
    private ValueAnimator scrollAnimator;
    private OnSelectionChangedListener listener;

    public StandardCameraWheelPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StandardCameraWheelPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        // Text sizes use scaledDensity, so they follow the user's font scale; the other sizes use
        // plain density.
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        itemHeight = 43.0f * density;
        dividerHalfWidth = 70.0f * density;

        selectedPaint.setColor(Color.WHITE);
        selectedPaint.setTextAlign(Paint.Align.CENTER);
        selectedPaint.setTextSize(20.0f * scaledDensity);
        selectedPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));

        unselectedPaint.setColor(Color.argb(107, 219, 199, 224));
        unselectedPaint.setTextAlign(Paint.Align.CENTER);
        unselectedPaint.setTextSize(17.0f * scaledDensity);
        unselectedPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        dividerPaint.setColor(Color.argb(133, 181, 74, 194));
        dividerPaint.setStrokeWidth(Math.max(1.0f, density));

        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        setClickable(true);
        setFocusable(true);
    }

    /**
     * Null entries become "". The index is clamped; for example, initialIndex 7 with 3 entries
     * gives 2. Null or empty values give index 0. Setting notifiedIndex means the initial choice
     * is never reported. Cancelling any running animation resets the offset through its end
     * callback, without notifying.
     */
    public void setItems(CharSequence[] values, int initialIndex) {
        if (values == null || values.length == 0) {
            items = new String[0];
            selectedIndex = 0;
        } else {
            items = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                items[i] = values[i] == null ? "" : values[i].toString();
            }
            selectedIndex = clampIndex(initialIndex, 0, items.length - 1);
        }
        notifiedIndex = selectedIndex;
        scrollOffset = 0.0f;
        cancelScrollAnimator();
        invalidate();
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator and returns the pooled tracker so neither outlives the view.
        cancelScrollAnimator();
        recycleVelocityTracker();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items.length == 0) {
            return;
        }

        // The dividers sit 22dp above and below the centre and span 70dp on each side, framing the
        // selected slot.
        float centerX = getWidth() / 2.0f;
        float centerY = getHeight() / 2.0f;
        float indicatorOffset = 22.0f * getResources().getDisplayMetrics().density;
        canvas.drawLine(centerX - dividerHalfWidth, centerY - indicatorOffset,
                centerX + dividerHalfWidth, centerY - indicatorOffset, dividerPaint);
        canvas.drawLine(centerX - dividerHalfWidth, centerY + indicatorOffset,
                centerX + dividerHalfWidth, centerY + indicatorOffset, dividerPaint);

        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        for (int i = 0; i < items.length; i++) {
            // Example: with itemHeight 86px, selectedIndex 2, entry 3 and scrollOffset -10, the
            // entry's centre is centerY+76. The bold paint stays on selectedIndex during a drag,
            // even when another entry passes the centre.
            float itemCenterY = centerY + ((i - selectedIndex) * itemHeight) + scrollOffset;
            Paint paint = i == selectedIndex ? selectedPaint : unselectedPaint;
            // Skips entries whose centre lies more than one text size outside the view.
            if (itemCenterY < -paint.getTextSize() || itemCenterY > getHeight() + paint.getTextSize()) {
                continue;
            }
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Shifts the baseline by half of ascent plus descent so the glyphs are centred
            // vertically on itemCenterY.
            float baseline = itemCenterY - (metrics.ascent + metrics.descent) / 2.0f;
            canvas.drawText(items[i], centerX, baseline, paint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || items.length == 0) {
            return false;
        }

        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                cancelScrollAnimator();
                ensureVelocityTracker();
                velocityTracker.addMovement(event);
                lastTouchY = event.getY();
                dragging = false;
                // Stops scrolling parents from taking the vertical drag. UP and CANCEL hand
                // interception back to the parent.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                ensureVelocityTracker();
                velocityTracker.addMovement(event);
                float deltaY = event.getY() - lastTouchY;
                // Dragging starts once the finger has moved touchSlop from the down position.
                // Moves smaller than that leave the list still.
                if (!dragging && Math.abs(deltaY) >= touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    scrollOffset = clampOffset(scrollOffset + deltaY);
                    lastTouchY = event.getY();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                ensureVelocityTracker();
                velocityTracker.addMovement(event);
                // Units of 1000 give pixels per second, the same unit as minFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityY = velocityTracker.getYVelocity();
                recycleVelocityTracker();
                getParent().requestDisallowInterceptTouchEvent(false);
                if (!dragging) {
                    performClick();
                    handleTap(event.getY());
                } else {
                    // The release velocity can add one step in settleToNearestItem.
                    settleToNearestItem(velocityY, true);
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                recycleVelocityTracker();
                getParent().requestDisallowInterceptTouchEvent(false);
                dragging = false;
                // The false flag reaches animateToIndex as notifyListener. A cancelled gesture
                // therefore still animates to the nearest entry but gives no tick or callback; a
                // later finished change reports it instead.
                settleToNearestItem(0.0f, false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * A tap more than half an item above the centre selects the previous entry; below that band,
     * the next; inside it, the current one. Because the start offset is 0, the list jumps at once
     * and the 160ms animation only delays the tick and the callback.
     */
    private void handleTap(float y) {
        float centerY = getHeight() / 2.0f;
        int newIndex = selectedIndex;
        if (y < centerY - itemHeight / 2.0f) {
            newIndex--;
        } else if (y > centerY + itemHeight / 2.0f) {
            newIndex++;
        }
        animateToIndex(clampIndex(newIndex, 0, items.length - 1), 0.0f, true);
    }

    private void settleToNearestItem(float velocityY, boolean animate) {
        // Example: itemHeight 86 and offset -130 give round(1.51) = 2, so the target is two
        // entries later. When the offset rounds to 0, a fast upward fling (negative velocity)
        // gives +1 and a fast downward one gives -1.
        int delta = Math.round(-scrollOffset / itemHeight);
        if (delta == 0 && Math.abs(velocityY) >= minFlingVelocity) {
            delta = velocityY < 0.0f ? 1 : -1;
        }
        int targetIndex = clampIndex(selectedIndex + delta, 0, items.length - 1);
        // Rebases the offset onto the new index so nothing moves on screen at the switch. For
        // example, -130 + 2*86 = 42, which then animates to 0. At the ends, clamping keeps the
        // index, so the offset simply springs back.
        float animationStartOffset = scrollOffset + ((targetIndex - selectedIndex) * itemHeight);
        animateToIndex(targetIndex, animationStartOffset, animate);
    }

    /**
     * selectedIndex changes immediately, and the animation only removes the visual offset. The
     * tick and the listener fire only after an uncancelled finish on an index the listener has
     * not heard of yet, so a change whose animation was cancelled is reported by the next one.
     */
    private void animateToIndex(int targetIndex, float startOffset, boolean notifyListener) {
        // Captured now and compared with selectedIndex at the end, so a round trip that lands back
        // on the reported entry stays silent.
        int previousIndex = notifiedIndex;
        selectedIndex = targetIndex;
        // Cancelling the old animator runs its end callback, which zeroes scrollOffset before the
        // new animation starts from startOffset.
        cancelScrollAnimator();

        scrollAnimator = ValueAnimator.ofFloat(startOffset, 0.0f);
        scrollAnimator.setDuration(160L);
        scrollAnimator.setInterpolator(new DecelerateInterpolator());
        scrollAnimator.addUpdateListener(this::onScrollAnimationUpdate);
        scrollAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs on both a cancel and a finish, so the list always comes to rest at its
                // slot.
                scrollOffset = 0.0f;
                invalidate();
                if (!cancelled && notifyListener && previousIndex != selectedIndex) {
                    notifiedIndex = selectedIndex;
                    performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                    if (listener != null) {
                        listener.onSelectionChanged(selectedIndex);
                    }
                }
            }
        });
        scrollAnimator.start();
    }

    private void onScrollAnimationUpdate(ValueAnimator animation) {
        scrollOffset = (float) animation.getAnimatedValue();
        invalidate();
    }

    private void cancelScrollAnimator() {
        if (scrollAnimator != null) {
            // Cancelling first and then nulling means a later cancel or a new animation never
            // touches the old animator.
            scrollAnimator.cancel();
            scrollAnimator = null;
        }
    }

    /**
     * Lets a drag reach the first or last entry plus 35% of an item more. For example, with 5
     * entries, selectedIndex 1 and itemHeight 86, the range is -288.1 to 116.1.
     */
    private float clampOffset(float value) {
        float beforeDistance = selectedIndex * itemHeight;
        float afterDistance = (items.length - 1 - selectedIndex) * itemHeight;
        float overscroll = itemHeight * 0.35f;
        return Math.max(-afterDistance - overscroll, Math.min(beforeDistance + overscroll, value));
    }

    /**
     * The tracker is taken from the pool lazily, on touch-down or move, and is returned on
     * release, on cancel or on detach.
     */
    private void ensureVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private static int clampIndex(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
