/*
 * Measures the frame so its children get the largest box with the set width/height ratio that fits
 * inside the offered size. setAspectRatio stores the ratio and asks for a new layout only when the
 * value changes.
 */
package com.melnovel.sbsvrlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that keeps the width/height ratio set by setAspectRatio inside the space it gets.
 */
public class AspectFrameLayout extends FrameLayout {
    /**
     * Width divided by height. Zero or any negative value leaves measuring to FrameLayout
     * unchanged.
     */
    private double aspectRatio = -1;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double ratio) {
        // Skipping an equal ratio avoids a layout pass that would change nothing.
        if (ratio != aspectRatio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A size of zero, as under an UNSPECIFIED spec, falls through to the unchanged specs.
        if (aspectRatio > 0 && width > 0 && height > 0) {
            // Shrink the side that is too long for the ratio.
            if (width > height * aspectRatio) {
                // Example: a 1920x1000 space with ratio 1.5 gives 1920 > 1500, so the width
                // becomes 1500.
                width = (int) Math.round(height * aspectRatio);
            } else {
                // Example: 1080x1080 with ratio 1.778 keeps the width and sets the height to
                // round(1080 / 1.778) = 607.
                height = (int) Math.round(width / aspectRatio);
            }
            // EXACTLY makes the children measure to the shrunk box instead of the parent's
            // original limit.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
