/*
 * Gives a RelativeLayout a pressed look and a click sound when a finger goes down, and clicks it
 * on release only if the finger stayed close to where it landed. ACTION_DOWN plays the
 * application's button click, darkens the layout's background and stores the touch point.
 * ACTION_UP measures how far the finger moved, may call performClick, and clears the tint.
 * Returning true consumes every event, so the layout's own click detection never runs and child
 * views do not get later events of the gesture.
 */
package com.zallavio.geoking.controls;

import android.graphics.Point;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.zallavio.geoking.application.GeoKing;

public class RelativeLayoutPressTouchListener implements View.OnTouchListener {

    private Point downPoint;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                RelativeLayout theBackground = (RelativeLayout) v;

                ((GeoKing)(theBackground.getContext().getApplicationContext())).playButtonClick();
                // The layout must have a background drawable to take the tint.
                theBackground.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                theBackground.invalidate();

                downPoint = new Point((int)event.getX(), (int)event.getY());

                break;
            }
            case MotionEvent.ACTION_UP: {
                RelativeLayout theBackground = (RelativeLayout) v;

                Point upPoint = new Point((int)event.getX(), (int)event.getY());
                try {
                    // Both offsets must be under 30 px: a release 29 px to the side clicks, 30 px
                    // does not. An exception, such as from a null downPoint, is swallowed so the
                    // tint is still cleared.
                    if (Math.abs(upPoint.x - downPoint.x) < 30 && Math.abs(upPoint.y - downPoint.y) < 30)
                        theBackground.performClick();
                }
                catch (Exception e) {

                }

                theBackground.getBackground().clearColorFilter();
                theBackground.invalidate();

                break;
            }
            // A cancelled gesture (a parent took it over) only clears the press, it never clicks.
            case MotionEvent.ACTION_CANCEL: {
                RelativeLayout theBackground = (RelativeLayout) v;

                theBackground.getBackground().clearColorFilter();
                theBackground.invalidate();

                break;
            }
        }

        return true;
    }
}
