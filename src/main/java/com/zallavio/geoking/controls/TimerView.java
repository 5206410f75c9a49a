/*
 * Shows a countdown as a number of whole seconds, drawn in a custom font over a circle animation.
 * It passes start, pause, resume and stop on to CircleAnimatorView, which calls back timeChanged
 * and timeRanOut. Once less than five seconds remain, it asks the GeoKing application to play a
 * tick sound. It does this once per run and never after StopTimer. The tick is stopped on stop or
 * run-out, and run-out is passed on to the registered TimerViewListener.
 */
package com.zallavio.geoking.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;

public class TimerView extends RelativeLayout implements CircleAnimatorView.CircleAnimatorViewListener {

    private TextView timeLeftTextView;
    private CircleAnimatorView circleView;
    private TimerViewListener listener;
    /**
     * True once the tick sound has been started in the current run, so timeChanged starts it at
     * most once.
     */
    private boolean timePlaying;
    /**
     * Set by StopTimer so that a timeChanged callback arriving after the stop cannot start the
     * tick again; only StartTimer clears it.
     */
    private boolean timeStopped;

    public interface TimerViewListener {
        void timeRanOut();
    }

    public void setEventListener(TimerViewListener listener) {
        this.listener = listener;
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflated without a parent and then added, so the layout_ params on the root of
        // timer_view are not applied.
        RelativeLayout timerView = (RelativeLayout) LayoutInflater.from(context).inflate(
                R.layout.timer_view, null, false);

        addView(timerView);

        Typeface ackbar = Typeface.createFromAsset(context.getAssets(), "fonts/Ackbar.ttf");

        this.timeLeftTextView = (TextView) timerView.findViewById(R.id.timer_time);
        timeLeftTextView.setTypeface(ackbar);

        // Looked up through this view rather than timerView; this only finds it because addView
        // ran first.
        this.circleView = (CircleAnimatorView) findViewById(R.id.timer_circle);
        this.circleView.setEventListener(this);
    }

    public void PauseTimer() {
        this.circleView.PauseTimer();
    }

    public void ResumeTimer() {
        this.circleView.ResumeTimer();
    }

    /**
     * Clears both flags so the tick can play again in the new run.
     */
    public void StartTimer() {
        this.circleView.StartTimer();
        this.timePlaying = false;
        this.timeStopped = false;
    }

    /**
     * Marks the run stopped before stopping the sound, which keeps any later timeChanged from
     * restarting it until the next StartTimer.
     */
    public void StopTimer() {
        this.circleView.StopTimer();
        this.timePlaying = false;
        this.timeStopped = true;
        GeoKing geoKing = (GeoKing)getContext().getApplicationContext();
        geoKing.stopTimeTick();
    }

    public float GetPassedTime() {
        return this.circleView.GetPassedTime();
    }

    // CircleAnimatorViewListener
    public void timeChanged(final long timeLeft) {
        // Example: callbacks at 5200, 4900 and 4800 ms start the tick only at 4900; at 4800
        // timePlaying is already true.
        if (timeLeft < 5000 && this.timePlaying == false && timeStopped == false) {
            this.timePlaying = true;

            GeoKing geoKing = (GeoKing)getContext().getApplicationContext();
            geoKing.playTimeTick();
        }

        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rounds up, so 4100 ms shows 5 and exactly 4000 ms shows 4; any time above zero
                // shows at least 1.
                double time = Math.ceil((float) (timeLeft) / 1000);
                timeLeftTextView.setText("" + (int) time);
            }
        });
    }

    /**
     * The listener is told first, then the tick is stopped and the label forced to 0; timeStopped
     * stays as it was.
     */
    public void timeRanOut() {
        if (this.listener != null) {
            this.listener.timeRanOut();
        }

        this.timePlaying = false;

        GeoKing geoKing = (GeoKing)getContext().getApplicationContext();
        geoKing.stopTimeTick();

        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timeLeftTextView.setText("0");
            }
        });
    }
}
