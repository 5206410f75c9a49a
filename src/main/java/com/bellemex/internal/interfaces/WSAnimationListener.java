package com.bellemex.internal.interfaces;

import android.view.animation.Animation;

/**
 * An animation listener that needs only the start and the end; repeats are ignored.
 */
public abstract class WSAnimationListener implements Animation.AnimationListener {

	/**
	 * Does nothing; subclasses must still implement onAnimationStart and onAnimationEnd.
	 */
	@Override
	public void onAnimationRepeat(Animation animation) {

	}

}
