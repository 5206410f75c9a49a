/*
 * Plays a 500 ms card flip on a view around its vertical axis and swaps which of two child views
 * is shown. The first 250 ms half turns the view from 0 to 90 degrees with acceleration, leaving
 * it edge-on. When that half ends, the listener hides one child, shows the other, and starts the
 * second half. The second half decelerates from -90 back to 0, so the swap happens while the view
 * is invisible.
 */
package com.zallavio.geoking.controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class FlipController {
    public static void flipView(final View viewToFlip, final int viewToHide, final int viewToShow) {
        Interpolator accelerator = new AccelerateInterpolator();
        Interpolator decelerator = new DecelerateInterpolator();
        final ObjectAnimator visToInvis = ObjectAnimator.ofFloat(viewToFlip, "rotationY", 0f, 90f);
        visToInvis.setDuration(250);
        visToInvis.setInterpolator(accelerator);
        // Starting at -90 instead of 90 makes the view keep turning the same way rather than
        // swinging back.
        final ObjectAnimator invisToVis = ObjectAnimator.ofFloat(viewToFlip, "rotationY", -90f, 0f);
        invisToVis.setDuration(250);
        invisToVis.setInterpolator(decelerator);
        visToInvis.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd (Animator anim) {
                viewToFlip.findViewById(viewToHide).setVisibility(View.GONE);
                viewToFlip.findViewById(viewToShow).setVisibility(View.VISIBLE);
                invisToVis.start();
            }
        });
        invisToVis.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
            }
        });
        visToInvis.start();
    }
}
