/* Stand-in for the AdColony Android SDK 2.x AdColonyV4VCListener (the real SDK can't be had here). */
package com.jirbo.adcolony;

/** Told, on the main looper, of the reward for a rewarded (V4VC) video. */
public interface AdColonyV4VCListener {

	void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
