/* Stand-in for the Facebook Audience Network SDK InterstitialAd (the real SDK can't be had here): loads at once unless set to no fill, and shows as a full-screen dialog with a close button. */
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import standin.AdScreen;

/** A full-screen ad for one placement. The Context must be an Activity. */
public class InterstitialAd implements Ad {

	private static boolean noFill;

	private final Context context;
	private final String placementId;
	private InterstitialAdListener adListener;
	private boolean loaded;
	private Dialog dialog;

	public InterstitialAd(Context context, String placementId) {
		this.context = context;
		this.placementId = placementId;
	}

	/**
	 * For tests: while set, loads fail with no fill.
	 */
	public static void setNoFill(boolean noFill) {
		InterstitialAd.noFill = noFill;
	}

	public void setAdListener(InterstitialAdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd() {
		post(() -> {
			if (adListener == null) {
				return;
			}
			if (noFill) {
				adListener.onError(this, new AdError(1001, "No fill"));
			} else {
				loaded = true;
				adListener.onAdLoaded(this);
			}
		});
	}

	/**
	 * Shows the loaded ad: onInterstitialDisplayed, then onInterstitialDismissed when it is closed.
	 */
	public void show() {
		post(() -> {
			if (!loaded) {
				return;
			}
			loaded = false;
			// onAdClicked is never called here, unlike the real SDK, which reports taps on the ad.
			dialog = AdScreen.create(context, "Facebook interstitial " + placementId);
			dialog.setOnDismissListener(d -> {
				dialog = null;
				if (adListener != null) {
					adListener.onInterstitialDismissed(this);
				}
			});
			dialog.show();
			if (adListener != null) {
				adListener.onInterstitialDisplayed(this);
			}
		});
	}

	/**
	 * Drops the ad and the listener; an ad on screen is taken down without a dismissed call.
	 */
	public void destroy() {
		adListener = null;
		loaded = false;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
