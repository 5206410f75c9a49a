package com.bellemex.interfaces;

import com.bellemex.AdSpace;
import com.bellemex.adspace.AnimationDirection;

/**
 * Provides callback events on Ad animations.
 */
public interface AdAnimationEventListener {

	/**
	 * Callback event that is fired when an Ad finishes animating out.
	 * 
	 * @param adSpace
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	void onAnimatedOut(AdSpace adSpace, int x, int y, int width, int height);

	/**
	 * Callback event that is fired when an Ad finishes animating in.
	 * 
	 * @param adSpace
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	void onAnimatedIn(AdSpace adSpace, int x, int y, int width, int height);

	/**
	 * Callback event that is fired when an Ad is in the middle of animating in.
	 * 
	 * @param adSpace
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	void onAnimatingIn(AdSpace adSpace, int x, int y, int width, int height);

	/**
	 * Callback event that is fired when an Ad is in the middle of animating out.
	 * 
	 * @param adSpace
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	void onAnimatingOut(AdSpace adSpace, int x, int y, int width, int height);

	/**
	 * Callback event that is fired when the Ad resizes.
	 * 
	 * @param adSpace
	 * @param width
	 * @param height
	 */
	void onAdResized(AdSpace adSpace, int width, int height);

	/**
	 * Callback event that is fired when an Ad is finished expanding.
	 * 
	 * @param space
	 * @param direction
	 * @param height
	 * @param width
	 */
	void onAdExpanded(AdSpace space, AnimationDirection direction, int height, int width);

	/**
	 * Callback event that is fired when an Ad has finished collapsing.
	 * 
	 * @param space
	 * @param direction
	 * @param height
	 * @param width
	 */
	void onAdCollapsed(AdSpace space, AnimationDirection direction, int height, int width);
}
