/* Stand-in for the Tap for Tap Android SDK Interstitial (the real SDK can't be had here): loads at once unless set to no fill, and shows as a full-screen dialog with a close button. */
package com.tapfortap;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import standin.AdScreen;

/** One interstitial. Listener calls are posted on the main looper. */
public class Interstitial {

	public interface InterstitialListener {

		void interstitialOnReceive(Interstitial interstitial);

		void interstitialOnFail(Interstitial interstitial, String reason, Throwable throwable);

		void interstitialOnShow(Interstitial interstitial);

		void interstitialOnTap(Interstitial interstitial);

		void interstitialOnDismiss(Interstitial interstitial);
	}

	private static boolean noFill;

	private final Activity activity;
	private final InterstitialListener listener;
	private boolean loaded;

	private Interstitial(Activity activity, InterstitialListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public static Interstitial create(Activity activity, InterstitialListener listener) {
		return new Interstitial(activity, listener);
	}

	/**
	 * For tests: while set, loads fail with no fill.
	 */
	public static void setNoFill(boolean noFill) {
		Interstitial.noFill = noFill;
	}

	public void load() {
		post(() -> {
			if (TapForTap.apiKey == null) {
				listener.interstitialOnFail(this, "Tap for Tap is not initialized", null);
			} else if (noFill) {
				listener.interstitialOnFail(this, "No fill", null);
			} else {
				loaded = true;
				listener.interstitialOnReceive(this);
			}
		});
	}

	/**
	 * Shows the loaded ad: interstitialOnShow, then interstitialOnDismiss when it is closed.
	 */
	public void show() {
		post(() -> {
			if (!loaded) {
				return;
			}
			loaded = false;
			Dialog dialog = AdScreen.create(activity, "Tap for Tap interstitial");
			dialog.setOnDismissListener(d -> listener.interstitialOnDismiss(this));
			dialog.show();
			listener.interstitialOnShow(this);
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
