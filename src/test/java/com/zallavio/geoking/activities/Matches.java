package com.zallavio.geoking.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.controls.CustomMapFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A match as the app's player goes through it, from the main menu through the game's screens;
 * the other player is a Server device.
 */
final class Matches {
	private static Map<String, LatLng> places;

	/** Challenges the named player through the link they share; returns the main menu it opened. */
	static Activity challenge(String name) throws Exception {
		Activity menu = Program.view("http://app.example/challenge/" + name);
		Activity challenge = Program.next(menu);
		Program.click(challenge, R.id.createDirectChallenge_challengeButton);
		Program.back(challenge, menu);
		return menu;
	}

	/** The rival challenges the named player; returns the match id. */
	static long invite(Server rival, String name) throws Exception {
		long user = rival.post("get-user-id.php", "u", name).getLong("u");
		return rival.post("create-opponent-match.php", "u", "" + user).getLong("match_id");
	}

	/** The player's newest match, as get-matches.php lists it. */
	static JSONObject newest(Server player) throws Exception {
		JSONArray matches = player.post("get-matches.php", "l", "en").getJSONArray("data");
		JSONObject newest = matches.getJSONObject(0);
		for (int i = 1; i < matches.length(); i++) {
			if (matches.getJSONObject(i).getLong("match_id") > newest.getLong("match_id")) {
				newest = matches.getJSONObject(i);
			}
		}
		return newest;
	}

	/** Accepts the rival's challenge on its main menu row and opens the match. */
	static Activity accept(Activity menu, String rival) throws Exception {
		refresh(menu);
		row(menu, rival).findViewById(R.id.mainMenuMatch_acceptButton).performClick();
		Program.settle();
		return open(menu, rival);
	}

	/** Pulls the main menu's list down to refresh it. */
	static void refresh(Activity menu) throws InterruptedException {
		((SwipeRefreshLayout.OnRefreshListener) menu).onRefresh();
		Program.settle();
	}

	/** The main menu's row of the match against the named player. */
	static View row(Activity menu, String name) {
		ListView list = (ListView) menu.findViewById(R.id.mainMenu_listView);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView username = (TextView) list.getChildAt(i).findViewById(R.id.mainMenuMatch_username);
			if (username != null && username.getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row for " + name);
	}

	/** Presses the button of the first row of a list that shows the text. */
	static void press(Activity screen, int list, String text, int button) throws InterruptedException {
		button(screen, list, text, button).performClick();
		Program.settle();
	}

	/** The button of the list's first row that shows the text. */
	static View button(Activity screen, int list, String text, int button) {
		ViewGroup rows = (ViewGroup) screen.findViewById(list);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (Program.texts(rows.getChildAt(i)).contains(text)) {
				return rows.getChildAt(i).findViewById(button);
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** Presses the main menu's new game button; returns the screen it opens. */
	static Activity newGame(Activity menu) throws Exception {
		press(menu, R.id.mainMenu_listView, "Your turn", R.id.mainMenuSectionHeader_button);
		return Program.next(menu);
	}

	/** Whether the main menu lists the match against the named player under the section. */
	static boolean listed(Activity menu, String name, String section) {
		String texts = Program.texts(menu);
		int at = texts.indexOf("\n" + name + "\n");
		int next = section.equals("Finished games") ? texts.length() : texts.indexOf(section.equals("Your turn") ? "Their turn" : "Finished games");
		return texts.indexOf(section) < at && at < next;
	}

	/** Taps the row of the match against the named player; returns the match screen it opens. */
	static Activity open(Activity menu, String name) throws Exception {
		ListView list = (ListView) menu.findViewById(R.id.mainMenu_listView);
		View row = row(menu, name);
		list.performItemClick(row, list.getPositionForView(row), 0);
		return Program.next(menu);
	}

	/**
	 * Plays the user's turn from the match screen, as a player who saw the introduction before: the
	 * second region offered when the round is theirs to start, each place guessed the given degrees
	 * north of it. Returns the game once it has saved the round.
	 */
	static Activity playTurn(Activity rounds, double north) throws Exception {
		((GeoKing) rounds.getApplicationContext()).setIntroductionSeen();
		Program.click(rounds, R.id.matchRounds_playButton);
		Activity game = Program.next(rounds);
		Activity screen = await(game);
		if (screen instanceof CreateNewRoundActivity) {
			Program.click(screen, R.id.game_selectRegion_region2);
			pass(screen, game);
			screen = await(game);
		}
		while (screen instanceof BetweenScreenActivity) {
			pass(screen, game);
			Program.waitFor(() -> game.isFinishing() || shown(game) || shadowOf(game).peekNextStartedActivity() != null);
			if (!shown(game)) {
				break;
			}
			guess(game, north);
			screen = await(game);
		}
		return game;
	}

	/** The next screen the activity opens, once it has. */
	static Activity await(Activity activity) throws Exception {
		Program.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return Program.next(activity);
	}

	/** Waits for a screen that closes by itself, then goes back to the one that opened it. */
	static void pass(Activity screen, Activity starter) throws InterruptedException {
		Program.waitFor(screen::isFinishing);
		Program.back(screen, starter);
	}

	/** Whether the game shows a place to guess. */
	static boolean shown(Activity game) {
		View done = game.findViewById(R.id.game_doneButton);
		return done.getVisibility() == View.VISIBLE && done.isEnabled();
	}

	/** Guesses the place shown the given degrees north of it and presses done. */
	static void guess(Activity game, double north) throws Exception {
		Program.waitFor(() -> shown(game));
		LatLng place = place(((TextView) game.findViewById(R.id.game_cityLabel)).getText().toString());
		tap(game, new LatLng(place.latitude + north, place.longitude));
		Program.click(game, R.id.game_doneButton);
	}

	/** The map a screen shows. */
	static GoogleMap map(Activity screen) {
		return ((CustomMapFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.game_map)).getMap();
	}

	/** Taps the map where it shows the given point. */
	static void tap(Activity screen, LatLng at) throws InterruptedException {
		Point point = map(screen).getProjection().toScreenLocation(at);
		View view = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.game_map).getView();
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, point.x, point.y, 0));
		Program.settle();
	}

	/** Where a place of the stand-in server's data lies. */
	static LatLng place(String name) throws Exception {
		if (places == null) {
			File file = new File(System.getProperty("stubs.dir"), "server/places.json");
			JSONArray regions = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("regions");
			places = new HashMap<String, LatLng>();
			for (int i = 0; i < regions.length(); i++) {
				JSONArray list = regions.getJSONObject(i).getJSONArray("places");
				for (int j = 0; j < list.length(); j++) {
					JSONObject place = list.getJSONObject(j);
					places.put(place.getString("name"), new LatLng(place.getDouble("lat"), place.getDouble("lng")));
				}
			}
		}
		return places.get(name);
	}
}
