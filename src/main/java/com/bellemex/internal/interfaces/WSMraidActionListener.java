/*
 * Callbacks for an ad view being expanded, collapsed or resized, giving the animation direction
 * where it applies and the width and height involved.
 */
package com.bellemex.internal.interfaces;

import com.bellemex.adspace.AnimationDirection;

public interface WSMraidActionListener {
	
	public void onExpanded (AnimationDirection animationDirection, int width, int height);
	
	public void onCollapsed(AnimationDirection animationDirection, int width, int height);
	
	public void onResized(int requestedWidth, int requestedHeight);

}
