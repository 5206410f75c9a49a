/*
 * Requests a Bellemex ad for the mediation SDK and shows it as a full-screen interstitial.
 * requestInterstitialAd stores the mediation listener and the activity, creates the AdSpace and
 * then calls initSplashAd. initSplashAd attaches the four SDK listeners, adds user targeting read
 * from the GeoKing application, and starts a prefetch. showInterstitial uses the adSpace and
 * listener set during the request, so it must come after requestInterstitialAd. The listener
 * fields pass load, no-fill, error and close events on to the stored mediation listener.
 */
package com.zallavio.geoking.mediationadapters;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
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
 * Custom interstitial event for the mediation SDK that fills the whole screen with a Bellemex ad
 * space. Every SDK outcome is passed on to the mediation listener.
 */
public class BellemexInterstitialAdapter implements CustomEventInterstitial {

	private String TAG = "SplashAd";
	
	/**
	 * Set on each request and read by every forwarding SDK callback below to report the ad's
	 * outcome.
	 */
	private CustomEventInterstitialListener	interstitialListener;
	private AdSpace 						adSpace;
	private RelativeLayout 					layout;
	private Activity						activity;
	
	@Override
	public void requestInterstitialAd(
			final CustomEventInterstitialListener listener, final Activity activity,
			String label, String serverParameter, MediationAdRequest mediationAdRequest, Object customEventExtra) {

		this.interstitialListener = listener;		
		this.activity = activity;
		
		// The ad space id comes from the mediation serverParameter; the two false flags go to the
		// SDK constructor as they stand.
		adSpace = new AdSpace(activity, serverParameter, false, false);
		adSpace.setGPSEnabled(true);
		
		// Must run after adSpace and activity are assigned, because initSplashAd reads both.
		initSplashAd();
	}
	
	@Override
	public void showInterstitial() {
		// onPresentScreen is reported right after runAd is called, not from an SDK callback.
		adSpace.runAd();
		interstitialListener.onPresentScreen();
	}
	
	@Override
	public void destroy() {
	}
	
	private void initSplashAd() {
		
		// Matches the parent in both directions, so the ad space fills its container.
		adSpace.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
				));
		
		// The listeners are field initialisers, so they already exist when the request arrives.
		adSpace.setAdEventListener(adEventListener);
		adSpace.setAdErrorEventListener(adErrorListener);
		adSpace.setAdAnimationEventListener(adAnimationListener);
		adSpace.setAdMediaEventListener(adMediaEventListener);
		
		// The application context must be a GeoKing; each targeting value is a string that may be
		// null and is then skipped below.
		GeoKing application 	= (GeoKing)activity.getApplicationContext();
		String userLocation 	= application.getSpecialData("UserLocation");
		String users_zip 		= application.getSpecialData("UserZipCode");
		String userYoB 			= application.getSpecialData("UserYearOfBirth");
		String userAge			= application.getSpecialData("UserAge");
		String userGender		= application.getSpecialData("UserGender");
		
		// A zip stored as the literal text "(null)" is treated the same as a missing one.
		if(users_zip != null && !users_zip.equals("(null)")) {
			adSpace.setExtraParameter("postal", users_zip);
		}
		
		if(userLocation != null) {
			adSpace.setExtraParameter("city", userLocation);
		}
		
		// Age is sent only within 1 to 99, so "35" is sent while "0" and "120" are dropped; a
		// non-numeric value makes parseInt throw NumberFormatException out of this method.
		if(userAge != null && Integer.parseInt(userAge) > 0 && Integer.parseInt(userAge) < 100) {
			adSpace.setExtraParameter("age", userAge);
		}
		
		// "0" is rejected before parsing; otherwise the year must be above 1900, so "1985" is sent
		// and "1900" is not.
		if(userYoB != null && !userYoB.equals("0") && Integer.parseInt(userYoB) > 1900) {
			adSpace.setExtraParameter("yob", userYoB);
		}
		
		if(userGender != null && !userGender.equals("UNKNOWN")) {
			// MALE maps to "1", and any other value except UNKNOWN maps to "2".
			adSpace.setExtraParameter("sex", userGender.equals("MALE") ? "1" : "2");
		}
		
		// Prefetch starts last, so the request carries the extras above and its result reaches the
		// listeners set earlier.
		adSpace.prefetchAd();
	};
	
	/**
	 * Loaded becomes onReceivedAd, no ad becomes onFailedToReceiveAd, and both closed and
	 * dismissed become onDismissScreen; the other events are ignored.
	 */
	private AdEventListener adEventListener = new AdEventListener() {

		@Override
		public void onAdClosing(AdSpace space, AdInfo.AdType adType) {}

		@Override
		public void onAdClosed(AdSpace space, AdInfo.AdType adType) {
			interstitialListener.onDismissScreen();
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
		public void onAdPresented(AdSpace space, boolean flag, AdInfo.AdType adType) {}

		@Override
		public void onAdDismissing(AdSpace space, boolean flag, AdInfo.AdType adType) {}

		@Override
		public void onAdDismissed(AdSpace space, boolean flag, AdInfo.AdType adType) {
			interstitialListener.onDismissScreen();
		}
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
