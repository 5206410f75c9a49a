/* Stand-in for the AdColony Android SDK 2.x AdColonyV4VCAd (the real SDK can't be had here): plays a rewarded video as a full-screen dialog with a close button. */
package com.jirbo.adcolony;

/**
 * A rewarded video of one zone (the first configured zone by default). Closing it with its button
 * counts as watched and rewards it; Back cancels it.
 */
public class AdColonyV4VCAd extends AdColonyAd {

	private AdColonyAdListener listener;

	public AdColonyV4VCAd() {
		super(AdColony.defaultZone());
	}

	public AdColonyV4VCAd(String zoneId) {
		super(zoneId);
	}

	public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * onAdColonyAdStarted, then on close the reward (if watched) and onAdColonyAdAttemptFinished;
	 * without a ready ad only onAdColonyAdAttemptFinished, with noFill.
	 */
	public void show() {
		AdColony.play(this, listener);
	}
}
