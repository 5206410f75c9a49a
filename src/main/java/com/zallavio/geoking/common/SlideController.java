/*
 * Static helpers that animate views for screen transitions and effects. Four of the five helpers
 * use ObjectAnimator on translation or rotation properties, which stay applied after the animation
 * ends; enlargeAnimation uses a view ScaleAnimation, which changes only how the view is drawn. The
 * two switch methods chain two animators through an end listener: the first moves content away,
 * the listener swaps which child is visible, and the second brings content back. Each call creates
 * fresh animators, so overlapping calls are not coordinated.
 */
package com.zallavio.geoking.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;

public class SlideController {
    public static void switchView(final View containerView, final int viewToHideId, final int viewToShowId) {
    	Interpolator accelerator = new AccelerateInterpolator();
    	Interpolator decelerator = new DecelerateInterpolator();

        // The distance is twice the outgoing child's height, so a 100 px child pushes the whole
        // container 200 px down before the swap.
        final int howFar = containerView.findViewById(viewToHideId).getHeight() * 2;

        // The container is moved rather than the child, so all of its children slide out and back
        // together.
        final ObjectAnimator visToInvis = ObjectAnimator.ofFloat(containerView, "translationY", 0f, howFar);
        visToInvis.setDuration(250);
        visToInvis.setInterpolator(accelerator);

        final ObjectAnimator invisToVis = ObjectAnimator.ofFloat(containerView, "translationY", howFar, 0f);
        invisToVis.setDuration(500);
        invisToVis.setInterpolator(decelerator);

        visToInvis.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
                containerView.findViewById(viewToHideId).getHeight();
                // Visibility is swapped only after the container has moved away, which hides the
                // switch. The return trip then runs for 500 ms, twice the 250 ms exit.
                containerView.findViewById(viewToHideId).setVisibility(View.GONE);
                containerView.findViewById(viewToShowId).setVisibility(View.VISIBLE);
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

    public static void switchViewHorizontal(final View containerView, final int viewToHideId, final int viewToShowId, boolean direction) {
    	Interpolator accelerator = new AccelerateInterpolator();
    	Interpolator decelerator = new DecelerateInterpolator();

        // The distance is the outgoing child's width, and unlike switchView each child is moved on
        // its own.
        final int howFar = containerView.findViewById(viewToHideId).getWidth();

        // With direction true the old child moves right and the new one enters from the left. For
        // a 300 px width the old child goes from 0 to 300 and the new one from -300 to 0; false
        // mirrors both.
        final ObjectAnimator visToInvis = ObjectAnimator.ofFloat(containerView.findViewById(viewToHideId), "translationX", 0f, direction ? howFar : (0f - howFar));
        visToInvis.setDuration(250);
        visToInvis.setInterpolator(accelerator);

        final ObjectAnimator invisToVis = ObjectAnimator.ofFloat(containerView.findViewById(viewToShowId), "translationX", direction ? (0f - howFar) : howFar, 0f);
        invisToVis.setDuration(250);
        invisToVis.setInterpolator(decelerator);

        visToInvis.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
                containerView.findViewById(viewToHideId).getHeight();

                ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams) containerView.findViewById(viewToShowId).getLayoutParams();
                // Setting the shown child's own layout params back onto it makes that child
                // request a new layout before it becomes visible.
                containerView.findViewById(viewToShowId).setLayoutParams(lp);

                containerView.findViewById(viewToHideId).setVisibility(View.GONE);
                // The outgoing child is left GONE and still translated by its width, so reusing it
                // later needs its translationX reset.
                containerView.findViewById(viewToShowId).setVisibility(View.VISIBLE);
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

    public static void slideInHorizontal(View view, boolean direction) {
    	AccelerateInterpolator accelerator = new AccelerateInterpolator();
    	DecelerateInterpolator decelerator = new DecelerateInterpolator();

        WindowManager wm = (WindowManager)view.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
    	// The start offset is the full display width, placing the view off-screen on the left when
    	// direction is true and on the right when it is false.
    	int width = display.getWidth();

        final ObjectAnimator visToInvis = ObjectAnimator.ofFloat(view, "translationX", direction ? (0f - width) : width, 0f);
        visToInvis.setDuration(750);
        // BounceInterpolator makes the view bounce against its resting place near the end of the
        // 750 ms run.
        visToInvis.setInterpolator(new BounceInterpolator());

        visToInvis.start();
    }

    public static void dropView(View view) {
        AccelerateInterpolator accelerator = new AccelerateInterpolator(2f);

        WindowManager wm = (WindowManager)view.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int height = display.getHeight();

        // The view falls twice the display height with a factor-2 accelerator. It ends far below
        // the screen and stays there, because the translation is never reset.
        final ObjectAnimator dropDown = ObjectAnimator.ofFloat(view, "translationY", 0f, height * 2);
        dropDown.setDuration(1000);
        dropDown.setInterpolator(accelerator);
        dropDown.start();

        // Each tilt is a random angle in [-10, 10) degrees, computed as -10 plus Math.random()
        // times 20. The three animators run together for 1000 ms.
        final ObjectAnimator rotateY = ObjectAnimator.ofFloat(view, "rotationY", 0f, (float)(0f - 10f + (Math.random() * 20f)));
        rotateY.setDuration(1000);
        rotateY.start();

        final ObjectAnimator rotateX = ObjectAnimator.ofFloat(view, "rotationX", 0f, (float)(0f - 10f + (Math.random() * 20f)));
        rotateX.setDuration(1000);
        rotateX.start();
    }

    public static void enlargeAnimation(final View view, final float factor) {
        Interpolator accelerator = new AccelerateInterpolator();
        final Interpolator decelerator = new DecelerateInterpolator();

        // Scales about the view's centre from 1 to factor in 150 ms; a factor of 1.2 grows the
        // view by 20 percent.
        ScaleAnimation scale = new ScaleAnimation(1f, factor, 1f, factor, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setInterpolator(accelerator);
        scale.setDuration(150);
        scale.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // The shrink from factor back to 1 starts only when the growth ends, giving a 300
                // ms pulse. Because this is a view animation, the layout bounds and click area
                // never change.
                ScaleAnimation scale = new ScaleAnimation(factor, 1f, factor, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scale.setInterpolator(decelerator);
                scale.setDuration(150);
                view.startAnimation(scale);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(scale);
    }
}
