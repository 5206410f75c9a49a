package com.zallavio.geoking.mediationadapters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bellemex.AdSpace;
import com.bellemex.internal.interfaces.AdJavaScriptHandler;
import com.bellemex.internal.views.SplashDialog;
import com.bellemex.internal.views.WSWebView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zallavio.geoking.Program;
import com.zallavio.geoking.application.GeoKing;

import java.net.URL;
import java.time.Duration;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Bellemex ads as the game runs them, and what the stand-in ad server received. The ad page's
 * script does not run here: the page's load is ended through its web view's client, and the page's
 * calls are made on its JavaScript interfaces.
 */
public class BellemexAds {

	/**
	 * Records what the game's interstitial reports (loaded, failed, opened, closed) while GeoKing's
	 * own listener goes on handling it.
	 */
	public static List<String> listen(Activity activity) {
		GeoKing geoKing = (GeoKing) activity.getApplicationContext();
		// InitAds creates the interstitial, so it must run before the field is read.
		geoKing.InitAds(activity);
		InterstitialAd ad = ReflectionHelpers.getField(geoKing, "interstitial");
		List<String> events = new ArrayList<String>();
		// GeoKing's own listener is kept as the next one, so the game still reacts to every event
		// the recorder sees.
		ad.setAdListener(new Recorder(events, ReflectionHelpers.getField(ad, "adListener")));
		return events;
	}

	/** Loads an ad unit of the mediation settings for the activity and shows it once loaded, as GeoKing does. */
	public static List<String> load(Activity activity, String adUnit) throws InterruptedException {
		final InterstitialAd ad = new InterstitialAd(activity);
		ad.setAdUnitId(adUnit);
		List<String> events = new ArrayList<String>();
		ad.setAdListener(new Recorder(events, new AdListener() {
			@Override
			public void onAdLoaded() {
				// The ad is shown as soon as it loads, as the game does.
				ad.show();
			}
		}));
		ad.loadAd(new AdRequest.Builder().build());
		settle();
		return events;
	}

	/**
	 * Settles, and then once more after half a second: until the SDK's provisioning is done, its
	 * ad spaces look again every 500 ms.
	 */
	public static void settle() throws InterruptedException {
		Program.settle();
		// Advancing the main looper by 500 ms runs the ad spaces' retries that fall due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Program.settle();
	}

	/**
	 * The splash dialog of the interstitial the game is showing. It is shown only once its page has
	 * loaded, so it is reached through the interstitial's custom event and its ad space.
	 */
	public static SplashDialog splash(Activity activity) {
		InterstitialAd ad = ReflectionHelpers.getField(activity.getApplicationContext(), "interstitial");
		// The fields are read by name; renaming them in the SDK or adapter breaks this lookup.
		AdSpace adSpace = ReflectionHelpers.getField(ReflectionHelpers.getField(ad, "showing"), "adSpace");
		return ReflectionHelpers.getField(adSpace, "splashDialog");
	}

	/**
	 * Ends the loads of the ad pages under root as their web views would, and returns the page
	 * shown.
	 */
	public static WSWebView page(View root) throws InterruptedException {
		List<WSWebView> pages = new ArrayList<WSWebView>();
		find(root, pages);
		for (WSWebView page : pages) {
			// Each page's load is ended at the base URL its data was loaded with.
			shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
		}
		Program.settle();
		for (WSWebView page : pages) {
			// The first page whose container is visible is the one shown; null if none is.
			if (((View) page.getParent()).getVisibility() == View.VISIBLE) {
				return page;
			}
		}
		return null;
	}

	/** The page's "ad" object. */
	public static AdJavaScriptHandler ad(WSWebView page) {
		return (AdJavaScriptHandler) shadowOf(page).getJavascriptInterface("ad");
	}

	/** The parameters of the last ad request the stand-in ad server received for the ad space. */
	public static JSONObject lastRequest(String sid) throws Exception {
		URL url = new URL("https://engine.bellemex.com/map/engine/last-request?sid=" + URLEncoder.encode(sid, "UTF-8"));
		return new JSONObject(new String(url.openStream().readAllBytes(), "UTF-8"));
	}

	/** The parameters of the last media tracking notification the stand-in ad server received for the ad space. */
	public static JSONObject lastNotification(String sid) throws Exception {
		// The path parameter selects the last ad notification instead of the last ad request.
		URL url = new URL("https://engine.bellemex.com/map/engine/last-request?path=/map/engine/adnotification&sid=" + URLEncoder.encode(sid, "UTF-8"));
		return new JSONObject(new String(url.openStream().readAllBytes(), "UTF-8"));
	}

	private static void find(View view, List<WSWebView> pages) {
		// A web view with data loaded counts as a page, and its children are not searched. Any
		// other view group, including a web view without data, is searched.
		if (view instanceof WSWebView && shadowOf((WSWebView) view).getLastLoadDataWithBaseURL() != null) {
			pages.add((WSWebView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), pages);
			}
		}
	}

	/**
	 * Each event is recorded before it is forwarded, so the list keeps the order of calls. next
	 * must not be null, since every event goes on to it.
	 */
	private static class Recorder extends AdListener {
		private final List<String> events;
		private final AdListener next;

		Recorder(List<String> events, AdListener next) {
			this.events = events;
			this.next = next;
		}

		@Override
		public void onAdLoaded() {
			events.add("loaded");
			next.onAdLoaded();
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			events.add("failed");
			next.onAdFailedToLoad(errorCode);
		}

		@Override
		public void onAdOpened() {
			events.add("opened");
			next.onAdOpened();
		}

		@Override
		public void onAdClosed() {
			events.add("closed");
			next.onAdClosed();
		}
	}
}
