package ch.talnofen.pgam.androidautomagic.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

/**
 * Limits its width to 500dp or 90% of the screen width, whichever is smaller.
 */
public class MaxWidthLinearLayout extends LinearLayout {
    public MaxWidthLinearLayout(Context context) {
        super(context);
    }

    public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int mode = MeasureSpec.getMode(widthMeasureSpec);
        // 500dp converted to pixels, e.g. density 2 gives 1000px.
        int maxWidth = (int) (500 * metrics.density);
        // Example: widthPixels 1080 gives a cap of 972, which is below 1000px, so 972 is used.
        if (maxWidth >= metrics.widthPixels * 90 / 100) {
            maxWidth = metrics.widthPixels * 90 / 100;
        }
        final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (mode != MeasureSpec.UNSPECIFIED && parentWidth < maxWidth) {
            maxWidth = parentWidth;
        }
        // The parent's mode is kept and its size is limited to the cap.
        super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, mode), heightMeasureSpec);
    }

}
