package com.zallavio.geoking.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Arc that grows clockwise from the top with a percentage, drawn as CircleAnimatorView draws its
 * arc (its timer is never started here). The number itself is a separate TextView.
 */
public class ProgressCircle extends CircleAnimatorView {

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes 0 to 100; 25 draws a quarter circle.
     */
    public void SetProgress(int percent) {
        // Multiplying before dividing keeps integer precision: 25 gives 25 * 36 / 10 = 90 degrees,
        // and 100 gives 360.
        mSweepAngle = percent * 36 / 10;
        invalidate();
    }
}
