/* Stand-in for the Vungle Publisher SDK 3.x EventListener (the real SDK can't be had here). */
package com.vungle.publisher;

/** What VunglePub reports about its ads, on the main looper. */
public interface EventListener {

	void onAdEnd(boolean wasSuccessfulView);

	void onAdStart();

	void onAdUnavailable(String reason);

	void onCachedAdAvailable();

	void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);
}
