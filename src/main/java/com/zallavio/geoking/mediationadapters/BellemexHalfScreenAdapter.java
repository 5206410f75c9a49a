/*
 * Serves a takeover ad from a Bellemex AdSpace as a mediation interstitial on non-phone screens.
 * requestInterstitialAd stores the mediation listener and activity and builds the AdSpace from the
 * server parameter. initTakeoverAd then wires the listeners, adds user targeting read from the
 * GeoKing application and prefetches. The Bellemex callbacks turn loaded, no-ad, error, presented
 * and closed events into the matching mediation calls. showInterstitial must follow a fill: it
 * puts the AdSpace into the activity's rootLayout and runs it, and onAdClosed removes it again.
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
 * Tablet-only takeover on a Bellemex AdSpace. Fill, show and close reach mediation through the
 * listeners below.
 */
public class BellemexHalfScreenAdapter implements CustomEventInterstitial {

    private String TAG = "SplashAd";
    private AdSpace adSpace;
    private CustomEventInterstitialListener interstitialListener;
    private Activity activity;
    private RelativeLayout layout;
    
    /**
     * Only four of these callbacks act: onAdLoaded reports a fill, onNoAdRecieved a miss,
     * onAdPresented the screen shown and onAdClosed the dismissal; the rest have empty bodies.
     */
    private AdEventListener adEventListener = new AdEventListener() {

        @Override
        public void onAdClosing(AdSpace space, AdInfo.AdType adType) {

            
        }

        @Override
        public void onAdClosed(AdSpace space, AdInfo.AdType adType) {

            // Dismissal is reported before the view is taken down. The root layout is looked up
            // again by id, so it must still be the parent that showInterstitial added the AdSpace
            // to.
            interstitialListener.onDismissScreen();
            RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.rootLayout);
            layout.removeView(space);
        }

        @Override
        public void onAdLoading(AdSpace space) {

        }

        @Override
        public void onAdLoaded(AdSpace space, AdInfo.AdType adType) {

            interstitialListener.onReceivedAd();

        }

        @Override
        public void onNoAdRecieved (AdSpace space) {

            interstitialListener.onFailedToReceiveAd();

        }

        @Override
        public void onPrefetchAd (AdSpace space, PrefetchStatus prefetchStatus) {

        }

        @Override
        public void onAdPresenting(AdSpace space, boolean presenting, AdInfo.AdType adType) {

        }

        @Override
        public void onAdPresented(AdSpace space, boolean presented, AdInfo.AdType adType) {

            interstitialListener.onPresentScreen();

        }

        @Override
        public void onAdDismissing(AdSpace space, boolean dismissing, AdInfo.AdType adType) {

        }

        @Override
        public void onAdDismissed(AdSpace space, boolean dismissed, AdInfo.AdType adType) {

        }
    };

    private AdErrorEventListener adErrorListener = new AdErrorEventListener() {

        @Override
        public void onFailedWithError (Object sender, ExceptionTypes type, String message, Exception exception) {

            // Any SDK error, whatever its type or message, is reported to mediation as a failed
            // fill, the same as onNoAdRecieved.
            interstitialListener.onFailedToReceiveAd();

        }
    };

    private AdAnimationEventListener adAnimationListener = new AdAnimationEventListener() {
        
        @Override
        public void onAdExpanded(AdSpace space, AnimationDirection direction, int width, int height) {
            
        }
        
        @Override
        public void onAdCollapsed(AdSpace space, AnimationDirection direction, int width, int height) {
            
        }
        
        @Override
        public void onAnimatingOut(AdSpace space, int fromX, int fromY, int toX, int toY) {
            
        }
        
        @Override
        public void onAnimatedOut(AdSpace space, int fromX, int fromY, int toX, int toY) {
            
        }
        
        @Override
        public void onAnimatingIn(AdSpace space, int fromX, int fromY, int toX, int toY) {
            
        }
        
        @Override
        public void onAnimatedIn(AdSpace space, int fromX, int fromY, int toX, int toY) {
            
        }
        
        @Override
        public void onAdResized(AdSpace space, int width, int height) {
            
        }
    };

    private AdMediaEventListener adMediaEventListener = new AdMediaEventListener() {
        
        @Override
        public void onMediaStarting(AdSpace space, MediaType mediaType) {
            
        }
        
        @Override
        public void onMediaStopped(AdSpace space, MediaType mediaType) {
            
        }
        
        @Override
        public void onMediaCompleted(AdSpace space, MediaType mediaType) {
            
        }
    };
    
    @Override
    public void requestInterstitialAd(CustomEventInterstitialListener customEventInterstitialListener,
            Activity activity, String label, String serverParamaters,
            MediationAdRequest mediationAdRequest, Object extrasToBuildAdRequest) {

        // Both are stored first because the phone branch below already reports through the
        // listener, and initTakeoverAd reads the activity.
        interstitialListener = customEventInterstitialListener;
        this.activity = activity;
        
        // Let's disable this on all Phone devices
        if (activity.getString(R.string.screen_type).equals("phone")) {
            // When the screen_type resource is "phone", no AdSpace is built and the request ends
            // at once as a failed fill.
            interstitialListener.onFailedToReceiveAd();
            return;
        }
        
        // The mediation server parameter is the second constructor argument, and GPS is switched
        // on before any ad is requested.
        adSpace = new AdSpace(activity, serverParamaters, false, false); 
        adSpace.setGPSEnabled(true);
        
        initTakeoverAd();
    }
    
    
    /**
     * Listeners are attached before prefetchAd so that the load outcome can reach mediation; each
     * targeting value is added only when it passes its check below.
     */
    private void initTakeoverAd() {

        adSpace.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        adSpace.setAdEventListener(adEventListener);
        adSpace.setAdErrorEventListener(adErrorListener);
        adSpace.setAdAnimationEventListener(adAnimationListener);
        adSpace.setAdMediaEventListener(adMediaEventListener);

        // We cast the GeoKing object on the activity to get the user information
        GeoKing geoKing = (GeoKing)activity.getApplicationContext();
        // Any of these may be null, and every check below tests for null first, so a missing value
        // is simply not sent.
        String location = geoKing.getSpecialData("UserLocation");
        String zipCode = geoKing.getSpecialData("UserZipCode");
        String yob = geoKing.getSpecialData("UserYearOfBirth");
        String age = geoKing.getSpecialData("UserAge");
        String gender = geoKing.getSpecialData("UserGender");

        // A stored literal "(null)" string counts as a missing zip code.
        if (zipCode != null && !zipCode.equals("(null)"))
            adSpace.setExtraParameter("postal", zipCode);

        if (location != null)
            adSpace.setExtraParameter("city", location);

        // The null test short-circuits before parseInt. Only ages 1 to 99 are sent, so "35" passes
        // while "0" and "100" are dropped.
        if (age != null && Integer.parseInt(age) > 0 && Integer.parseInt(age) < 100)
            adSpace.setExtraParameter("age", age);

        // A year is sent only when it is not "0" and parses above 1900: "1985" is sent, "1900" is
        // not.
        if (yob != null && !yob.equals("0") && Integer.parseInt(yob) > 1900)
            adSpace.setExtraParameter("yob", yob);

        // Any gender other than UNKNOWN is sent as a code: "MALE" becomes "1" and any other value,
        // such as "FEMALE", becomes "2".
        if (gender != null && !gender.equals("UNKNOWN"))
            adSpace.setExtraParameter("sex", gender.equals("MALE") ? "1" : "2");

        // Let's prepare the ad for display
        adSpace.prefetchAd();
    }
    
    
    @Override
    public void showInterstitial() {
        
        // The view must be added into a layout in order to display it
        ((RelativeLayout)activity.findViewById(R.id.rootLayout)).addView(adSpace);
        // The cast holds only because addView ran first. RelativeLayout converts the plain
        // ViewGroup.LayoutParams set in initTakeoverAd into its own type and keeps MATCH_PARENT
        // width and WRAP_CONTENT height, so the AdSpace ends up centred at the bottom.
        RelativeLayout.LayoutParams adSpaceLp = (RelativeLayout.LayoutParams)adSpace.getLayoutParams();
        adSpaceLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adSpaceLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // runAd comes last, once the view is placed; onAdPresented then reports the shown screen
        // to mediation.
        adSpace.runAd();
    }

    @Override
    public void destroy() {

    }
    
}
