package com.bellemex.internal.entity;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

/**
 * Holds the animations of the current ad: in and out for switching ads, expand and collapse for
 * expandable ads. All are null until set.
 */
public class AdAnimationObject {

	/**
	 * In and out are AnimationSets, while expand and collapse are single Animations. Passing null
	 * to a setter clears one.
	 */
	private AnimationSet inAnimation;
	private AnimationSet outAnimation;
	private Animation expandAnimation;
	private Animation collapseAnimation;

	public AnimationSet getInAnimation() {
		return inAnimation;
	}

	/**
	 * Replaces any set that was there before.
	 */
	public void setInAnimation(AnimationSet inAnimation) {
		this.inAnimation = inAnimation;
	}

	public AnimationSet getOutAnimation() {
		return outAnimation;
	}

	public void setOutAnimation(AnimationSet outAnimation) {
		this.outAnimation = outAnimation;
	}

	public Animation getExpandAnimation() {
		return expandAnimation;
	}

	public void setExpandAnimation(Animation expandAnimation) {
		this.expandAnimation = expandAnimation;
	}

	public Animation getCollapseAnimation() {
		return collapseAnimation;
	}

	public void setCollapseAnimation(Animation collapseAnimation) {
		this.collapseAnimation = collapseAnimation;
	}

}
