/*
 * Drives the MRAID ad on the main menu by calling the SDK's "ws_ad" interface methods directly, as
 * the page's mraid.js would, and checks the scripts the SDK runs back through PageScripts. Each
 * read of PageScripts.of(page) returns the scripts run since the previous read, so a test reads
 * once after each call and expects only that call's scripts. start must run first: it fills the
 * fields, checks the ready sequence and fetches the interface. The tests cover expand, resize,
 * open and close, the video and calendar intents, and storing a picture.
 */
package com.bellemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.bellemex.internal.interfaces.MraidScriptHandler;
import com.bellemex.internal.views.WSWebView;
import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;
import com.zallavio.geoking.mediationadapters.BellemexAds;
import com.zallavio.geoking.mediationadapters.PageScripts;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The MRAID ad the game shows at the bottom of the main menu. The page's mraid.js would call the
 * SDK's ws_ad object; the test makes those calls and reads the scripts the SDK runs back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScripts.class)
public class MraidTest {
	/**
	 * The stub server serves this picture; the store test compares the saved file's bytes with the
	 * stub's copy of it.
	 */
	private static final String PICTURE = "https://engine.adserver.example/media/picture.png";

	private Activity menu;
	/**
	 * Listener events the ad reports to the game, in order, as returned by the load call.
	 */
	private List<String> events;
	private AdSpace adSpace;
	private WSWebView page;
	private MraidScriptHandler mraid;

	/** Signs up, shows the MRAID ad at the bottom of the main menu and waits for its ready event. */
	private void start() throws Exception {
		menu = Program.signUp(Server.unique("user"));
		events = BellemexAds.load(menu, "bellemex_mraid");
		RelativeLayout root = (RelativeLayout) menu.findViewById(R.id.rootLayout);
		adSpace = (AdSpace) root.getChildAt(root.getChildCount() - 1);
		page = BellemexAds.page(adSpace);
		// Reading the scripts here also drains the ready sequence, so each test's first read holds
		// only what its own call runs.
		assertTrue(PageScripts.of(page).toString().contains("mraid.setViewable('true'), mraid.setState('default'), mraid.fireEvent('ready');"));
		mraid = (MraidScriptHandler) shadowOf(page).getJavascriptInterface("ws_ad");
	}

	private String changedTo(String state) {
		// For example, changedTo("expanded") gives "[mraid.setState('expanded'),
		// mraid.fireChangeEvent('stateChange', 'expanded');]", the list a single state change
		// runs.
		return "[mraid.setState('" + state + "'), mraid.fireChangeEvent('stateChange', '" + state + "');]";
	}

	private static void back(Dialog dialog) throws InterruptedException {
		// Only a key-down is sent; settling afterwards lets the dialog's handling finish before
		// the test reads state.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		BellemexAds.settle();
	}

	@Test
	public void expandShowsTheAdFullScreenUntilItClosesAndAUrlExpandsInAModalWebView() throws Exception {
		start();
		// the page's mraid.js comes from the ad server over HTTPS
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("src=\"https://engine.adserver.example/map/engine/dscript/mraid/"));
		// Kept so the test can check that close restores the menu's orientation after expand has
		// forced landscape.
		int orientation = menu.getRequestedOrientation();
		mraid.mraid_setOrientationProperties("allowOrientationChange=false&forceOrientation=landscape");
		// The argument "undefined" expands the ad itself rather than a URL.
		mraid.mraid_expand("undefined");
		assertEquals(changedTo("expanded"), PageScripts.of(page).toString());
		Dialog modal = ShadowDialog.getLatestDialog();
		// The page has moved into the modal dialog's window.
		assertSame(modal.getWindow().getDecorView(), page.getRootView());
		JSONObject position = new JSONObject(mraid.mraid_getCurrentPosition());
		// The expanded page reports a size of 320 by 470 in its position.
		assertEquals("320x470", position.getString("width") + "x" + position.getString("height"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, menu.getRequestedOrientation());

		// an expanded ad does not expand again
		mraid.mraid_expand("undefined");
		assertEquals("[]", PageScripts.of(page).toString());
		// No second dialog was opened.
		assertSame(modal, ShadowDialog.getLatestDialog());

		mraid.mraid_close();
		assertEquals(changedTo("default"), PageScripts.of(page).toString());
		assertFalse(modal.isShowing());
		// Close moves the page back into the menu's window and drops the forced orientation.
		assertSame(menu.getWindow().getDecorView(), page.getRootView());
		assertEquals(orientation, menu.getRequestedOrientation());

		// Given a URL-encoded address, expand opens a modal web view on that address instead of
		// enlarging the ad.
		mraid.mraid_expand(URLEncoder.encode(PICTURE, "UTF-8"));
		assertEquals(changedTo("expanded"), PageScripts.of(page).toString());
		Dialog browser = ShadowDialog.getLatestDialog();
		// The dialog's private modalAdWebView field is read by reflection; its last loaded URL is
		// the decoded address.
		assertEquals(PICTURE, shadowOf((WebView) ReflectionHelpers.getField(browser, "modalAdWebView")).getLastLoadedUrl());
		back(browser);
		assertEquals(changedTo("default"), PageScripts.of(page).toString());
		assertFalse(browser.isShowing());
	}

	@Test
	public void resizeMovesTheAdIntoAPopupAtItsOffsetsUntilItCloses() throws Exception {
		start();
		mraid.mraid_resize();
		// Resizing before any resize properties are set only fires an error event.
		assertEquals("[mraid.fireErrorEvent('Resize properties not set', 'resize');]", PageScripts.of(page).toString());

		mraid.mraid_setResizeProperties("width=300&height=200&offsetX=10&offsetY=-150&customClosePosition=top-right&allowOffscreen=false", "false");
		mraid.mraid_resize();
		assertEquals("[mraid.setState('resized'), mraid.fireChangeEvent('stateChange', 'resized');, mraid.fireSizeChangeEvent(300, 200);]", PageScripts.of(page).toString());
		// The default position is 0,396 at 320x50, so offsets 10 and -150 give x = 0 + 10 = 10 and
		// y = 396 - 150 = 246, at the new 300x200 size.
		assertEquals("{\"x\":\"10\",\"y\":\"246\",\"width\":\"300\",\"height\":\"200\"}", mraid.mraid_getCurrentPosition());
		// The page has left the ad space for a popup, so the ad space is hidden while the page
		// stays visible.
		assertFalse(adSpace.isShown());
		assertTrue(page.isShown());

		mraid.mraid_close();
		// On close, the size goes back to the banner's 320x50 before the state returns to default,
		// in that order.
		assertEquals("[mraid.fireSizeChangeEvent(320, 50);, mraid.setState('default'), mraid.fireChangeEvent('stateChange', 'default');]", PageScripts.of(page).toString());
		assertEquals("{\"x\":\"0\",\"y\":\"396\",\"width\":\"320\",\"height\":\"50\"}", mraid.mraid_getCurrentPosition());
		assertTrue(adSpace.isShown());

		// a resized ad may expand; once expanded it cannot resize, and it closes back into the menu
		mraid.mraid_resize();
		mraid.mraid_expand("undefined");
		// Drains the expand's scripts so the next read holds only the resize error.
		PageScripts.of(page);
		mraid.mraid_resize();
		assertEquals("[mraid.fireErrorEvent('Resize : cannot resize an ad that is not in default state.', 'resize');]", PageScripts.of(page).toString());
		mraid.mraid_close();
		assertEquals(changedTo("default"), PageScripts.of(page).toString());
		assertTrue(page.isShown());
	}

	@Test
	public void openShowsTheInAppBrowserAndCloseHidesTheAd() throws Exception {
		start();
		// The address is URL-encoded, as the page would send it.
		mraid.mraid_open(URLEncoder.encode(PICTURE, "UTF-8"));
		BellemexAds.settle();
		Dialog browser = ShadowDialog.getLatestDialog();
		assertTrue(browser.isShowing());
		assertEquals(PICTURE, shadowOf((WebView) ReflectionHelpers.getField(browser, "modalAdWebView")).getLastLoadedUrl());
		back(browser);
		assertFalse(browser.isShowing());
		// Closing the in-app browser adds no event; "opened" came from the open call.
		assertEquals("[loaded, opened]", events.toString());

		mraid.mraid_close();
		// Closing from the default state hides the ad: the state becomes "hidden" and viewable
		// becomes false, whereas close after expand or resize returns to "default".
		assertEquals("[mraid.setState('hidden'), mraid.fireChangeEvent('stateChange', 'hidden');, mraid.setViewable('false'), mraid.fireChangeEvent('viewableChange', 'false')]",
				PageScripts.of(page).toString());
		assertEquals("[loaded, opened, closed]", events.toString());
		// The ad space has been removed from the menu's root layout.
		assertEquals(-1, ((RelativeLayout) menu.findViewById(R.id.rootLayout)).indexOfChild(adSpace));
	}

	@Test
	public void playVideoAndCreateCalendarEventHandTheirIntentsToTheDevice() throws Exception {
		start();
		assertEquals(Configuration.ORIENTATION_PORTRAIT, mraid.mraid_getOrientation());
		mraid.mraid_playVideo("https://engine.adserver.example/media/clip.mp4");
		Intent video = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("https://engine.adserver.example/media/clip.mp4 video/*", video.getData() + " " + video.getType());

		// The page's keys map onto the intent crosswise: description becomes the title and summary
		// becomes the description.
		String event = "{\"description\":\"GeoKing cup\",\"location\":\"Oslo\",\"summary\":\"The final\",\"start\":\"2030-06-01T10:00+02:00\",\"end\":\"2030-06-01T12:00+02:00\"}";
		mraid.mraid_createCalendarEntry(URLEncoder.encode(event, "UTF-8"));
		Intent calendar = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT + " vnd.android.cursor.item/event", calendar.getAction() + " " + calendar.getType());
		assertEquals("GeoKing cup Oslo The final", calendar.getStringExtra(CalendarContract.Events.TITLE) + " "
				+ calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION) + " " + calendar.getStringExtra(CalendarContract.Events.DESCRIPTION));
		// The offsets fix the instants, so these values do not depend on the device time zone; end
		// minus begin is 1906538400000 - 1906531200000 = 7200000 ms, the two hours from 10:00 to
		// 12:00.
		assertEquals(1906531200000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertEquals(1906538400000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
	}

	@Test
	public void storePictureSavesThePictureOnceTheUserAgreesAndStorageIsThere() throws Exception {
		start();
		mraid.mraid_storePicture(PICTURE);
		BellemexAds.settle();
		// The picture is fetched only after the user answers this dialog.
		assertEquals("Do you want to save the picture?", Program.dialog());
		// no external storage is mounted yet
		Program.answer(DialogInterface.BUTTON_POSITIVE);
		// Agreeing while no storage is mounted fires a storePicture error instead of saving.
		assertEquals("[mraid.fireErrorEvent('Device local storage access permission is denied.', 'storePicture');]", PageScripts.of(page).toString());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mraid.mraid_storePicture(PICTURE);
		BellemexAds.settle();
		Program.answer(DialogInterface.BUTTON_POSITIVE);
		BellemexAds.settle();
		// The picture lands in a ws-sdk folder under the public Pictures directory, as one file
		// with a .png suffix.
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ws-sdk").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".png"));
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/media/picture.png").toPath()), Files.readAllBytes(saved[0].toPath()));
		// A successful save runs no script in the page.
		assertEquals("[]", PageScripts.of(page).toString());
	}
}
