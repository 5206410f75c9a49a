/*
 * Draws a countdown ring that grows clockwise from twelve o'clock as a background thread advances
 * time. Each step the thread sleeps updateTime ms, adds that to passedTime and angleStep to the
 * sweep, reports the remaining ms to the listener, and posts invalidate to the UI thread. The run
 * ends with timeRanOut once the arc or the time is full. Pause and Stop only raise shouldStop,
 * which the loop checks once per step. The context must be an Activity, because redraws are posted
 * through runOnUiThread.
 */
package com.zallavio.geoking.controls;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zallavio.geoking.R;

public class CircleAnimatorView extends View {

    /**
     * Both callbacks run on the timer thread, not the UI thread.
     */
    public interface CircleAnimatorViewListener {
        public void timeChanged(long remainingTime);
        public void timeRanOut();
    }

    /**
     * Set by PauseTimer and StopTimer, and cleared by the thread itself once it leaves its loop.
     */
    private boolean shouldStop;
    private int updateTime;
    private int angleStep;
    private int time;
    private CircleAnimatorViewListener listener;

    Path mOuterCirclePath = new Path();
    final RectF mOval = new RectF();
    int mSweepAngle = 0;
    int mStartAngle = -90;

    private int passedTime;

    public CircleAnimatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().
                obtainStyledAttributes(attrs, R.styleable.TimerView, 0, 0);

        updateTime = 100;

        try {
            // Reads the first TimerView attribute as the duration in seconds, defaulting to 15.
            time = a.getInt(0, 15);
        } finally {
            a.recycle();
        }

        // Integer division: time 15 gives 15000/100 = 150 steps and 360/150 = 2 degrees, so the
        // arc reaches 300 when time runs out and is then forced to 360. Any time above 36 s gives
        // a step of 0, and time must be positive to avoid dividing by zero.
        angleStep = 360 / ((time*1000) / updateTime);
    }

    public void setEventListener(CircleAnimatorViewListener _listener) {
        listener = _listener;
    }

    /**
     * Resets progress and posts a redraw of the empty ring before a new thread starts counting.
     */
    public void StartTimer() {
        mSweepAngle = 0;
        shouldStop = false;
        passedTime = 0;

        ((Activity)getContext()).runOnUiThread(new Runnable(){
            public void run(){
                invalidate();
            }
        });

        startTimer();
    }

    public void PauseTimer() {
        shouldStop = true;
    }

    /**
     * Starts a thread only while shouldStop is false, which holds again once a paused thread has
     * left its loop and reset the flag.
     */
    public void ResumeTimer() {
        if (shouldStop == false)
            startTimer();
    }

    public void StopTimer() {
        shouldStop = true;
    }

    /**
     * Clamps to the full duration and converts to seconds, so 4300 ms returns 4.3.
     */
    public float GetPassedTime() {
        if (passedTime > time*1000)
            passedTime = time*1000;
        return (float)passedTime / 1000;
    }

    private void startTimer() {
        (new Thread(new Runnable () {
            @Override
            public void run() {
                while (shouldStop == false) {
                    if (mSweepAngle < 360 && passedTime < time*1000 ) {
                        try {
                            Thread.sleep(updateTime);
                        } catch (InterruptedException e) {
                            return;
                        }

                        passedTime += updateTime;
                        mSweepAngle += angleStep;

                        if (listener != null)
                            listener.timeChanged((time*1000) - passedTime);

                        ((Activity)getContext()).runOnUiThread(new Runnable(){
                            public void run(){
                                invalidate();
                            }
                        });
                    }
                    else {
                        // Pins the time and the arc to full before the last redraw, so
                        // GetPassedTime reports the whole duration.
                        passedTime = time*1000;
                        if (listener != null)
                            listener.timeRanOut();
                        mSweepAngle = 360;
                        ((Activity)getContext()).runOnUiThread(new Runnable(){
                            public void run(){
                                invalidate();
                            }
                        });
                        return;
                    }
                }
                ((Activity)getContext()).runOnUiThread(new Runnable(){
                    public void run(){
                        invalidate();
                    }
                });
                // Cleared after the loop so that ResumeTimer can start a fresh thread.
                shouldStop = false;
            } })).start();
    }

    /**
     * The arc starts at -90 degrees, which is twelve o'clock, and sweeps clockwise by mSweepAngle.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Instantiate a new Paint object
        // and set some of its parameters.
        Paint circlePaint = new Paint();
        circlePaint.setColor(0xFF365459);
        // The stroke is 10% of the width, and the oval is inset to 7% and 92% of the view so the
        // thick stroke stays inside the bounds.
        circlePaint.setStrokeWidth(getWidth() * 0.1f);
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeCap(Paint.Cap.ROUND);
        circlePaint.setStyle(Paint.Style.STROKE);

        final int padding = (int)(getWidth() * 0.07);
        final int padding2 = (int)(getWidth() * 0.92);

        // Arc provides the circle with rounded borders
        mOval.set(padding, padding, padding2, (int)(getHeight() * 0.92));

        // Draw the arc segment
        canvas.drawArc(mOval, mStartAngle, mSweepAngle, false, circlePaint);
    }
}
