/*
 * Exercises the rich media ad's JSON-RPC 2.0 bridge. Each test shows the ad, sends requests to the
 * page's "sdk" interface through call or send, and checks the scripts the SDK runs back, as
 * PageScripts returns them. Objects are made with "construct", whose result is a handle that later
 * "set" and "call" requests pass as their first parameter. Media durations and failures come from
 * ShadowMediaPlayer infos keyed on the address the page sets. Calendar writes go to the Calendar
 * provider defined here, whose rows record each insert, and states reduces scripts to the order of
 * player state events.
 */
package com.bellemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bellemex.internal.rpc.base.JavascriptRpcBridge;
import com.bellemex.internal.views.WSWebView;
import com.bellemex.internal.views.avrpc.WsVideoView;
import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;
import com.zallavio.geoking.mediationadapters.BellemexAds;
import com.zallavio.geoking.mediationadapters.PageScripts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The rich media ad's page talks to the SDK through its "sdk" object (JSON-RPC 2.0). The page's
 * script does not run here: the test sends its messages and reads what the SDK runs back in it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScripts.class)
public class RpcBridgeTest {

	/**
	 * Base address of the stub server's media; each shadow media info is keyed on the same full
	 * address that is later set as src.
	 */
	private static final String MEDIA = "https://engine.adserver.example/media/";

	/**
	 * Set by show and used by call to reach the page's interfaces.
	 */
	private WSWebView page;

	@Test
	public void theJinglePlaysPausesAndStopsAndThePageHearsEachState() throws Exception {
		show();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "jingle.wav"), new ShadowMediaPlayer.MediaInfo(500, 0));
		// The result 1 is the handle of the new audio object, and every later request in this test
		// passes it as its first parameter.
		assertTrue(send(1, "construct", "wisp.ai.Audio").contains("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":1}"));
		String prepared = send(2, "set", 1, "src", MEDIA + "jingle.wav");
		// Setting the source takes the player through buffering to prepared.
		assertEquals("[buffering, prepared]", states(prepared));
		// Property updates arrive as handle, name and value, here the 500 ms duration.
		assertTrue(prepared.contains("[1,\"duration\",500]"));
		// played and paused before the clock goes on
		call(3, "call", 1, "play");
		assertEquals("[playing, paused]", states(send(4, "call", 1, "pause")));
		// stop pauses the player at its start
		assertEquals("[paused]", states(send(5, "call", 1, "stop")));
		String played = send(6, "call", 1, "play");
		// The jingle is only 500 ms long, so this play reaches the finished state, and the page
		// also hears its current time.
		assertEquals("[playing, finished]", states(played));
		assertTrue(played.contains("[1,\"currentTime\","));
		// and plays again from its end
		assertEquals("[playing, finished]", states(send(7, "call", 1, "play")));
	}

	@Test
	public void aJingleThePlayerFailsOnEndsInAnErrorThePageHears() throws Exception {
		show();
		// the player refuses a call its state doesn't allow, as the device's does
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(500, 0);
		// Schedules an error 100 ms into the 500 ms jingle with extra code 7, which the error the
		// page hears must carry.
		info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 7);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "jingle.wav"), info);
		send(1, "construct", "wisp.ai.Audio");
		send(2, "set", 1, "src", MEDIA + "jingle.wav");
		assertTrue(send(3, "call", 1, "play").contains("Extra code: 7"));
	}

	@Test
	public void theTrailerPlaysInTheAdUntilThePageClosesIt() throws Exception {
		show();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "clip.mp4"), new ShadowMediaPlayer.MediaInfo(2000, 0));
		send(1, "construct", "wisp.ai.Video");
		send(2, "set", 1, "src", MEDIA + "clip.mp4");
		// The video view is added to the view holding the page, so the search starts there.
		ViewGroup ad = (ViewGroup) page.getParent();
		WsVideoView video = (WsVideoView) find(ad, WsVideoView.class);
		// the display gives the player's texture its surface
		TextureView texture = (TextureView) find(video, TextureView.class);
		// Making the surface available at 320x180 is followed by buffering and prepared in the
		// page's scripts, read here without sending a request.
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
		assertEquals("[buffering, prepared]", states(PageScripts.of(page).toString()));
		assertEquals("[playing]", states(send(3, "call", 1, "play")));
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals("[paused]", states(send(4, "call", 1, "stop")));
		// Close pauses again, reports closed and removes the video view from the ad.
		assertEquals("[paused, closed]", states(send(5, "call", 1, "close")));
		assertEquals(-1, ad.indexOfChild(video));
	}

	@Test
	public void anEventOfThePageIsSavedInTheDevicesCalendar() throws Exception {
		show();
		// Registered under the calendar authority so the SDK's queries and inserts reach it.
		Calendar calendar = Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
		JSONObject event = new JSONObject("{\"title\":\"GeoKing cup\",\"description\":\"The final\",\"location\":\"Paris\","
				+ "\"start\":1800000000000,\"end\":1800003600000,\"reminder\":600000}");
		// The event spans 1800003600000 - 1800000000000 = 3600000 ms, one hour, and its 600000 ms
		// reminder is stored as 600000 / 60000 = 10 minutes.
		assertTrue(send(1, "callStatic", "wisp.ai.calendar", "addEvent", event)
				.contains("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":\"Calendar event was successfully saved\"}"));
		// Calendar 3 is the id the stub's query returns, and event 1 is the id the stub gave the
		// event insert.
		assertEquals("[events GeoKing cup 1800000000000 1800003600000 at Paris calendar 3 in " + TimeZone.getDefault().getID()
				+ ", reminders event 1 10 minutes]", calendar.rows.toString());
	}

	@Test
	public void theCupFinalOfTheServedCalendarFileIsSavedInTheDevicesCalendar() throws Exception {
		show();
		Calendar calendar = Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
		// The SDK fetches the .ics file from the stub server and parses it before inserting.
		assertTrue(send(1, "callStatic", "wisp.ai.calendar", "addEventFromICS", MEDIA + "cup.ics")
				.contains("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":\"Calendar event was successfully saved\"}"));
		// 2027-01-15 18:00 to 19:00 UTC, reminded 10 minutes before
		assertEquals("[events GeoKing cup final 1800036000000 1800039600000 at Paris calendar 3 in " + TimeZone.getDefault().getID()
				+ ", reminders event 1 10 minutes]", calendar.rows.toString());
	}

	@Test
	public void withoutCalendarPermissionThePageGetsAnAndroidError() throws Exception {
		Activity menu = show();
		// The package info is edited in place, so removing WRITE_CALENDAR from its requested
		// permissions makes the app look as if it never asked for that permission.
		PackageInfo info = shadowOf(menu.getPackageManager()).getInternalMutablePackageInfo(menu.getPackageName());
		List<String> permissions = new ArrayList<String>(Arrays.asList(info.requestedPermissions));
		permissions.remove(Manifest.permission.WRITE_CALENDAR);
		info.requestedPermissions = permissions.toArray(new String[0]);
		Calendar calendar = Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
		// %d takes the request id, so both requests are checked against the same error.
		String error = "{\"jsonrpc\":\"2.0\",\"id\":%d,\"error\":{\"code\":0,\"message\":\"No calendar permission\",\"data\":{\"domain\":\"ANDROID\"}}}";
		assertTrue(send(1, "callStatic", "wisp.ai.calendar", "addEventFromICS", MEDIA + "cup.ics").contains(String.format(error, 1)));
		assertTrue(send(2, "callStatic", "wisp.ai.calendar", "addEvent", new JSONObject("{\"title\":\"GeoKing cup\"}"))
				.contains(String.format(error, 2)));
		// Neither request inserted anything.
		assertEquals(0, calendar.rows.size());
	}

	/** Shows the rich media ad on the main menu as the game does and ends its page's load. */
	private Activity show() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		BellemexAds.load(menu, "bellemex_rpc");
		RelativeLayout root = (RelativeLayout) menu.findViewById(R.id.rootLayout);
		// The ad's view is the last child of the root layout, and its page is found inside it.
		page = BellemexAds.page(root.getChildAt(root.getChildCount() - 1));
		// Drains the scripts of the page's load so the first send returns only its own.
		PageScripts.of(page);
		return menu;
	}

	/** Sends a request as the page does and returns what the SDK has run in the page since. */
	private String send(int id, String method, Object... params) throws Exception {
		call(id, method, params);
		return PageScripts.of(page).toString();
	}

	private void call(int id, String method, Object... params) throws Exception {
		// For example, call(2, "set", 1, "src", url) builds a request with jsonrpc "2.0", id 2,
		// method "set" and params [1, "src", url].
		JSONObject request = new JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method)
				.put("params", new JSONArray(Arrays.asList(params)));
		((JavascriptRpcBridge) shadowOf(page).getJavascriptInterface("sdk")).send(request.toString());
	}

	/** The "state" events among the scripts, in order. */
	private static String states(String scripts) {
		List<String> states = new ArrayList<String>();
		// Picks the word after each "state" key, so scripts holding "state","buffering" and later
		// "state","prepared" give "[buffering, prepared]".
		Matcher matcher = Pattern.compile("\"state\",\"(\\w+)\"").matcher(scripts);
		while (matcher.find()) {
			states.add(matcher.group(1));
		}
		return states.toString();
	}

	private static View find(View view, Class<?> type) {
		// Searches depth-first in child order: the first match wins, and null comes back when none
		// is found.
		if (type.isInstance(view)) {
			return view;
		}
		// A view that is not a ViewGroup has no children to search, and the loop condition checks
		// this on each pass.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The device's calendar provider: one visible calendar (id 3), and the rows inserted. */
	public static class Calendar extends ContentProvider {
		/**
		 * Package-private so tests in this package can read it; each insert adds one line.
		 */
		final List<String> rows = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// MatrixCursor needs each row to have as many values as the projection has columns, so
			// a query must ask for exactly two; it gets one row with 3 in the first column and 1
			// in the second.
			MatrixCursor calendars = new MatrixCursor(projection);
			calendars.addRow(new Object[] { 3L, 1 });
			return calendars;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Inserts to the events URI are recorded as events, and inserts to any other URI are
			// recorded as reminders.
			if (uri.equals(CalendarContract.Events.CONTENT_URI)) {
				rows.add("events " + values.get(CalendarContract.Events.TITLE) + " " + values.get(CalendarContract.Events.DTSTART) + " "
						+ values.get(CalendarContract.Events.DTEND) + " at " + values.get(CalendarContract.Events.EVENT_LOCATION) + " calendar "
						+ values.get(CalendarContract.Events.CALENDAR_ID)
						+ " in " + values.get(CalendarContract.Events.EVENT_TIMEZONE));
			} else {
				rows.add("reminders event " + values.get(CalendarContract.Reminders.EVENT_ID) + " "
						+ values.get(CalendarContract.Reminders.MINUTES) + " minutes");
			}
			// Returns the row count as the new id, so the first insert, the event, gets 1, and its
			// reminder then refers to event 1.
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			// Deletes are ignored and report no rows removed.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getType(Uri uri) {
			throw new UnsupportedOperationException();
		}
	}
}
