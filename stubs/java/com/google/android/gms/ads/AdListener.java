/* Stand-in for the Google Play services ads AdListener (the real SDK can't be had here). */
package com.google.android.gms.ads;

/** What an ad reports; every method does nothing unless overridden. */
public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
