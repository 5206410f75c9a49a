package com.bellemex.internal.interfaces;

/**
 * Told whether the screen is on when the video view checks for a screen lock.
 */
public interface ScreenLockListener {

	/**
	 * A false isScreenOn reports a screen that is off or locked.
	 */
	public void onLocked(boolean isScreenOn);

}
