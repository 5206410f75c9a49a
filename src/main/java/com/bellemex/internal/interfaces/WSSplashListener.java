package com.bellemex.internal.interfaces;

/**
 * Told before and after the splash dialog closes, whatever closed it.
 */
public interface WSSplashListener {

	public void onSplashClosing();

	/**
	 * Follows onSplashClosing, once the dialog has gone.
	 */
	public void onSplashClosed();

}
