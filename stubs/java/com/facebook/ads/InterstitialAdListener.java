/* Stand-in for the Facebook Audience Network SDK InterstitialAdListener (the real SDK can't be had here). */
package com.facebook.ads;

/** What an InterstitialAd reports, on the main looper. */
public interface InterstitialAdListener {

	void onError(Ad ad, AdError error);

	void onAdLoaded(Ad ad);

	void onAdClicked(Ad ad);

	void onInterstitialDismissed(Ad ad);

	void onInterstitialDisplayed(Ad ad);
}
