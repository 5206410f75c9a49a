/*
 * Checks that an interstitial ad view, set up by newInterstitial, loads an ad page after update(),
 * reports begin and then end to its download listener, and on end is put over the activity's root
 * layout with a close button that removes it again. The main looper is run by waitFor until the
 * server's reply is handled. Robolectric's WebView shadow then gives the page that was loaded, and
 * the test reports that page as finished by hand. listen records each callback as a string, so
 * their order is checked in one assertion.
 */
package com.evvario.mraid.adview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.MadsAdView.MadsAdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * The interstitial as MadsInterstitialAdapter shows it: a MadsAdView for the waterfall's zone asks
 * the stand-in ad server, and on end() the ad goes over rootLayout with a close button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MadsAdViewTest {

	@Test
	public void interstitialShowsOverRootLayoutAndCloses() throws Exception {
		// setup() takes the activity through create, start and resume, so views added to its
		// content later are attached and isShown can become true.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final RelativeLayout rootLayout = new RelativeLayout(activity);
		activity.setContentView(rootLayout);
		MadsAdView adView = newInterstitial(activity, "geoking_interstitial");
		final RelativeLayout container = new RelativeLayout(activity);
		container.setBackgroundColor(Color.BLACK);
		// The black container, not the ad view itself, is what is added to and removed from
		// rootLayout.
		container.addView(adView);
		final Button closeButton = new Button(activity);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Removing the container takes the ad view and the button with it, which is why
				// rootLayout ends with zero children.
				rootLayout.removeView(container);
			}
		});
		// The runnable runs inside end(), so the container reaches the screen only once the
		// download has ended; until then rootLayout has no children.
		final List<String> events = listen(adView, new Runnable() {
			@Override
			public void run() {
				rootLayout.addView(container);
				container.addView(closeButton);
			}
		});

		// update starts the request, and its reply is handled on the main looper, which is why the
		// looper has to be run by waitFor.
		adView.update();
		ShadowWebView page = shadowOf(adView);
		waitFor(events, page);
		ShadowWebView.LoadDataWithBaseURL ad = page.getLastLoadDataWithBaseURL();
		assertEquals("https://ads.mraid.test/ad", ad.baseUrl);
		assertTrue(ad.data.contains("<script src=\"mraid.js\"></script>"));
		assertTrue(ad.data.contains("GeoKing Premium"));
		assertTrue(ad.data.contains("text-align:center"));

		// Robolectric does not run the page, so the page finishing is reported here by hand; after
		// it the listener must have seen exactly begin then end, and the last URL loaded must be
		// the script call firing ready.
		page.getWebViewClient().onPageFinished(adView, ad.baseUrl);
		assertEquals("[begin, end]", events.toString());
		assertEquals("javascript:mraid.fireEvent(\"ready\");", page.getLastLoadedUrl());
		// isShown holds only when the view and every ancestor up to the window are attached and
		// visible, so it proves that end put the container into rootLayout.
		assertTrue(adView.isShown());
		assertTrue(closeButton.isShown());

		closeButton.performClick();
		assertEquals(0, rootLayout.getChildCount());
	}

	/** Made and set up as MadsInterstitialAdapter does. */
	private static MadsAdView newInterstitial(Activity activity, String zone) {
		MadsAdView adView = new MadsAdView(activity, zone);
		adView.setBackgroundColor(Color.TRANSPARENT);
		adView.setInternalBrowser(false);
		adView.setEnableExpandInActivity(false);
		adView.setContentAlignment(true);
		adView.setMadsAdType("interstitial");
		return adView;
	}

	/**
	 * Returns the live list, which the callbacks fill as they arrive.
	 */
	private static List<String> listen(AdViewCore adView, final Runnable onEnd) {
		final List<String> events = new ArrayList<String>();
		adView.setOnAdDownload(new AdViewCore.OnAdDownload() {
			@Override
			public void begin(AdViewCore view) {
				events.add("begin");
			}

			@Override
			public void end(AdViewCore view) {
				events.add("end");
				// The event is recorded before onEnd runs.
				onEnd.run();
			}

			@Override
			public void error(AdViewCore view, String reason) {
				// Keeping the reason in the entry means a failed order assertion shows why the
				// update failed.
				events.add("error " + reason);
			}

			@Override
			public void noad(AdViewCore view) {
				events.add("noad");
			}
		});
		return events;
	}

	/** Runs the main looper until the server's reply is handled: an ad is loading or the update ended. */
	private static void waitFor(List<String> events, ShadowWebView page) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Stops on two events (begin plus end, error or noad), on a loaded page, or after 20 s of
		// wall-clock time.
		while (events.size() < 2 && page.getLastLoadDataWithBaseURL() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// The pause gives the threads outside the main looper time to deliver the reply.
			Thread.sleep(20);
		}
	}
}
