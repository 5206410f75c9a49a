/*
 * Robolectric tests of the AdSpace ad view inside the game. Each test starts from Program.signUp
 * with a unique user name and works on the activity it returns. Ads are driven through BellemexAds
 * helpers and the main looper's simulated clock. The tests check expand and collapse heights,
 * animations and listener calls, the periodic refresh, which device id an ad request carries, and
 * the errors for a blank id and for back-to-back requests. Private helpers collect error
 * callbacks, inflate a layout from a compiled resource and pick the newest recorded animation.
 */
package com.bellemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.bellemex.adspace.AnimationDirection;
import com.bellemex.exception.BandwidthExceedException;
import com.bellemex.exception.NoSIDFoundException;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.internal.views.WSWebView;
import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;
import com.zallavio.geoking.mediationadapters.BellemexAds;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AdSpaceTest {

	@Test
	public void anExpandableAdExpandsAndCollapsesWithItsAnimations() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		BellemexAds.load(menu, "bellemex_expandable");
		ViewGroup root = (ViewGroup) menu.findViewById(R.id.rootLayout);
		// The loaded ad space is taken to be the root layout's last child.
		AdSpace adSpace = (AdSpace) root.getChildAt(root.getChildCount() - 1);
		WSWebView page = BellemexAds.page(adSpace);
		List<String> calls = new ArrayList<String>();
		adSpace.setAdAnimationEventListener((AdAnimationEventListener) Proxy.newProxyInstance(AdAnimationEventListener.class.getClassLoader(),
				new Class<?>[] { AdAnimationEventListener.class }, (proxy, method, args) -> {
					// Only callbacks whose second argument is an AnimationDirection are recorded,
					// as "name direction". Every call returns null, which fits void listener
					// methods.
					if (args[1] instanceof AnimationDirection) {
						calls.add(method.getName() + " " + args[1]);
					}
					return null;
				}));

		BellemexAds.ad(page).expandJS();
		Program.settle();
		// Expanding must give the page a height of 252 and leave a 1250 ms animation as the ad
		// space's latest.
		assertEquals(252, page.getLayoutParams().height);
		assertEquals(1250, last(shadowOf(adSpace).getAnimations()).getDuration());
		BellemexAds.ad(page).collapseJS();
		Program.settle();
		// Collapsing must bring the height back to 50 and end with a slide on the ad space's first
		// child.
		assertEquals(50, page.getLayoutParams().height);
		assertTrue(last(shadowOf(adSpace.getChildAt(0)).getAnimations()) instanceof TranslateAnimation);
		// The listener must have seen exactly these two direction callbacks, in this order.
		assertEquals("[onAdExpanded DOWN, onAdCollapsed UP]", calls.toString());
	}

	@Test
	public void anAdSpaceInALayoutRunsItsAdAndRefreshesItAfterTheAdsUpdateFrequency() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		ViewGroup root = (ViewGroup) menu.findViewById(R.id.rootLayout);
		// the README's example layout, compiled by aapt
		AdSpace adSpace = (AdSpace) LayoutInflater.from(menu).inflate(layout("/res/layout/bellemex_ad_space.xml"), root, false);
		root.addView(adSpace);
		// its window shows (Robolectric keeps an app's windows hidden)
		adSpace.dispatchWindowVisibilityChanged(View.VISIBLE);
		BellemexAds.settle();
		WSWebView first = BellemexAds.page(adSpace);
		// The ad's HTML is read from the page's last loadDataWithBaseURL call.
		String firstAd = shadowOf(first).getLastLoadDataWithBaseURL().data;
		assertTrue(firstAd.contains("GeoKing ad"));

		// the banner's ad comes with an update frequency of 20 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Program.settle();
		// After 10 s, below the 20 s frequency, the same page must still be showing.
		assertEquals(first, BellemexAds.page(adSpace));
		// 11 s more makes 21 s, past the 20 s mark, so a new page with a different ad must have
		// replaced the first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		Program.settle();
		WSWebView second = BellemexAds.page(adSpace);
		assertNotSame(first, second);
		assertTrue(shadowOf(second).getLastLoadDataWithBaseURL().data.contains("GeoKing ad"));
		assertFalse(shadowOf(second).getLastLoadDataWithBaseURL().data.equals(firstAd));

		// the next refresh shows its new ad in the other view
		String secondAd = shadowOf(second).getLastLoadDataWithBaseURL().data;
		// Another 21 s passes the next 20 s mark. The third page must differ from the second, and
		// its ad from both earlier ads.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		Program.settle();
		WSWebView third = BellemexAds.page(adSpace);
		assertNotSame(second, third);
		String thirdAd = shadowOf(third).getLastLoadDataWithBaseURL().data;
		assertFalse(thirdAd.equals(firstAd) || thirdAd.equals(secondAd));
	}

	@Test
	public void anAdRequestCarriesTheAdvertisingIdWherePlayServicesAreElseTheAndroidId() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		// A fixed Android id, so the request can be checked for exactly this value.
		Settings.Secure.putString(menu.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
		BellemexAds.load(menu, "bellemex_takeover");
		JSONObject request = BellemexAds.lastRequest("geoking_takeover");
		assertEquals("a1b2c3d4e5f60708", request.getString("androidId"));
		// Without Play services installed, the request carries androidId and no androidIdfa.
		assertFalse(request.has("androidIdfa"));

		// the Play services app is installed
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// Once a package with the Play services name is installed, the next request carries
		// androidIdfa and dnt "false" instead of androidId.
		shadowOf(menu.getPackageManager()).installPackage(playServices);
		BellemexAds.load(menu, "bellemex_takeover");
		request = BellemexAds.lastRequest("geoking_takeover");
		assertTrue(request.has("androidIdfa"));
		assertEquals("false", request.getString("dnt"));
		assertFalse(request.has("androidId"));
	}

	@Test
	public void aBlankAdSpaceIdIsRefusedWithNoSIDFoundException() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		// An id of a single space counts as blank.
		AdSpace adSpace = new AdSpace(menu, " ", false, false);
		List<Exception> errors = errors(adSpace);
		adSpace.prefetchAd();
		BellemexAds.settle();
		// The error list is read only after BellemexAds.settle has run.
		assertTrue(errors.get(0) instanceof NoSIDFoundException);
	}

	@Test
	public void twoRequestsUnder250MillisecondsApartGiveBandwidthExceedException() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		AdSpace adSpace = new AdSpace(menu, "geoking_takeover", false, false);
		List<Exception> errors = errors(adSpace);
		adSpace.prefetchAd();
		adSpace.prefetchAd();
		BellemexAds.settle();
		// Exactly one error, and it is the bandwidth one, so the first of the two requests raises
		// none.
		assertEquals(1, errors.size());
		assertTrue(errors.get(0) instanceof BandwidthExceedException);
	}

	private static List<Exception> errors(AdSpace adSpace) {
		List<Exception> errors = new ArrayList<Exception>();
		// Only the exception argument is kept. The list fills as errors arrive, so callers read it
		// after settling.
		adSpace.setAdErrorEventListener((sender, type, message, exception) -> errors.add(exception));
		return errors;
	}

	private static XmlResourceParser layout(String name) throws Exception {
		// Reads the compiled binary XML from the test classpath; a missing resource ends in a
		// NullPointerException here.
		byte[] layout = AdSpaceTest.class.getResourceAsStream(name).readAllBytes();
		// XmlBlock is a hidden framework class reached through reflection. Its byte-array
		// constructor wraps the compiled XML, and newParser gives a parser that LayoutInflater can
		// inflate from.
		Object block = ReflectionHelpers.callConstructor(Class.forName("android.content.res.XmlBlock"), ClassParameter.from(byte[].class, layout));
		return ReflectionHelpers.callInstanceMethod(block, "newParser");
	}

	private static Animation last(List<Animation> animations) {
		// An empty list throws IndexOutOfBoundsException, which fails the test.
		return animations.get(animations.size() - 1);
	}
}
