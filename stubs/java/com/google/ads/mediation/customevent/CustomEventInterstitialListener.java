/* Stand-in for the legacy AdMob mediation CustomEventInterstitialListener (the real SDK can't be had here). */
package com.google.ads.mediation.customevent;

/** How an interstitial custom event reports to the mediation layer. */
public interface CustomEventInterstitialListener {

	void onReceivedAd();

	void onFailedToReceiveAd();

	void onPresentScreen();

	void onDismissScreen();

	void onLeaveApplication();
}
