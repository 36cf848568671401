/*
 * LinearLayout that makes itself square, with height equal to its measured width, and clips its
 * drawing to its outline.
 */
package cyvovel.aiocam;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLinearLayout extends LinearLayout {
    public SquareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        enableClipToOutline();
    }

    private void enableClipToOutline() {
        setClipToOutline(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures normally to learn the width, then again with that exact width on both axes: 300
        // px wide gives 300 x 300.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int sizeSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        super.onMeasure(sizeSpec, sizeSpec);
    }
}
