/*
 * Requests a Bellemex ad for the mediation SDK and places it inside the current activity's layout,
 * centred and aligned to the bottom, instead of showing it as its own screen.
 * requestInterstitialAd stores the listener and activity, creates the AdSpace and calls
 * initTakeoverAd, which attaches listeners, adds user targeting from the GeoKing application and
 * prefetches. showInterstitial adds the ad space to the activity's rootLayout view and runs it, so
 * the activity shown at that time must contain that view as a RelativeLayout. When the SDK reports
 * the ad closed, the ad space is removed from that layout.
 */
package com.zallavio.geoking.mediationadapters;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;
import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.adspace.AnimationDirection;
import com.bellemex.adspace.MediaType;
import com.bellemex.adspace.PrefetchStatus;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.interfaces.AdMediaEventListener;

/**
 * Custom interstitial event that shows a Bellemex ad as a bottom-aligned banner inside the
 * activity's rootLayout, not as a separate full screen.
 */
public class BellemexTakeoverAdapter implements CustomEventInterstitial {

	private String TAG = "SplashAd";
	
	/**
	 * Set on each request; the SDK callbacks report load, presentation, close and errors through
	 * it.
	 */
	private CustomEventInterstitialListener	interstitialListener;
	private AdSpace 						adSpace;
	private RelativeLayout 					layout;
	private Activity 						activity;
		
	@Override
	public void requestInterstitialAd(final CustomEventInterstitialListener listener, final Activity activity,
					String label, String serverParameter, MediationAdRequest mediationAdRequest, Object customEventExtra) {
		
		this.interstitialListener = listener;
		this.activity = activity;
		
		// The ad space id comes from the mediation serverParameter; the two false flags go to the
		// SDK constructor as they stand.
		adSpace = new AdSpace(activity, serverParameter, false, false);
		adSpace.setGPSEnabled(true);
		
		// Must run after adSpace and activity are assigned, because initTakeoverAd reads both.
		initTakeoverAd();
	}
	
	@Override
	public void showInterstitial() {

		// The view with id rootLayout must exist in the activity and be a RelativeLayout, or the
		// cast or the addView call fails.
		final RelativeLayout rootLayout = (RelativeLayout)activity.findViewById(R.id.rootLayout);
		rootLayout.addView(adSpace);
		
		// When addView runs, RelativeLayout converts the plain ViewGroup.LayoutParams to its own
		// type, so this cast holds; the rules are then added to that params object in place.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)adSpace.getLayoutParams();
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		// onPresentScreen is not sent here; it waits for the SDK's onAdPresented callback.
		adSpace.runAd();
	}
	
	@Override
	public void destroy() {}
	
	private void initTakeoverAd() {

		// Full width with the height wrapping the ad content, so the ad sits as a strip instead of
		// covering the screen.
		adSpace.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		adSpace.setAdEventListener(adEventListener);
		adSpace.setAdErrorEventListener(adErrorListener);
		adSpace.setAdAnimationEventListener(adAnimationListener);
		adSpace.setAdMediaEventListener(adMediaEventListener);
		
		// The application context must be a GeoKing; each targeting value may be null and is then
		// skipped.
		GeoKing application 	= (GeoKing)activity.getApplicationContext();
		String userLocation 	= application.getSpecialData("UserLocation");
		String users_zip 		= application.getSpecialData("UserZipCode");
		String userYoB 			= application.getSpecialData("UserYearOfBirth");
		String userAge			= application.getSpecialData("UserAge");
		String userGender		= application.getSpecialData("UserGender");
		
		// A zip stored as the literal text "(null)" counts as missing.
		if(users_zip != null && !users_zip.equals("(null)")) {
			adSpace.setExtraParameter("postal", users_zip);
		}
		
		if(userLocation != null) {
			adSpace.setExtraParameter("city", userLocation);
		}
		
		// Only ages 1 to 99 are sent; a non-numeric value makes parseInt throw
		// NumberFormatException.
		if(userAge != null && Integer.parseInt(userAge) > 0 && Integer.parseInt(userAge) < 100) {
			adSpace.setExtraParameter("age", userAge);
		}
		
		// "0" is rejected before parsing; other years must exceed 1900, so "1985" is sent and
		// "1900" is not.
		if(userYoB != null && !userYoB.equals("0") && Integer.parseInt(userYoB) > 1900) {
			adSpace.setExtraParameter("yob", userYoB);
		}
		
		if(userGender != null && !userGender.equals("UNKNOWN")) {
			// MALE maps to "1"; any other value except UNKNOWN maps to "2".
			adSpace.setExtraParameter("sex", userGender.equals("MALE") ? "1" : "2");
		}
		
		// Prefetch runs after the listeners and extras are set, so its result and targeting both
		// apply.
		adSpace.prefetchAd();
	};
	
	/**
	 * Presentation is reported only from onAdPresented, closing from onAdClosed, and onAdDismissed
	 * forwards nothing.
	 */
	private AdEventListener adEventListener = new AdEventListener() {

		@Override
		public void onAdClosing(AdSpace space, AdInfo.AdType adType) {}

		@Override
		public void onAdClosed(AdSpace space, AdInfo.AdType adType) {
			// Dismissal is reported first, then the ad space is removed from the rootLayout it was
			// added to in showInterstitial.
			interstitialListener.onDismissScreen();
			((RelativeLayout)activity.findViewById(R.id.rootLayout)).removeView(space);
		}

		@Override
		public void onAdLoading(AdSpace space) {}

		@Override
		public void onAdLoaded(AdSpace space, AdInfo.AdType adType) {
			interstitialListener.onReceivedAd();
		}

		@Override
		public void onNoAdRecieved(AdSpace space) {
			interstitialListener.onFailedToReceiveAd();
		}

		@Override
		public void onPrefetchAd(AdSpace space, PrefetchStatus prefetchStatus) {}

		@Override
		public void onAdPresenting(AdSpace space, boolean flag, AdInfo.AdType adType) {}

		@Override
		public void onAdPresented(AdSpace space, boolean flag, AdInfo.AdType adType) {
			interstitialListener.onPresentScreen();
		}

		@Override
		public void onAdDismissing(AdSpace space, boolean flag, AdInfo.AdType adType) {}

		@Override
		public void onAdDismissed(AdSpace space, boolean flag, AdInfo.AdType adType) {}
	};
	
	/**
	 * Every SDK error, whatever its type or message, is reported as a failure to receive an ad.
	 */
	private AdErrorEventListener adErrorListener = new AdErrorEventListener() {

		@Override
		public void onFailedWithError(Object sender, ExceptionTypes type, String message, Exception exception) {
			interstitialListener.onFailedToReceiveAd();
		}
	};
	
	/**
	 * Animation events are received but nothing is forwarded to mediation.
	 */
	private AdAnimationEventListener adAnimationListener = new AdAnimationEventListener() {
		
		@Override
		public void onAdResized(AdSpace space, int width, int height) {}
		
		@Override
		public void onAnimatingOut(AdSpace space, int first, int second, int third, int fourth) {}
		
		@Override
		public void onAnimatingIn(AdSpace space, int first, int second, int third, int fourth) {}
		
		@Override
		public void onAnimatedOut(AdSpace space, int first, int second, int third, int fourth) {}
		
		@Override
		public void onAnimatedIn(AdSpace space, int first, int second, int third, int fourth) {}
		
		@Override
		public void onAdExpanded(AdSpace space, AnimationDirection direction, int first, int second) {}
		
		@Override
		public void onAdCollapsed(AdSpace space, AnimationDirection direction, int first, int second) {}
	};
	
	/**
	 * Media events are received but nothing is forwarded to mediation.
	 */
	private AdMediaEventListener adMediaEventListener = new AdMediaEventListener() {
		
		@Override
		public void onMediaStopped(AdSpace space, MediaType mediaType) {}
		
		@Override
		public void onMediaStarting(AdSpace space, MediaType mediaType) {}
		
		@Override
		public void onMediaCompleted(AdSpace space, MediaType mediaType) {}
	};
	
}
