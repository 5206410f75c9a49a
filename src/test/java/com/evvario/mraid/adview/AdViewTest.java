/*
 * Checks the two display forms of MadsAdView in an empty activity. As an interstitial, the view
 * moves into a form whose close button stays hidden until the delay passes; clicking it hides and
 * empties the form. Expanding through the page's display bridge starts AdActivity and moves the
 * view into the shared expanded frame, with a close button on top. Back asks the page to close,
 * and once the page closes the view returns to its first parent and context.
 */
package com.evvario.mraid.adview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.MadsAdView.MadsAdView;
import com.evvario.mraid.jsbridge.OrmmaDisplayController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdViewTest {

	@Test
	public void interstitialFormShowsItsCloseButtonAfterTheDelay() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout layout = new FrameLayout(activity);
		activity.setContentView(layout);
		MadsAdView adView = new MadsAdView(activity, "geoking_interstitial");
		layout.addView(adView);
		adView.setShowCloseButtonTime(1);

		adView.showInterstitial();
		RelativeLayout form = (RelativeLayout) layout.getChildAt(0);
		View closeButton = form.getChildAt(1);
		assertSame(form, adView.getParent());
		assertEquals(View.INVISIBLE, closeButton.getVisibility());
		long end = System.currentTimeMillis() + 5000;
		// The loop both drains the main looper and sleeps, so a delay counted in either looper
		// time or wall-clock time can pass. It stops once the button shows or after five seconds.
		while (closeButton.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(View.VISIBLE, closeButton.getVisibility());

		closeButton.performClick();
		assertEquals(View.INVISIBLE, form.getVisibility());
		assertEquals(0, form.getChildCount());
	}

	@Test
	public void adExpandsIntoAdActivityAndBackClosesIt() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout layout = new FrameLayout(activity);
		activity.setContentView(layout);
		MadsAdView adView = new MadsAdView(activity, "geoking_interstitial");
		// This id is expected back in the AdViewID extra of the started intent.
		adView.setId(42);
		layout.addView(adView);
		OrmmaDisplayController page = (OrmmaDisplayController) shadowOf(adView).getJavascriptInterface("ORMMADisplayControllerBridge");

		page.expand(null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(42, intent.getIntExtra("AdViewID", 0));
		// Robolectric only records a started intent, so the activity is built from it by hand.
		AdActivity expanded = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
		assertTrue(adView.isShown());
		ViewGroup frame = AdViewCore.getExpandedFrame();
		assertTrue(frame.getChildAt(frame.getChildCount() - 1) instanceof ImageButton);
		assertSame(expanded, adView.getAdContext());
		assertEquals(AdViewCore.ViewState.EXPANDED, adView.getViewState());

		expanded.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back only sends mraid.close() to the page, and the test then plays the page's part by
		// calling close.
		assertEquals("javascript:mraid.close();", shadowOf(adView).getLastLoadedUrl());
		page.close();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(expanded.isFinishing());
		assertSame(layout, adView.getParent());
		assertSame(activity, adView.getAdContext());
		assertNull(AdViewCore.getExpandedFrame());
	}
}
