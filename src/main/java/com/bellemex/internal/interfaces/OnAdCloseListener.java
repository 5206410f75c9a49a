package com.bellemex.internal.interfaces;

/**
 * Told when the user taps the ad's close button.
 */
public interface OnAdCloseListener {

	/**
	 * Called on the tap itself; it passes no ad or view.
	 */
	public void onAdClose();

}
