/* Stand-in for the Supersonic mediation SDK Supersonic (the real SDK can't be had here): its own interstitial, which loads at once unless set to no fill and shows as a full-screen dialog with a close button, and rewarded video through the one network adapter the project has, AdColonyAdapter, set up with the providers' settings the ad server answers. */
package com.supersonic.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import com.supersonic.AbstractAdapter;
import com.supersonic.adapters.AdColonyAdapter;
import com.supersonic.adapters.AdColonyConfig;
import com.supersonic.adapters.SupersonicConfig;
import com.supersonic.config.ConfigFile;
import com.supersonic.logger.SupersonicLogger;
import com.supersonic.logger.SupersonicLoggerManager;
import com.supersonic.server.ServerURL;

import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

import standin.AdScreen;

/**
 * The Supersonic SDK. Listener calls come on the main looper. Set the listeners before the init
 * calls; a second init call only moves the ads to the new activity.
 */
public class Supersonic {

	private static boolean noFill;

	private Activity activity;
	private InterstitialListener interstitialListener;
	private RewardedVideoListener rewardedVideoListener;
	private boolean interstitialInit;
	private boolean interstitialLoaded;
	private AdColonyAdapter rewardedVideoAdapter;
	private boolean rewardedVideoInitReported;

	// Passes what the adapter reports on to the rewarded video listener
	private final RewardedVideoManagerListener rewardedVideoManager = new RewardedVideoManagerListener() {

		public void onRewardedVideoInitSuccess(AbstractAdapter adapter) {
			if (!rewardedVideoInitReported && rewardedVideoListener != null) {
				rewardedVideoInitReported = true;
				rewardedVideoListener.onRewardedVideoInitSuccess();
			}
		}

		public void onVideoAvailabilityChanged(boolean available, AbstractAdapter adapter) {
			if (rewardedVideoListener != null) {
				rewardedVideoListener.onVideoAvailabilityChanged(available);
			}
		}

		public void onVideoStart(AbstractAdapter adapter) {
			if (rewardedVideoListener != null) {
				rewardedVideoListener.onAdOpened();
				rewardedVideoListener.onVideoStart();
			}
		}

		public void onAdRewarded(int amount, AbstractAdapter adapter) {
			if (rewardedVideoListener != null) {
				rewardedVideoListener.onAdRewarded(amount);
			}
		}

		public void onAdClosed(AbstractAdapter adapter) {
			if (rewardedVideoListener != null) {
				rewardedVideoListener.onVideoEnd();
				rewardedVideoListener.onAdClosed();
			}
		}
	};

	Supersonic() {
	}

	/**
	 * For tests: while set, interstitial loads fail with no fill (rewarded video follows
	 * AdColony.setNoFill).
	 */
	public static void setNoFill(boolean noFill) {
		Supersonic.noFill = noFill;
	}

	public void setInterstitialListener(InterstitialListener listener) {
		interstitialListener = listener;
	}

	public void setRewardedVideoListener(RewardedVideoListener listener) {
		rewardedVideoListener = listener;
	}

	public void initInterstitial(Activity activity, String appKey, String userId) {
		this.activity = activity;
		if (interstitialInit) {
			return;
		}
		interstitialInit = true;
		setUser(appKey, userId);
		post(() -> {
			if (interstitialListener != null) {
				interstitialListener.onInterstitialInitSuccess();
			}
		});
	}

	/**
	 * Fetches the providers' settings for the app key from the ad server, then sets up
	 * AdColonyAdapter from the AdColony settings (with the user as AdColony's custom id);
	 * availability and init success follow from AdColony. Without the settings the start fails.
	 */
	public void initRewardedVideo(Activity activity, String appKey, String userId) {
		this.activity = activity;
		if (rewardedVideoAdapter != null) {
			rewardedVideoAdapter.onResume(activity);
			return;
		}
		setUser(appKey, userId);
		rewardedVideoAdapter = AdColonyAdapter.getInstance(AdColonyConfig.PROVIDER_NAME, null);
		rewardedVideoAdapter.setRewardedVideoListener(rewardedVideoManager);
		new Thread(() -> {
			String error = loadProviders(appKey, userId);
			post(() -> {
				if (error != null) {
					if (rewardedVideoListener != null) {
						rewardedVideoListener.onRewardedVideoInitFail(error);
					}
					return;
				}
				AdColonyConfig.getConfigObj().setCustomID(userId);
				rewardedVideoAdapter.init(this.activity, userId);
			});
		}).start();
	}

	/**
	 * Puts each provider's settings that the ad server answers for the app into ConfigFile;
	 * returns why it couldn't, or null.
	 */
	private static String loadProviders(String appKey, String userId) {
		try {
			URL url = new URL(ServerURL.getCPVProvidersURL(appKey, userId));
			JSONObject providers = new JSONObject(new String(url.openStream().readAllBytes(), "UTF-8")).getJSONObject("providers");
			for (Iterator<String> names = providers.keys(); names.hasNext();) {
				String name = names.next();
				JSONObject settings = providers.getJSONObject(name);
				JSONObject config = ConfigFile.getConfigFile().getProviderJsonSettings(name);
				for (Iterator<String> keys = settings.keys(); keys.hasNext();) {
					String key = keys.next();
					config.put(key, settings.get(key));
				}
			}
			return null;
		} catch (Exception e) {
			SupersonicLoggerManager.getLogger().logException(SupersonicLogger.SupersonicTag.NATIVE, "no providers' settings", e);
			return "no providers' settings: " + e;
		}
	}

	/**
	 * May be called from any thread; the outcome reaches the listener on the main looper.
	 */
	public void loadInterstitial() {
		post(() -> {
			if (noFill) {
				interstitialLoaded = false;
				if (interstitialListener != null) {
					interstitialListener.onInterstitialLoadFail("No fill");
				}
				return;
			}
			interstitialLoaded = true;
			if (interstitialListener != null) {
				interstitialListener.onInterstitialLoadSuccess();
			}
		});
	}

	/**
	 * Shows the loaded interstitial; onInterstitialAdClosed when it is closed.
	 */
	public void showInterstitial() {
		post(() -> {
			if (!interstitialLoaded) {
				return;
			}
			interstitialLoaded = false;
			Dialog dialog = AdScreen.create(activity, "Supersonic interstitial");
			dialog.setOnDismissListener(d -> {
				if (interstitialListener != null) {
					interstitialListener.onInterstitialAdClosed();
				}
			});
			dialog.show();
		});
	}

	public boolean isRewardedVideoAvailable() {
		return rewardedVideoAdapter != null && rewardedVideoAdapter.isRewardedVideoAvailable();
	}

	public void showRewardedVideo() {
		if (rewardedVideoAdapter != null) {
			rewardedVideoAdapter.showRewardedVideo();
		}
	}

	private void setUser(String appKey, String userId) {
		SupersonicConfig.getConfigObj().setApplicationKey(appKey);
		SupersonicConfig.getConfigObj().setUserId(userId);
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
