/*
 * Gives a Button a pressed look and a click sound when a finger goes down, and clicks it on
 * release only if the finger stayed close to where it landed. ACTION_DOWN plays the application's
 * button click, tints the background with translucent black and stores the touch point. ACTION_UP
 * compares the release point with that stored point, may call performClick, and then clears the
 * tint. Returning true consumes every event, so the button's own click detection never runs and
 * performClick here is the only source of clicks.
 */
package com.zallavio.geoking.controls;

import android.graphics.Point;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.zallavio.geoking.application.GeoKing;

public class ButtonPressTouchListener implements View.OnTouchListener {

    /**
     * Written on ACTION_DOWN and read on ACTION_UP; it stays null until the first down event.
     */
    private Point downPoint;

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                Button theButton = (Button) v;

                ((GeoKing)(theButton.getContext().getApplicationContext())).playButtonClick();
                // SRC_ATOP keeps the tint inside the background's opaque pixels, so the drawable's
                // shape shows through darkened.
                theButton.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                theButton.invalidate();

                downPoint = new Point((int)event.getX(), (int)event.getY());

                break;
            }
            case MotionEvent.ACTION_UP: {
                Button theButton = (Button) v;

                Point upPoint = new Point((int)event.getX(), (int)event.getY());
                try {
                    // Both offsets must be under 30 px: down at (100,40) and up at (125,60) gives
                    // 25 and 20 and clicks, while up at (131,40) gives 31 and does not. An
                    // exception here, such as from downPoint being null, is swallowed so the tint
                    // below is still cleared.
                    if (Math.abs(upPoint.x - downPoint.x) < 30 && Math.abs(upPoint.y - downPoint.y) < 30)
                        theButton.performClick();
                }
                catch (Exception e) {

                }

                theButton.getBackground().clearColorFilter();
                theButton.invalidate();

                break;
            }
            // A cancelled gesture (a parent took it over) only clears the press, it never clicks.
            case MotionEvent.ACTION_CANCEL: {
                Button theButton = (Button) v;

                theButton.getBackground().clearColorFilter();
                theButton.invalidate();

                break;
            }
        }

        return true;
    }
}
