package com.evvario.mraid.jsbridge.listeners;

/**
 * Told when the ad opens full size (expanded or as an interstitial) and when it closes again.
 */
public interface AdExpandListener {
	/**
	 * AdViewCore calls it after stateChange has been sent to the page.
	 */
	void onExpand();

	void onClose();
}
