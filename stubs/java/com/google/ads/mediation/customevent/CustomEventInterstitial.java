/* Stand-in for the legacy AdMob mediation CustomEventInterstitial (the real SDK can't be had here). */
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;

/** An interstitial custom event, made by class name with its no-argument constructor. */
public interface CustomEventInterstitial extends CustomEvent {

	void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity, String label, String serverParameter,
			MediationAdRequest mediationAdRequest, Object customEventExtra);

	void showInterstitial();
}
