/* Stand-in for the Supersonic mediation SDK RewardedVideoManagerListener (the real SDK can't be had here). */
package com.supersonic.sdk;

import com.supersonic.AbstractAdapter;

/** How a network adapter reports to Supersonic's rewarded video manager. */
public interface RewardedVideoManagerListener {

	void onRewardedVideoInitSuccess(AbstractAdapter adapter);

	void onVideoAvailabilityChanged(boolean available, AbstractAdapter adapter);

	void onVideoStart(AbstractAdapter adapter);

	void onAdRewarded(int amount, AbstractAdapter adapter);

	void onAdClosed(AbstractAdapter adapter);
}
