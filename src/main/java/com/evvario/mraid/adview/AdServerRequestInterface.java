package com.evvario.mraid.adview;

/**
 * What a concrete ad request must supply besides its parameters.
 */
public interface AdServerRequestInterface {
	/**
	 * The URL the ad request is posted to; must not be null.
	 */
	String getAdserverURL();
}
