/* Stand-in for the AdColony Android SDK 2.x AdColonyAdListener (the real SDK can't be had here). */
package com.jirbo.adcolony;

/** What one ad reports, on the main looper. */
public interface AdColonyAdListener {

	void onAdColonyAdAttemptFinished(AdColonyAd ad);

	void onAdColonyAdStarted(AdColonyAd ad);
}
