/*
 * A ScrollView for one child that limits its own height to 55% of the screen height. When the
 * parent's height spec is bounded, that cap is also held to the space the spec allows after
 * subtracting an ancestor button panel's extra height. The child is given full width and its
 * natural height, so text taller than the cap scrolls inside the view. createMessageView builds a
 * padded message TextView and wraps it; DialogBuilders uses the result as a dialog's content view.
 */
package cyvovel.aiocam;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

final class ContentScrollView extends ScrollView {
    /**
     * Fading is disabled, so the scrollbar stays visible. fillViewport is off, so a short child
     * keeps its own height rather than stretching.
     */
    ContentScrollView(Context context) {
        super(context);
        setVerticalScrollBarEnabled(true);
        setScrollbarFadingEnabled(false);
        setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
        setFillViewport(false);
    }

    static ContentScrollView wrapInScrollView(Context context, View view) {
        ContentScrollView scrollView = new ContentScrollView(context);
        scrollView.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    /**
     * The padding is 24dp across and 8dp up and down, converted with density. For example, at
     * density 2.0 this is 48px and 16px.
     */
    static View createMessageView(Context context, CharSequence message) {
        TextView messageView = new TextView(context);
        messageView.setId(android.R.id.message);
        TextViewCompat.setTextAppearance(messageView, androidx.appcompat.R.style.TextAppearance_AppCompat_Subhead);
        messageView.setText(message);

        float density = context.getResources().getDisplayMetrics().density;
        int horizontal = Math.round(24.0f * density);
        int vertical = Math.round(8.0f * density);
        messageView.setPadding(horizontal, vertical, horizontal, vertical);
        return wrapInScrollView(context, messageView);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Worked example: 800dp at density 2.0 gives 1600px, so the cap is 880px. A screenHeightDp
        // of 0 falls back to the display's pixel height. The Math.max keeps the cap at 1px or
        // more.
        float density = getResources().getDisplayMetrics().density;
        int screenHeightDp = getResources().getConfiguration().screenHeightDp;
        int screenHeightPx = Math.round(screenHeightDp * density);
        if (screenHeightPx <= 0) {
            screenHeightPx = getResources().getDisplayMetrics().heightPixels;
        }
        int maximumHeight = Math.max(1,
                Math.round(screenHeightPx * 0.55f));
        // Under a bounded spec, the cap also shrinks by how far the nearest ancestor's buttonPanel
        // exceeds its minimum height. It never goes below 0.
        if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
            int availableHeight = Math.max(0,
                    MeasureSpec.getSize(heightSpec) - buttonPanelExtraHeight());
            maximumHeight = Math.min(maximumHeight, availableHeight);
        }

        // The child is always measured AT_MOST the cap, so shorter content wraps and longer
        // content scrolls.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                maximumHeight, MeasureSpec.AT_MOST));
    }

    /**
     * Walks up through View ancestors. findViewById searches each ancestor's whole subtree, and
     * the first match found ends the walk. The method uses the panel's measured height from its
     * last measure pass, and gives 0 when no panel is found.
     */
    private int buttonPanelExtraHeight() {
        ViewParent parent = getParent();
        while (parent instanceof View) {
            View buttonPanel = ((View) parent).findViewById(androidx.appcompat.R.id.buttonPanel);
            if (buttonPanel != null) {
                return Math.max(0, buttonPanel.getMeasuredHeight() - measureMinHeight(buttonPanel));
            }
            parent = parent.getParent();
        }
        return 0;
    }

    /**
     * Follows a chain of single-child groups until it finds a positive minimum height. For
     * example, a panel with no minimum that wraps one child with a 48px minimum gives 48. A group
     * with several children and no minimum of its own gives 0.
     */
    private static int measureMinHeight(View view) {
        if (view.getMinimumHeight() > 0) {
            return view.getMinimumHeight();
        }
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() == 1) {
            return measureMinHeight(((ViewGroup) view).getChildAt(0));
        }
        return 0;
    }
}
