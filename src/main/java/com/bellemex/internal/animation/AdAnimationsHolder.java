/*
 * Builds ready-made Android view animations for showing and hiding ads: fades, vertical and
 * horizontal slides, scaling, and a 3D rotation combined with a slide. Each static factory builds
 * a new Animation on every call and shares no state, so callers can change or start one without
 * affecting another. Most translations use RELATIVE_TO_SELF, where 1.0 is one full width or height
 * of the animated view. A few methods take a pixel offset instead. Many factories set fillAfter so
 * the view keeps its end position once the animation stops, rather than jumping back.
 */
package com.bellemex.internal.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AdAnimationsHolder
{
	/**
	 * Durations are in milliseconds, the unit Animation.setDuration expects, and each name ends in
	 * its own value.
	 */
	private static final long ANIMATION_DURATION_300 = 300;
	private static final long ANIMATION_DURATION_500 = 500;
	private static final long ANIMATION_DURATION_1000 = 1000;
	private static final long ANIMATION_DURATION_1250 = 1250;
	private static final long ANIMATION_DURATION_5000 = 5000;

	private static final long DEFAULT_START_OFFSET = 250;

	/**
	 * The private constructor stops instantiation, so the class is only used through its static
	 * factories.
	 */
	private AdAnimationsHolder()
	{
	}

	public static Animation none()
	{
		// Alpha goes from 1 to 1 over 0 ms, so the view stays fully opaque and nothing moves. This
		// serves where an Animation object is required but no visible effect is wanted.
		Animation anim = new AlphaAnimation(1, 1);
		anim.setDuration(0);
		return anim;
	}

	public static Animation fadeIn()
	{
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(ANIMATION_DURATION_300);
		return anim;
	}
	
	public static Animation fadeOut()
	{
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(ANIMATION_DURATION_300);
		return anim;
	}

	public static Animation rotateIn(Rotate3dAnimation.ReferenceAxis direction)
	{
		// Passing true makes the children share the set's interpolator, and both children run in
		// parallel from the set's start.
		AnimationSet animSet = new AnimationSet(true);

		// Rotate 3D
		Animation rotation = new Rotate3dAnimation(0, -360, 320f, 50f, 0f, true, direction);
		// With the 200 ms start offset below, the rotation runs from 200 ms to 1000 ms, so it ends
		// at the same moment as the 1000 ms slide.
		rotation.setDuration(800);
		rotation.setStartOffset(200);
		// A repeat count of 0 plays the rotation once.
		rotation.setRepeatCount(0);
		animSet.addAnimation(rotation);

		// Move from left
		Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		// The slide starts one full view width to the left of its laid-out place (-1.0) and ends
		// in place (0).
		slideIn.setDuration(ANIMATION_DURATION_1000);
		animSet.addAnimation(slideIn);

		return animSet;
	}

	public static Animation rotateOut()
	{
		// Moves the view from its place up by one full own height. No fillAfter is set, so the
		// view returns to its laid-out place when the animation ends.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1.0f);
		animation.setDuration(ANIMATION_DURATION_5000);
		return animation;
	}

	public static Animation rotateDown()
	{
		// Moves the view down by one own height, from delta 0 to 1.0, over 5 seconds, and then
		// returns it to its place because no fillAfter is set.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f);
		animation.setDuration(ANIMATION_DURATION_5000);
		return animation;
	}

	public static Animation slideDownToBottom()
	{
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f);
		animation.setDuration(ANIMATION_DURATION_1000);
		// fillAfter keeps the view one height lower after the second ends, which leaves it shifted
		// out of its slot instead of snapping back.
		animation.setFillAfter(true);

		return animation;
	}

	public static Animation slideDownFromTop()
	{
		// Starts one own height above its place (-1) and lands in place (0).
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0);
		animation.setDuration(ANIMATION_DURATION_1000);
		animation.setFillAfter(true);

		return animation;
	}

	public static Animation slideUpFromBottom()
	{
		// Starts one own height below its place (+1) and rises into place.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0);
		animation.setDuration(ANIMATION_DURATION_1000);
		animation.setFillAfter(true);

		return animation;
	}

	public static Animation slideUpToTop()
	{
		// Moves the view from its place up by one own height, where fillAfter keeps it.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1f);
		animation.setDuration(ANIMATION_DURATION_1000);
		animation.setFillAfter(true);

		return animation;
	}

	public static Animation leftIn()
	{
		AnimationSet animSet = new AnimationSet(true);

		// Move from left
		Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		// A horizontal delta from -1.0 to 0 brings the view in from one width to the left.
		slideIn.setDuration(ANIMATION_DURATION_1000);
		animSet.addAnimation(slideIn);

		return animSet;
	}

	public static Animation leftOut()
	{
		AnimationSet animSet = new AnimationSet(true);
		// Move to left
		Animation slideout = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, -1F,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		// Moves the view from its place to one full width to the left.
		slideout.setDuration(ANIMATION_DURATION_1000);
		animSet.addAnimation(slideout);

		return animSet;
	}

	public static Animation rightIn()
	{
		AnimationSet animSet = new AnimationSet(true);
		// Move to right
		Animation slideout = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 1F,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		slideout.setDuration(ANIMATION_DURATION_1000);
		animSet.addAnimation(slideout);

		return animSet;
	}

	public static Animation rightOut()
	{
		AnimationSet animSet = new AnimationSet(true);
		// Move to right
		Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		// Moves the view from its place to one full width to the right.
		slideIn.setDuration(ANIMATION_DURATION_1000);
		animSet.addAnimation(slideIn);

		return animSet;
	}

	public static Animation expandUp()
	{
		// The view rises from one own height below (+1) into place over 1250 ms, and fillAfter
		// holds it there.
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);

		anim.setDuration(ANIMATION_DURATION_1250);
		anim.setFillAfter(true);

		return anim;
	}

	public static Animation expandDown()
	{
		// The view drops from one own height above (-1) into place over 1250 ms.
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);

		anim.setDuration(ANIMATION_DURATION_1250);
		anim.setFillAfter(true);

		return anim;
	}

	public static Animation collapseDown()
	{
		// All four deltas are zero and no duration is set, so the view does not move; fillAfter
		// holds it at its place.
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		anim.setFillAfter(true);
		return anim;
	}

	public static Animation collapseUp()
	{
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		anim.setFillAfter(true);
		return anim;

	}

	public static Animation zoomIn()
	{
		// Scales both axes from 0 to 1 about the pivot (0.5, 0.5) relative to the view itself,
		// which is its centre, so the view grows outward from the middle.
		Animation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(ANIMATION_DURATION_1000);
		return anim;
	}

	public static Animation zoomOut()
	{
		// This is the mirror of zoomIn: it shrinks from full size to nothing toward the centre.
		Animation anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(ANIMATION_DURATION_1000);
		return anim;
	}

	public static Animation bottomToUp(int offsetY)
	{
		// The start y is an absolute pixel offset while the end is relative. For example, offsetY
		// 200 starts the view 200 px below its place and slides it up into place in 1 s. A
		// negative offsetY starts the view above its place.
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.ABSOLUTE, offsetY, Animation.RELATIVE_TO_SELF, 0f);

		anim.setDuration(ANIMATION_DURATION_1000);
		anim.setFillAfter(true);

		return anim;
	}

	public static Animation upToUp(int offsetY)
	{
		// Moves the view from its place up by one own height and holds it there.
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, -1f);

		anim.setDuration(ANIMATION_DURATION_1000);
		anim.setFillAfter(true);

		return anim;
	}

	public static Animation upToBottom(int offsetY)
	{
		// The end y is absolute pixels. For example, offsetY 150 moves the view from its place to
		// 150 px lower, where fillAfter keeps it.
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0F, Animation.ABSOLUTE, offsetY);

		anim.setDuration(ANIMATION_DURATION_1000);
		anim.setFillAfter(true);

		return anim;
	}

	public static Animation bottomToBottom(int offsetY)
	{
		// Moves the view from its place up by one own height and holds it there.
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);

		anim.setDuration(ANIMATION_DURATION_1000);
		anim.setFillAfter(true);

		return anim;
	}

	public static Animation verticalSlide(int fromYDelta, int toYDelta)
	{
		// The four-argument constructor takes plain pixel deltas. For example, verticalSlide(0,
		// -120) moves the view 120 px up over 500 ms, and fillAfter keeps it there.
		TranslateAnimation anim = new TranslateAnimation(0, 0, fromYDelta, toYDelta);
		anim.setDuration(ANIMATION_DURATION_500);
		anim.setFillAfter(true);
		return anim;
	}
}
