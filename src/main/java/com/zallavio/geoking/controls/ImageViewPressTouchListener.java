/*
 * Gives an ImageView a pressed look and a click sound when a finger goes down, and clicks it on
 * release only if the finger stayed close to where it landed. ACTION_DOWN plays the application's
 * button click, tints the view's background and stores the touch point. ACTION_UP compares the
 * release point with it, may call performClick, and clears the tint. Returning true consumes every
 * event, so performClick here is the view's only source of clicks.
 */
package com.zallavio.geoking.controls;

import android.graphics.Point;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zallavio.geoking.application.GeoKing;

public class ImageViewPressTouchListener implements View.OnTouchListener {

    private Point downPoint;

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                ImageView theImage = (ImageView) v;

                ((GeoKing)(theImage.getContext().getApplicationContext())).playButtonClick();
                // The tint goes on the background, not the image, so the ImageView needs a
                // background drawable.
                theImage.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                theImage.invalidate();

                downPoint = new Point((int)event.getX(), (int)event.getY());

                break;
            }
            case MotionEvent.ACTION_UP: {
                ImageView theImage = (ImageView) v;

                Point upPoint = new Point((int)event.getX(), (int)event.getY());
                try {
                    // Both offsets must be under 30 px: a release at (10,10) after a press at
                    // (0,0) clicks, but (30,0) does not. An exception, such as from a null
                    // downPoint, is swallowed so the tint is still cleared.
                    if (Math.abs(upPoint.x - downPoint.x) < 30 && Math.abs(upPoint.y - downPoint.y) < 30)
                        theImage.performClick();
                }
                catch (Exception e) {

                }

                theImage.getBackground().clearColorFilter();
                theImage.invalidate();

                break;
            }
            // A cancelled gesture (a parent took it over) only clears the press, it never clicks.
            case MotionEvent.ACTION_CANCEL: {
                ImageView theImage = (ImageView) v;

                theImage.getBackground().clearColorFilter();
                theImage.invalidate();

                break;
            }
        }

        return true;
    }
}
