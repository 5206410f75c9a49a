package com.bellemex.adspace;

/**
 * Keys for enum that controls what happens when an ad finishes playing.
 */
public enum AdEndAction {
	/**
	 * Collapses the Ad.
	 */
	COLLAPSE,
	/**
	 * Destroys the Ad.
	 */
	DESTROY
}
