/*
 * Tests the Bellemex takeover and half-screen ad spaces on the main menu after a fresh sign-up.
 * Each test loads a named ad setup through BellemexAds and gets back a list of event names. It
 * takes the AdSpace as the last child of rootLayout, then advances the main looper one second of
 * fake time before checking the page text and the events. The events are compared as one string,
 * so "loaded", "opened" and "closed" must arrive in that order. The half-screen space must fail on
 * the default phone screen and show under sw600dp.
 */
package com.zallavio.geoking.mediationadapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.bellemex.AdSpace;
import com.bellemex.internal.views.WSWebView;
import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BellemexTakeoverAdapterTest {

	@Test
	public void theTakeoverShowsAtTheBottomOfTheScreenUntilTheAdClosesIt() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		List<String> events = BellemexAds.load(menu, "bellemex_takeover");
		RelativeLayout root = (RelativeLayout) menu.findViewById(R.id.rootLayout);
		// Taking the last child assumes the ad space was added after every view the layout already
		// had.
		AdSpace adSpace = (AdSpace) root.getChildAt(root.getChildCount() - 1);
		// getRules() is indexed by verb, and a set boolean rule holds a non-zero value, so this
		// checks that the ad space is pinned to the parent's bottom.
		assertTrue(((RelativeLayout.LayoutParams) adSpace.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0);

		WSWebView page = BellemexAds.page(adSpace);
		// Runs the main-looper tasks due within one second of fake time, so the page content and
		// the "opened" event are in place before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Challenge a friend today."));
		assertTrue(adSpace.isShown());
		// List.toString() gives "[a, b]", so this checks both which events came and their order,
		// and that none came twice.
		assertEquals("[loaded, opened]", events.toString());

		close(page, events);
		// indexOfChild returns -1 once the closed ad space has been removed from the root.
		assertEquals(-1, root.indexOfChild(adSpace));
	}

	@Test
	public void theHalfScreenAdRefusesOnAPhone() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		// Without qualifiers the screen_type resource must read "phone". The tablet test below
		// selects sw600dp resources instead.
		assertEquals("phone", menu.getString(R.string.screen_type));
		assertEquals("[failed]", BellemexAds.load(menu, "bellemex_halfscreen").toString());
		// On the phone, the last request for this space carries no sid, while on a tablet its sid
		// is the space name.
		assertFalse(BellemexAds.lastRequest("geoking_halfscreen").has("sid"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void theHalfScreenAdShowsOnATabletUntilTheAdClosesIt() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		List<String> events = BellemexAds.load(menu, "bellemex_halfscreen");
		assertEquals("geoking_halfscreen", BellemexAds.lastRequest("geoking_halfscreen").getString("sid"));
		RelativeLayout root = (RelativeLayout) menu.findViewById(R.id.rootLayout);
		AdSpace adSpace = (AdSpace) root.getChildAt(root.getChildCount() - 1);
		WSWebView page = BellemexAds.page(adSpace);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(adSpace.isShown());
		assertEquals("[loaded, opened]", events.toString());

		close(page, events);
	}

	@Test
	public void anUnknownAdSpaceGetsNoAdAndTheWaterfallMovesOn() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		List<String> events = BellemexAds.load(menu, "bellemex_unknown_space");
		// An unknown setup still sends a request, under the sid geoking_no_such_space.
		assertEquals("geoking_no_such_space", BellemexAds.lastRequest("geoking_no_such_space").getString("sid"));
		// Only "loaded" and no "opened" is expected here.
		assertEquals("[loaded]", events.toString());
		RelativeLayout root = (RelativeLayout) menu.findViewById(R.id.rootLayout);
		// No AdSpace is expected here, so the page is looked up from the whole root layout.
		WSWebView page = BellemexAds.page(root);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Challenge a friend today."));
	}

	/** Closes the ad from its page, as its close button does; AdMob hears it closed. */
	private static void close(WSWebView page, List<String> events) throws InterruptedException {
		BellemexAds.ad(page).closeJS();
		// Lets pending program work finish before the looper runs the close events.
		Program.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("[loaded, opened, closed]", events.toString());
	}
}
