/* Stand-in for the Vungle Publisher SDK 3.x VunglePub (the real SDK can't be had here): caches one ad after init and after each play, and plays it as a full-screen dialog with a close button. */
package com.vungle.publisher;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import standin.AdScreen;

/**
 * The Vungle SDK. Listener calls are posted on the main looper; ads play over the Context last
 * given to init, which must be an Activity.
 */
public class VunglePub {

	private static final VunglePub instance = new VunglePub();
	private static boolean noFill;

	private final AdConfig globalAdConfig = new AdConfig();
	private Context context;
	private EventListener eventListener;
	private boolean cached;

	private VunglePub() {
	}

	public static VunglePub getInstance() {
		return instance;
	}

	/**
	 * For tests: while set, no ad is cached and what is cached is dropped; clearing it caches one
	 * again once initialised.
	 */
	public static void setNoFill(boolean noFill) {
		VunglePub.noFill = noFill;
		if (noFill) {
			instance.cached = false;
		} else if (instance.context != null) {
			instance.cacheAd();
		}
	}

	/**
	 * May be called again; a later call only moves the ads to the new Context.
	 */
	public void init(Context context, String appId) {
		boolean first = this.context == null;
		this.context = context;
		if (first) {
			cacheAd();
		}
	}

	public boolean isCachedAdAvailable() {
		return cached;
	}

	/**
	 * Nothing runs in the background here, so there is nothing to pause.
	 */
	public void onPause() {
	}

	public AdConfig getGlobalAdConfig() {
		return globalAdConfig;
	}

	public void setEventListener(EventListener eventListener) {
		this.eventListener = eventListener;
	}

	/**
	 * Plays the cached ad: onAdStart, then on close onVideoView and onAdEnd, and the next ad is
	 * cached.
	 */
	public void playAd(AdConfig config) {
		post(() -> {
			if (!cached) {
				if (eventListener != null) {
					eventListener.onAdUnavailable("No cached ad");
				}
				return;
			}
			cached = false;
			long start = SystemClock.uptimeMillis();
			Dialog dialog = AdScreen.create(context, "Vungle video ad" + (config.incentivized ? " (rewarded for " + config.incentivizedUserId + ")" : "")
					+ (config.soundEnabled ? "" : " (muted)"));
			dialog.setOnDismissListener(d -> {
				int watched = (int) (SystemClock.uptimeMillis() - start);
				if (eventListener != null) {
					eventListener.onVideoView(true, watched, watched);
					eventListener.onAdEnd(true);
				}
				cacheAd();
			});
			dialog.show();
			if (eventListener != null) {
				eventListener.onAdStart();
			}
		});
	}

	private void cacheAd() {
		post(() -> {
			if (noFill || cached) {
				return;
			}
			cached = true;
			if (eventListener != null) {
				eventListener.onCachedAdAvailable();
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
