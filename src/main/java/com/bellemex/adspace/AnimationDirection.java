package com.bellemex.adspace;

/**
 * Specifies the position of an object in regards to it's container.
 * 
 * The container does not just include it's parent, sometimes the UP could be determined by it's
 * parent view screen, rather than it's parent.
 */
public enum AnimationDirection {
	/**
	 * Names are matched case-insensitively against animation keys; FULLSCREEN matches no
	 * animation.
	 */
	UP, DOWN, FULLSCREEN
}
