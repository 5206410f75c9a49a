package com.zallavio.geoking.mediationadapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.chartboost.sdk.Chartboost;
import com.supersonic.adapters.AdColonyConfig;
import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;
import com.zallavio.geoking.activities.GetPremiumActivity;
import com.zallavio.geoking.application.GeoKing;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The interstitial from the main menu through each adapter of the waterfall. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialWaterfallTest {
	private final String stubs = System.getProperty("stubs.dir");
	// the views of rootLayout before the ad
	private int rootViews;

	@After
	public void restoreStubs() {
		System.setProperty("stubs.dir", stubs);
		Chartboost.setNoFill(false);
		// a new process starts Chartboost afresh
		ChartboostManager.sharedChartboostManager = null;
	}

	@Test
	public void chartboostShowsItsAdAndCloses() throws Exception {
		closeDialogAd(show("ChartboostMediationAdapter"));
	}

	@Test
	public void vungleShowsANormalAndARewardedAd() throws Exception {
		Activity menu = show("VungleMediationAdapter");
		closeDialogAd(menu);
		closeDialogAd(show(menu, "VungleMediationAdapter=Incentivized"));
	}

	@Test
	public void tapForTapShowsItsAdAndCloses() throws Exception {
		closeDialogAd(show("TapForTapMediationAdapter"));
	}

	@Test
	public void facebookAudienceNetworkShowsItsAdAndCloses() throws Exception {
		closeDialogAd(show("FacebookInterstitialAdapter"));
	}

	@Test
	public void supersonicShowsAnInterstitialUntilItIsClosed() throws Exception {
		Activity menu = show("SupersonicInterstitalAdapter");
		// open for longer than a glance, and AdMob hears no close before the user's
		Thread.sleep(2500);
		Program.settle();
		assertFalse(logged("Interstitial closed"));
		closeDialogAd(menu);
	}

	@Test
	public void supersonicRewardedVideoPlaysThroughAdColony() throws Exception {
		closeDialogAd(show("SupersonicMediationAdapter"));
		// AdColony was set up as the ad server answered for the game's app key
		assertEquals("app_geoking_adcolony", AdColonyConfig.getConfigObj().getAppId());
		assertEquals("vz_geoking_rewarded", AdColonyConfig.getConfigObj().getZoneIds());
	}

	@Test
	public void theHouseAdShowsOverTheScreenAndCloses() throws Exception {
		closeOverlayAd(show("WebViewMediationAdapter"));
	}

	@Test
	public void theMraidAdShowsOverTheScreenAndCloses() throws Exception {
		waterfall("MadsInterstitialAdapter");
		Activity menu = Program.signUp(Server.unique("user"));
		ViewGroup root = (ViewGroup) menu.findViewById(R.id.rootLayout);
		rootViews = root.getChildCount();
		((GeoKing) menu.getApplicationContext()).loadAd(menu, false);
		// the page's own script does not run here: its load ends as the WebView would end it
		Object ad = ReflectionHelpers.getField(((GeoKing) menu.getApplicationContext()), "interstitial");
		Program.waitFor(() -> ReflectionHelpers.getField(ad, "requesting") != null);
		WebView page = ReflectionHelpers.getField(ReflectionHelpers.getField(ad, "requesting"), "adView");
		Program.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
		closeOverlayAd(menu);
	}

	@Test
	public void anUnknownMraidZoneGivesNoFill() throws Exception {
		assertTrue(closeDialogAd(show("MadsInterstitialAdapter=no_such_zone", "FacebookInterstitialAdapter")).contains("Facebook"));
	}

	@Test
	public void noFillMovesOnToTheNextAdapter() throws Exception {
		Chartboost.setNoFill(true);
		assertTrue(closeDialogAd(show("ChartboostMediationAdapter", "FacebookInterstitialAdapter")).contains("Facebook"));
	}

	@Test
	public void getPremiumOpensThePurchaseAndAPremiumPlayerSeesNoAdsAfter() throws Exception {
		String name = Server.unique("user");
		waterfall("GetPremiumMediationAdapter", "ChartboostMediationAdapter");
		Activity menu = show(signUp(name), "GetPremiumMediationAdapter", "ChartboostMediationAdapter");
		Activity premium = Program.next(menu);
		assertTrue(premium instanceof GetPremiumActivity);
		GeoKing geoKing = (GeoKing) menu.getApplicationContext();
		Program.click(premium, R.id.purchasePremium_closeButton);
		Program.back(premium, menu);
		assertTrue(logged("Interstitial closed"));

		// the server knows the player as premium
		Program.premium(menu, name);
		ShadowLog.clear();
		geoKing.loadAd(menu, false);
		Program.settle();
		assertFalse(logged("Interstitial"));
	}

	/** Signs up, then asks for an interstitial on the main menu with only the given adapters in the waterfall. */
	private Activity show(String... adapters) throws Exception {
		waterfall(adapters);
		return show(signUp(Server.unique("user")), adapters);
	}

	/** Signs up and closes the popup the main menu may show. */
	private static Activity signUp(String name) throws Exception {
		Activity menu = Program.signUp(name);
		Dialog popup = ShadowDialog.getLatestDialog();
		if (popup != null) {
			popup.dismiss();
		}
		return menu;
	}

	/** Asks for an interstitial on the main menu with only the given adapters (Name or Name=serverParameter) in the waterfall. */
	private Activity show(Activity menu, String... adapters) throws Exception {
		waterfall(adapters);
		ShadowLog.clear();
		ViewGroup root = (ViewGroup) menu.findViewById(R.id.rootLayout);
		rootViews = root.getChildCount();
		((GeoKing) menu.getApplicationContext()).loadAd(menu, false);
		Program.waitFor(() -> logged("Interstitial") || shadowOf(menu).peekNextStartedActivity() != null || root.getChildCount() > rootViews
				|| (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		return menu;
	}

	/** Closes the ad that an adapter shows over the screen with its own close button, as the user does. */
	private void closeOverlayAd(Activity menu) throws Exception {
		ViewGroup root = (ViewGroup) menu.findViewById(R.id.rootLayout);
		Program.waitFor(() -> root.getChildCount() > rootViews && ((ViewGroup) root.getChildAt(rootViews)).getChildCount() > 1);
		ViewGroup overlay = (ViewGroup) root.getChildAt(rootViews);
		assertFalse(((ActionBarActivity) menu).getSupportActionBar().getCustomView().isShown());
		overlay.getChildAt(1).performClick();
		Program.waitFor(() -> logged("Interstitial closed"));
		assertTrue(overlay.getParent() == null);
		assertTrue(logged("Interstitial closed"));
	}

	/** Closes the ad a stand-in SDK shows in a dialog, as the user does, checks AdMob heard it, and returns the ad's texts. */
	private String closeDialogAd(Activity menu) throws Exception {
		Dialog ad = ShadowDialog.getLatestDialog();
		assertNotNull(ad);
		assertTrue(ad.isShowing());
		String texts = Program.texts(ad.getWindow().getDecorView());
		Button close = find(ad.getWindow().getDecorView());
		close.performClick();
		Program.waitFor(() -> logged("Interstitial closed"));
		assertFalse(ad.isShowing());
		assertTrue(logged("Interstitial closed"));
		return texts;
	}

	private static Button find(View view) {
		if (view instanceof Button) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button button = find(((ViewGroup) view).getChildAt(i));
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}

	private static boolean logged(String text) {
		return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
	}

	private void waterfall(String... adapters) throws Exception {
		File dir = Files.createTempDirectory("stubs").toFile();
		for (File file : new File(stubs).listFiles()) {
			if (file.isFile()) {
				Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
			}
		}
		JSONArray all = new JSONObject(new String(Files.readAllBytes(new File(stubs, "admob-mediation.json").toPath()), "UTF-8"))
				.getJSONArray("geoking_interstitial");
		JSONArray kept = new JSONArray();
		for (String adapter : adapters) {
			String[] parts = adapter.split("=");
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getString("class").endsWith("." + parts[0])) {
					JSONObject entry = new JSONObject(all.getJSONObject(i).toString());
					kept.put(parts.length > 1 ? entry.put("serverParameter", parts[1]) : entry);
				}
			}
		}
		Files.write(new File(dir, "admob-mediation.json").toPath(), new JSONObject().put("geoking_interstitial", kept).toString().getBytes("UTF-8"));
		System.setProperty("stubs.dir", dir.getPath());
	}
}
