/* Stand-in for the Supersonic mediation SDK InterstitialListener (the real SDK can't be had here). */
package com.supersonic.sdk;

/** What Supersonic reports about its interstitial, on the main looper. */
public interface InterstitialListener {

	void onInterstitialInitSuccess();

	void onInterstitialInitFail(String error);

	void onInterstitialAdClosed();

	void onInterstitialLoadSuccess();

	void onInterstitialLoadFail(String error);
}
