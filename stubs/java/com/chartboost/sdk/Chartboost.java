/* Stand-in for the Chartboost Android SDK 3.x Chartboost (the real SDK can't be had here): caches one interstitial at a time and shows it as a full-screen dialog with a close button. */
package com.chartboost.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import standin.AdScreen;

/**
 * The shared Chartboost session. Delegate calls are posted on the main looper; the interstitial
 * shows over the activity last given to onCreate or onStart.
 */
public class Chartboost {

	private static final String LOCATION = "Default";
	private static final Chartboost shared = new Chartboost();
	private static volatile boolean noFill;

	private Activity activity;
	private ChartboostDelegate delegate;
	private volatile boolean cached;

	private Chartboost() {
	}

	public static Chartboost sharedChartboost() {
		return shared;
	}

	/**
	 * For tests: while set, caching fails and what is cached is dropped.
	 */
	public static void setNoFill(boolean noFill) {
		Chartboost.noFill = noFill;
		if (noFill) {
			shared.cached = false;
		}
	}

	/**
	 * appId and appSignature are ignored here; the real SDK uses them to identify the app.
	 */
	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
		this.activity = activity;
		this.delegate = delegate;
	}

	public void onStart(Activity activity) {
		this.activity = activity;
	}

	public void setDelegate(ChartboostDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Empty here, while the real SDK starts a session with its servers.
	 */
	public void startSession() {
	}

	public boolean hasCachedInterstitial() {
		return cached;
	}

	/**
	 * May be called from any thread; the outcome reaches the delegate on the main looper.
	 */
	public void cacheInterstitial() {
		post(() -> {
			if (delegate != null && !delegate.shouldRequestInterstitial(LOCATION)) {
				return;
			}
			if (noFill) {
				if (delegate != null) {
					delegate.didFailToLoadInterstitial(LOCATION);
				}
				return;
			}
			cached = true;
			if (delegate != null) {
				delegate.didCacheInterstitial(LOCATION);
			}
		});
	}

	/**
	 * Shows the cached interstitial; closing it reports didCloseInterstitial and
	 * didDismissInterstitial.
	 */
	public void showInterstitial() {
		post(() -> {
			if (!cached || (delegate != null && !delegate.shouldDisplayInterstitial(LOCATION))) {
				return;
			}
			cached = false;
			Dialog dialog = AdScreen.create(activity, "Chartboost interstitial");
			dialog.setOnDismissListener(d -> {
				if (delegate != null) {
					delegate.didCloseInterstitial(LOCATION);
					delegate.didDismissInterstitial(LOCATION);
				}
			});
			dialog.show();
			if (delegate != null) {
				delegate.didShowInterstitial(LOCATION);
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
