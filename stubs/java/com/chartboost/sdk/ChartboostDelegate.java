/* Stand-in for the Chartboost Android SDK 3.x ChartboostDelegate (the real SDK can't be had here). */
package com.chartboost.sdk;

/** What Chartboost asks and reports about its interstitials and More Apps page, on the main looper. */
public interface ChartboostDelegate {

	boolean shouldRequestInterstitial(String location);

	boolean shouldDisplayInterstitial(String location);

	void didCacheInterstitial(String location);

	void didFailToLoadInterstitial(String location);

	void didDismissInterstitial(String location);

	void didCloseInterstitial(String location);

	void didClickInterstitial(String location);

	void didShowInterstitial(String location);

	void didCacheMoreApps();

	void didFailToLoadUrl(String url);

	boolean shouldDisplayMoreApps();

	boolean shouldRequestMoreApps();

	void didFailToLoadMoreApps();

	void didCloseMoreApps();

	void didDismissMoreApps();

	void didClickMoreApps();

	void didShowMoreApps();

	boolean shouldDisplayLoadingViewForMoreApps();

	boolean shouldRequestInterstitialsInFirstSession();
}
