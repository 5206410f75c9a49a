package com.bellemex.internal.interfaces;

/**
 * Told when a modal view (in-app browser or expanded ad) opens over the ad and when it closes.
 */
public interface ModalViewEventListener {

	public void onModalViewShown();

	/**
	 * Called after the modal view over the ad has closed.
	 */
	public void onModalViewDismissed();

}
