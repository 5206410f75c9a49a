/*
 * Robolectric tests that play rounds of a match against a rival's server session and read what the
 * map has drawn. The first plays a whole first turn: the introduction, the practice place, the
 * region choice and five places with the time and target clues, then checks the saved round on the
 * server. The second leaves a round after two places, reopens the main menu, and checks that the
 * two stored guesses are kept while the rest are played afresh. The third starts a round in
 * Oceania and checks that the map frames a place there. The helpers read circles and markers from
 * the map's private fields.
 */
package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;
import com.zallavio.geoking.application.GeoKing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class GameActivityTest {
	/**
	 * Fill colours looked for among the map's circles, one for the result circle and one for the
	 * target clue's circle.
	 */
	private static final int RESULT_FILL = 0x44f56530;
	private static final int HINT_FILL = 0x448be02c;

	@Test
	public void aFirstTurnShowsTheIntroductionThePracticeAndANewRoundOfFivePlaces() throws Exception {
		Server rival = Server.player("rival");
		Program.signUp(Server.unique("user"));
		Activity menu = Matches.challenge(rival.name);
		Activity rounds = Matches.open(menu, rival.name);
		Program.click(rounds, R.id.matchRounds_playButton);
		Activity game = Program.next(rounds);

		// the introduction turns its first page by itself, then one page a tap
		Activity intro = Matches.await(game);
		assertTrue(intro instanceof GameIntroductionActivity);
		// The introduction's first screen must be showing before any tap, because the first page
		// turns by itself.
		Program.waitFor(() -> intro.findViewById(R.id.gameIntroduction_screen1).isShown());
		// Each tap on the root layout turns one page, until the introduction finishes.
		while (!intro.isFinishing()) {
			Program.click(intro, R.id.rootLayout);
		}
		Program.back(intro, game);

		// the practice place, passed under 300 km, then the regions of the new round
		Matches.guess(game, 1);
		Activity pick = Matches.await(game);
		assertTrue(Program.texts(pick).contains("Round 1"));
		// The chosen region's name is kept to check that the next screen shows it.
		String region = ((TextView) pick.findViewById(R.id.game_selectRegion_region2)).getText().toString();
		Program.click(pick, R.id.game_selectRegion_region2);
		Matches.pass(pick, game);
		Activity between = Matches.await(game);
		assertTrue(Program.texts(between).contains(region));
		Matches.pass(between, game);

		// the timer counts down; the time clue holds it for five seconds
		Program.waitFor(() -> "13".equals(text(game, R.id.timer_time)));
		Program.click(game, R.id.game_timeClueContainer);
		assertEquals("2", text(game, R.id.game_timeClueCount));
		// Samples the timer while the clue shows 4 seconds left, checks that it is unchanged at 1
		// second left, and then that it moves again once the hold ends.
		Program.waitFor(() -> "4".equals(text(game, R.id.game_timeClueSecondsLeft)));
		String held = text(game, R.id.timer_time);
		Program.waitFor(() -> "1".equals(text(game, R.id.game_timeClueSecondsLeft)));
		assertEquals(held, text(game, R.id.timer_time));
		Program.waitFor(() -> !held.equals(text(game, R.id.timer_time)));
		// The current place's name is kept for the distance check and for the screen that follows
		// the guess.
		String first = text(game, R.id.game_cityLabel);
		Matches.guess(game, 2);

		// the result circle reaches from the place to the guess, and its distance shows
		LatLng place = Matches.place(first);
		// Waiting for the next screen's intent ensures the guess's result is drawn before the
		// circle is read.
		Program.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
		// Distances are in metres, and dividing by 1000 truncates, so 1999 m shows as 1 km.
		long km = distance(place, guesses(game).get(0)) / 1000;
		Circle result = circle(game, RESULT_FILL);
		// The result circle's radius must equal the distance to the first marker, the guess,
		// within one metre.
		assertEquals(distance(place, guesses(game).get(0)), result.getRadius(), 1);
		assertEquals(km + " km", text(game, R.id.game_myDistanceLabel));
		between = Program.next(game);
		// The screen after the guess lists the place's name with its distance on the next line.
		assertTrue(Program.texts(between).contains(first + "\n" + km + " km"));
		Matches.pass(between, game);

		// the target clue draws a circle the place lies in
		Program.waitFor(() -> Matches.shown(game));
		Program.click(game, R.id.game_targetClueContainer);
		assertEquals("2", text(game, R.id.game_targetClueCount));
		Circle hint = circle(game, HINT_FILL);
		// The hint's centre is read from the options the map keeps for each circle, and the place
		// must lie within the radius.
		assertTrue(distance(Matches.place(text(game, R.id.game_cityLabel)), options(game, hint).getCenter()) < hint.getRadius());
		Matches.guess(game, 2);
		// Places 3 to 5 are each passed from their in-between screen and then guessed; the last
		// in-between screen is passed after the loop.
		for (int i = 3; i <= 5; i++) {
			Matches.pass(Matches.await(game), game);
			Matches.guess(game, 2);
		}
		Matches.pass(Matches.await(game), game);

		// the round is saved and the turn passes to the rival
		Program.waitFor(game::isFinishing);
		Program.back(game, rounds);
		// The round id comes from the rival playing a turn in the newest match; the round's
		// details record which clues the player used at each place.
		JSONObject round = rival.post("get-round-details.php", "r", "" + rival.playTurn(Matches.newest(rival).getLong("match_id"), 3), "l", "en").getJSONObject("data");
		JSONArray places = round.getJSONArray("places");
		// The time clue was used at the first place, and the target clue at the second but not at
		// the third.
		assertEquals(1, places.getJSONObject(0).getInt("user1_extra_time"));
		assertEquals(1, places.getJSONObject(1).getInt("user1_target"));
		assertEquals(0, places.getJSONObject(2).getInt("user1_target"));
		// The turn has passed to the rival, so the play button is disabled.
		assertFalse(rounds.findViewById(R.id.matchRounds_playButton).isEnabled());
	}

	@Test
	public void aRoundLeftHalfWayResumesAfterThePlacesItStored() throws Exception {
		Server rival = Server.player("rival");
		Program.signUp(Server.unique("user"));
		Activity menu = Matches.challenge(rival.name);
		Activity rounds = Matches.open(menu, rival.name);
		((GeoKing) rounds.getApplicationContext()).setIntroductionSeen();
		Program.click(rounds, R.id.matchRounds_playButton);
		Activity game = Program.next(rounds);
		Activity pick = Matches.await(game);
		Program.click(pick, R.id.game_selectRegion_region2);
		Matches.pass(pick, game);
		Matches.pass(Matches.await(game), game);
		// The first two places are guessed with offset 0.5, so they can be told apart from the
		// later ones, guessed with 1.5.
		Matches.guess(game, 0.5);
		Matches.pass(Matches.await(game), game);
		Matches.guess(game, 0.5);
		// the app is closed while the screen after the second place shows
		Matches.await(game);

		// Opening the main menu anew stands for reopening the app.
		menu = Program.open(new Intent(menu, MainMenuActivity.class));
		rounds = Matches.open(menu, rival.name);
		// The turn is played again with offset 1.5.
		Program.back(Matches.playTurn(rounds, 1.5), rounds);
		long match = Matches.newest(rival).getLong("match_id");
		long round = rival.post("get-match-details.php", "m", "" + match, "l", "en").getJSONObject("data").getJSONObject("rounds").getJSONObject("round_1").getLong("round_id");
		JSONArray places = rival.post("get-round.php", "m", "" + match, "r", "" + round, "l", "en").getJSONArray("data");
		for (int i = 0; i < 5; i++) {
			JSONObject place = places.getJSONObject(i);
			// Each stored guess latitude must be the place's latitude plus its offset, 0.5 for the
			// first two places and 1.5 for the rest, within 0.2. A first place that was replayed
			// would read 1.5 above and fail.
			assertEquals(place.getDouble("latitude") + (i < 2 ? 0.5 : 1.5), place.getDouble("other_user_latitude"), 0.2);
		}
	}

	@Test
	public void aRoundInOceaniaFramesTheRegionAcrossThe180thMeridian() throws Exception {
		Server rival = Server.player("rival");
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		long match = Matches.invite(rival, name);
		// The rival starts the round in a set region and plays first, so the player then accepts
		// and plays that same region.
		rival.post("start-region.php", "m", "" + match, "r", "6", "rn", "1");
		rival.playTurn(match, 1);
		Activity rounds = Matches.accept(menu, rival.name);
		((GeoKing) rounds.getApplicationContext()).setIntroductionSeen();
		Program.click(rounds, R.id.matchRounds_playButton);
		Activity game = Program.next(rounds);
		Matches.pass(Matches.await(game), game);

		// the place shows inside the map, and a tap on its own spot scores near 0 km (a pixel's width)
		Program.waitFor(() -> Matches.shown(game));
		LatLng place = Matches.place(text(game, R.id.game_cityLabel));
		// Projects the place into screen pixels, which must fall inside the map view's bounds.
		Point point = Matches.map(game).getProjection().toScreenLocation(place);
		View map = game.findViewById(R.id.game_map);
		assertTrue(point.x >= 0 && point.x < map.getWidth() && point.y >= 0 && point.y < map.getHeight());
		Matches.guess(game, 0);
		Program.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
		// The label's number is parsed after removing the unit.
		assertTrue(Integer.parseInt(text(game, R.id.game_myDistanceLabel).replace(" km", "")) < 30);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static long distance(LatLng from, LatLng to) {
		float[] metres = new float[1];
		// Location.distanceBetween writes the distance in metres into the array's first slot, and
		// the cast truncates it to whole metres.
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, metres);
		return (long) metres[0];
	}

	/** The circles on the map, with what they were drawn from. */
	private static Map<Circle, CircleOptions> circles(Activity screen) {
		// Reads the map's private circles field, which maps each circle to the options it was made
		// from.
		return ReflectionHelpers.getField(Matches.map(screen), "circles");
	}

	private static Circle circle(Activity screen, int fill) {
		// Returns the first circle whose options have the given fill, and fails the test when
		// there is none.
		for (Map.Entry<Circle, CircleOptions> circle : circles(screen).entrySet()) {
			if (circle.getValue().getFillColor() == fill) {
				return circle.getKey();
			}
		}
		throw new AssertionError("no circle");
	}

	private static CircleOptions options(Activity screen, Circle circle) {
		return circles(screen).get(circle);
	}

	/** Where the markers on the map stand, in the order they were added. */
	private static List<LatLng> guesses(Activity screen) {
		List<LatLng> points = new ArrayList<LatLng>();
		Map<Marker, MarkerOptions> markers = ReflectionHelpers.getField(Matches.map(screen), "markers");
		for (Marker marker : markers.keySet()) {
			points.add(marker.getPosition());
		}
		return points;
	}
}
