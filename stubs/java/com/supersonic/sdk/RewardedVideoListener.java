/* Stand-in for the Supersonic mediation SDK RewardedVideoListener (the real SDK can't be had here). */
package com.supersonic.sdk;

/** What Supersonic reports about rewarded video, on the main looper. */
public interface RewardedVideoListener {

	void onRewardedVideoInitSuccess();

	void onRewardedVideoInitFail(String error);

	void onAdOpened();

	void onAdClosed();

	void onAdRewarded(int amount);

	void onVideoStart();

	void onVideoEnd();

	void onVideoAvailabilityChanged(boolean available);
}
