package com.zallavio.geoking.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Arc that grows clockwise from the top with a percentage, drawn like CircleAnimatorView. The
 * number itself is a separate TextView.
 */
public class ProgressCircle extends View {

    private int progress;
    final RectF mOval = new RectF();

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes 0 to 100; 25 draws a quarter circle.
     */
    public void SetProgress(int percent) {
        progress = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint circlePaint = new Paint();
        circlePaint.setColor(0xFF365459);
        circlePaint.setStrokeWidth(getWidth() * 0.1f);
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeCap(Paint.Cap.ROUND);
        circlePaint.setStyle(Paint.Style.STROKE);

        final int padding = (int)(getWidth() * 0.07);
        final int padding2 = (int)(getWidth() * 0.92);
        mOval.set(padding, padding, padding2, (int)(getHeight() * 0.92));

        canvas.drawArc(mOval, -90, progress * 3.6f, false, circlePaint);
    }
}
