/*
 * Tests the Bellemex interstitial as GeoKing loads it through ad mediation. The splash is shown
 * once its page has loaded and closes when the user presses back or when its time-out passes. The
 * player's profile fields also reach the ad request. BellemexAds.listen records listener events,
 * BellemexAds.settle runs the looper with an extra 500 ms, splash finds the dialog, and page ends
 * the loads of the ad pages.
 */
package com.zallavio.geoking.mediationadapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.bellemex.internal.views.WSWebView;
import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;
import com.zallavio.geoking.activities.AccountSettingsActivity;
import com.zallavio.geoking.activities.MainMenuActivity;
import com.zallavio.geoking.application.GeoKing;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BellemexInterstitialAdapterTest {

	@Test
	public void theInterstitialShowsTheSplashAdUntilTheUserClosesIt() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		List<String> events = BellemexAds.listen(menu);
		((GeoKing) menu.getApplicationContext()).loadAd(menu, false);
		// settle includes the extra 500 ms that the SDK's provisioning retry needs.
		BellemexAds.settle();

		Dialog splash = BellemexAds.splash(menu);
		// The splash stays hidden until its page has finished loading.
		assertFalse(splash.isShowing());
		// Ending the page loads under the dialog makes it show and reports loaded and then opened.
		WSWebView page = BellemexAds.page(splash.getWindow().getDecorView());
		assertTrue(splash.isShowing());
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("GeoKing Premium"));
		assertEquals("[loaded, opened]", events.toString());

		// the user presses back
		splash.onBackPressed();
		// Closing the splash reports closed after loaded and opened.
		Program.settle();
		assertFalse(splash.isShowing());
		assertEquals("[loaded, opened, closed]", events.toString());
	}

	@Test
	public void theSplashClosesItselfAfterTheAdsTimeOut() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		List<String> events = BellemexAds.listen(menu);
		((GeoKing) menu.getApplicationContext()).loadAd(menu, false);
		BellemexAds.settle();
		Dialog splash = BellemexAds.splash(menu);
		BellemexAds.page(splash.getWindow().getDecorView());

		// the splash ad comes with an update frequency, its time-out, of 5 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Three seconds are short of the 5 s time-out, so the splash still shows.
		assertTrue(splash.isShowing());
		// Two more seconds reach 5 s in all, and settle runs the resulting close.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Program.settle();
		assertFalse(splash.isShowing());
		assertEquals("[loaded, opened, closed]", events.toString());
	}

	@Test
	public void thePlayersProfileReachesTheAdRequest() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		// The account settings are opened directly and the profile is saved before any ad is
		// loaded.
		Activity settings = Program.open(new Intent(menu, AccountSettingsActivity.class));
		Program.type(settings, R.id.accountSettings_city_editText, "Bergen");
		Program.type(settings, R.id.accountSettings_zip_editText, "5003");
		Program.type(settings, R.id.accountSettings_yob_editText, "1985");
		Program.click(settings, R.id.accountSettings_gender_maleButton);
		Program.click(settings, R.id.actionBar_save);

		// A new main menu is opened after the save, and the ad is loaded against it.
		menu = Program.open(new Intent(menu, MainMenuActivity.class));
		((GeoKing) menu.getApplicationContext()).loadAd(menu, false);
		BellemexAds.settle();
		// The request is looked up by the ad space id geoking_interstitial.
		JSONObject request = BellemexAds.lastRequest("geoking_interstitial");
		assertEquals("Bergen", request.getString("city"));
		assertEquals("5003", request.getString("postal"));
		assertEquals("1985", request.getString("yob"));
		// Age is computed from the current year minus 1985 at test time, so the check holds
		// whatever the year.
		assertEquals("" + (Calendar.getInstance().get(Calendar.YEAR) - 1985), request.getString("age"));
		// The male button is sent as sex "1".
		assertEquals("1", request.getString("sex"));
		WSWebView page = BellemexAds.page(BellemexAds.splash(menu).getWindow().getDecorView());
		// The city also appears in the returned page, so the profile reached the ad content as
		// well.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Hello Bergen!"));
	}
}
