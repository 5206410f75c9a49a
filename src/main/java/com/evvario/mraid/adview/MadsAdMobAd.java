/*
 * Keeps one shared instance bound to the first WebView passed in, which places a Google Mobile Ads
 * banner into a parent view and reports a load to a tracking URL. showAdMobAd stores the parent
 * and tracking URLs and sets the banner's size and unit id. It then posts the view work to the
 * WebView's handler. The load-tracking GET is sent from a new background thread. destroyAd posts
 * the reverse view changes to the same handler. isShowingAd reflects whichever posted show or
 * destroy ran last.
 */
package com.evvario.mraid.adview;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MadsAdMobAd {

    /**
     * Shared instance: once created, later getInstance calls return it and ignore their argument.
     */
    private static MadsAdMobAd self = null;
    private static final String TAG = "MADS_ADMOB";
    private static final boolean DO_LOGGING = true;
    
    private WebView madsAd;
    private com.google.android.gms.ads.AdView admobAd;
    private ViewGroup adParentView;
    private AdRequest adRequest;
    
    /**
     * Both URLs persist across calls, and a later call with a null or empty URL keeps the earlier
     * value rather than clearing it.
     */
    private String loadTrackURL = null;
    private String clickTrackURL = null;
    /**
     * Changed only inside posted runnables, so it flips when the handler runs them, not when
     * showAdMobAd or destroyAd returns.
     */
    private boolean isShowingAd = false;

    private MadsAdMobAd(WebView parentWebview) {
        madsAd = parentWebview;
    }
    
    /**
     * Only the first call's WebView is kept; calling with WebView A and then B returns the
     * instance bound to A.
     */
    public static MadsAdMobAd getInstance(WebView parentWebview) {
        if (self == null) {
            self = new MadsAdMobAd(parentWebview);
        }
        return self;
    }
    
    private void registerAdLoad() {
        log("NEW MOPUB ad loaded");
        // sendImpr blocks until the HTTP response arrives, which is why its only caller runs it on
        // a separate thread.
        sendImpr(loadTrackURL);
    }
    
    private void registerAdTouched() {
        log("MOPUB ad touched");
        sendImpr(clickTrackURL);
    }

    /**
     * Registers the tracking urls and shows the AdMob ad in the given parent view.
     * @param trackerUrls
     * @param adUnitID
     * @param parentInfo
     * @param parentView
     */
    public void showAdMobAd(AdServerResponse.Track trackerUrls, String adUnitID, String parentInfo,  ViewGroup parentView) {
        log("Loading AdMob Ad");
            
        adParentView = parentView;
        
        // A null or empty click URL leaves clickTrackURL as it was.
        if (trackerUrls.getClick() != null && trackerUrls.getClick().length() != 0) {
            log("Registering click url: " + trackerUrls.getClick());
            clickTrackURL = trackerUrls.getClick();
        }

        if (trackerUrls.getImpression() != null && trackerUrls.getImpression().length() != 0) {
            log("Registering impression url: " + trackerUrls.getImpression());
            loadTrackURL = trackerUrls.getImpression();
        }

        // Insert adUnit id
        admobAd.setAdSize(AdSize.SMART_BANNER);
        admobAd.setAdUnitId(adUnitID);

        // Adding the banner to the parent is posted to the WebView's handler so the view hierarchy
        // changes on that handler's thread.
        madsAd.getHandler().post(new Runnable() {

            @Override
            public void run() {
                // Without a parent, nothing is loaded or tracked and isShowingAd keeps its
                // previous value.
                if (adParentView != null) {
                    admobAd.loadAd(adRequest);
                    admobAd.setVisibility(View.VISIBLE);
                    adParentView.addView(admobAd);

                    isShowingAd = true;

                    // The load is reported from a new thread so the blocking request does not
                    // stall the handler's thread.
                    if (loadTrackURL != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                registerAdLoad();
                            }
                        }).start();
                    }
                } else {
                    log("Couldn't determin ad parent for AdMob request!");
                }
            }
        });
    }
    
    /**
     * Removes the AdMob ad from its parent and hides it
     */
    public void destroyAd() {
        log("Call to destroy AdMob ad");
        // Posted to the same handler as the show step, so it runs after any show posted earlier.
        madsAd.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Removes the banner from the parent set by the latest showAdMobAd call.
                adParentView.removeView(admobAd);
                admobAd.setVisibility(View.GONE);
                isShowingAd = false;
            }
            
        });
    }

    /**
     * Logging for info
     * @param msg
     */
    private void log(String msg) {
        if (DO_LOGGING) {
            Log.d(TAG, msg);
        }
    }
    
    /**
     * Logging for errors
     * @param msg
     */
    @SuppressWarnings("unused")
    private void logError(String msg) {
        if (DO_LOGGING) {
            Log.e(TAG, msg);
        }
    }

    public boolean isShowingAd() { return isShowingAd; }
    
    /**
     * Sends a blocking GET and returns true only for status 200. Any other status is logged. Any
     * exception, such as a malformed URL or a network failure, is caught and logged, and false is
     * returned.
     */
    private boolean sendImpr(String url) {
        boolean success = false;

        // A new client is built for each call, so no connection state is shared between requests.
        HttpClient httpClient = new DefaultHttpClient();
        
        HttpGet httpGet = new HttpGet(url);
        try {
            HttpResponse response = httpClient.execute(httpGet);

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                log("Couldn't send impression recieved http status: " +
                        response.getStatusLine().getReasonPhrase());
            } else {
                success = true;
            }

        } catch (Exception e) {
            Log.e("MRAID", "Error sending impression: ", e);
        }

        return success;
    }
}
