/* Stand-in for the Google Play services ads InterstitialAd with AdMob mediation (the real SDK and AdMob's servers can't be had here). */
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A full-screen ad filled through a mediation waterfall of custom events, as AdMob does. The
 * waterfall of each ad unit comes from admob-mediation.json in the folder named by the system
 * property stubs.dir (default "stubs"):
 * {"<adUnitId>": [{"class": "<custom event class>", "label": "...", "serverParameter": "..."}, ...]}.
 * The custom events are asked in turn, on the main looper, until one has an ad. The context must
 * be an Activity.
 */
public final class InterstitialAd {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private AdListener adListener = new AdListener() {
	};
	private JSONArray waterfall;
	private int next;
	// The custom event asked for an ad, the one holding a loaded ad, and the one on screen
	private CustomEventInterstitial requesting;
	private CustomEventInterstitial loaded;
	private CustomEventInterstitial showing;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		try {
			File settings = new File(System.getProperty("stubs.dir", "stubs"), "admob-mediation.json");
			// A null ad unit id finds no entry and ends in no fill here; the real InterstitialAd
			// throws IllegalStateException when loadAd comes before setAdUnitId.
			JSONArray entries = new JSONObject(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8)).optJSONArray(adUnitId);
			waterfall = entries != null ? entries : new JSONArray();
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("Cannot read the mediation settings", e);
		}
		next = 0;
		loaded = null;
		handler.post(this::requestNext);
	}

	public void show() {
		if (loaded != null) {
			showing = loaded;
			loaded = null;
			showing.showInterstitial();
		}
	}

	// Asks the next custom event of the waterfall; after the last one the load fails with no fill
	private void requestNext() {
		if (next == waterfall.length()) {
			requesting = null;
			adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			return;
		}
		JSONObject entry = waterfall.optJSONObject(next++);
		try {
			requesting = (CustomEventInterstitial) Class.forName(entry.getString("class")).getDeclaredConstructor().newInstance();
		} catch (Exception | LinkageError e) {
			// A custom event that can't be made counts as no fill
			requestNext();
			return;
		}
		requesting.requestInterstitialAd(new Listener(requesting), (Activity) context, entry.optString("label", null),
				entry.optString("serverParameter", null), new MediationAdRequest(), null);
	}

	// Handles what one custom event reports, on the main looper
	private class Listener implements CustomEventInterstitialListener {

		private final CustomEventInterstitial event;

		Listener(CustomEventInterstitial event) {
			this.event = event;
		}

		@Override
		public void onReceivedAd() {
			handler.post(() -> {
				if (event == requesting) {
					requesting = null;
					loaded = event;
					adListener.onAdLoaded();
				}
			});
		}

		@Override
		public void onFailedToReceiveAd() {
			handler.post(() -> {
				if (event == requesting) {
					requestNext();
				}
			});
		}

		@Override
		public void onPresentScreen() {
			handler.post(() -> adListener.onAdOpened());
		}

		@Override
		public void onDismissScreen() {
			handler.post(() -> {
				if (event == showing) {
					showing = null;
					event.destroy();
					adListener.onAdClosed();
				}
			});
		}

		@Override
		public void onLeaveApplication() {
			handler.post(() -> adListener.onAdLeftApplication());
		}
	}
}
