/* Stand-in for the Supersonic mediation SDK RewardedVideoAdapterApi (the real SDK can't be had here). */
package com.supersonic.sdk;

import android.app.Activity;

/** What Supersonic asks of a network adapter that plays rewarded video. */
public interface RewardedVideoAdapterApi {

	void init(Activity activity, String userId);

	void release(Activity activity);

	void onResume(Activity activity);

	void onPause(Activity activity);

	void showRewardedVideo();

	boolean isRewardedVideoAvailable();

	void setRewardedVideoListener(RewardedVideoManagerListener manager);
}
