/*
 * Drives one played round end to end. A rival device invites a freshly signed-up player and plays
 * its turn, and the player accepts and plays theirs through the app. The round's details screen is
 * then checked against the server's own get-round-details.php answer. The place's map screen must
 * hold the target and both guesses, and km must turn each guess back into its server distance. A
 * second look at the details opens the premium popup, whose cancel closes the details screen as
 * well.
 */
package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class GameRoundDetailsActivityTest {

	@Test
	public void aPlayedRoundShowsBothDistancesOfEachPlaceAndAPlaceShowsBothGuessesOnTheMap() throws Exception {
		Server rival = Server.player("rival");
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		// The rival plays its turn with 3; the map check below finds the rival's guess exactly 3
		// degrees north of the target.
		long round = rival.playTurn(Matches.invite(rival, name), 3);
		Activity rounds = Matches.accept(menu, rival.name);
		Program.back(Matches.playTurn(rounds, 0.5), rounds);

		// the first look is free
		Program.click(rounds, R.id.matchRounds_round1);
		Activity details = Program.next(rounds);
		// Nothing is started from the details screen on this first look, so no premium popup
		// stands in the way.
		assertNull(shadowOf(details).peekNextStartedActivity());
		assertTrue(Program.texts(details).contains("Round 1\n"));
		JSONObject place = rival.post("get-round-details.php", "r", "" + round, "l", "en").getJSONObject("data").getJSONArray("places").getJSONObject(0);
		assertEquals(place.getString("ascii_name"), text(details, R.id.matchRounds_place1_title));
		// The rival created the match and is the server's user1, as the 3-degree marker below
		// bears out; the screen's first results column belongs to the app player and so shows
		// user2_distance.
		assertEquals(place.getLong("user2_distance") + " km", text(details, R.id.matchRounds_place1_user1_results));
		assertEquals(place.getLong("user1_distance") + " km", text(details, R.id.matchRounds_place1_user2_results));

		// the place on the map: the target and both guesses, each distance worked out from its guess
		Program.click(details, R.id.matchRounds_place1);
		Activity map = Program.next(details);
		// Markers arrive after the map screen opens, so the checks wait until all three are there.
		Program.waitFor(() -> markers(map).size() == 3);
		LatLng target = Matches.place(place.getString("ascii_name"));
		assertEquals(target, markers(map).get(0));
		assertEquals(place.getLong("user1_distance"), km(target, markers(map).get(1)));
		assertEquals(place.getLong("user2_distance"), km(target, markers(map).get(2)));
		assertEquals(new LatLng(target.latitude + 3, target.longitude), markers(map).get(1));
		// The player's guess went through a screen tap and the map projection, so its latitude
		// only lies near target plus 0.5 and gets a 0.2-degree tolerance; the rival's posted guess
		// is compared exactly.
		assertEquals(target.latitude + 0.5, markers(map).get(2).latitude, 0.2);
		Program.click(map, R.id.game_doneButton);
		Program.back(map, details);

		// a player who is not premium gets the premium popup on the next look
		details.onBackPressed();
		Program.back(details, rounds);
		Program.click(rounds, R.id.matchRounds_round1);
		details = Program.next(rounds);
		// This time the details screen itself opens the popup before anything is tapped.
		Activity popup = Program.next(details);
		assertTrue(popup instanceof GetPremiumPopupActivity);
		Program.click(popup, R.id.premiumPopup_cancelButton);
		Program.back(popup, details);
		assertTrue(details.isFinishing());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Location.distanceBetween writes metres into the array's first cell; dividing by 1000 and
	 * rounding gives whole km, e.g. 333600 m gives 333.6 and so 334.
	 */
	private static long km(LatLng from, LatLng to) {
		float[] metres = new float[1];
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, metres);
		return Math.round(metres[0] / 1000);
	}

	/** Where the markers on the map stand, in the order they were added. */
	private static List<LatLng> markers(Activity screen) {
		List<LatLng> points = new ArrayList<LatLng>();
		// The map object's private markers field is read by reflection; the index checks in the
		// test rely on the order in which its keySet iterates.
		Map<Marker, MarkerOptions> markers = ReflectionHelpers.getField(Matches.map(screen), "markers");
		for (Marker marker : markers.keySet()) {
			points.add(marker.getPosition());
		}
		return points;
	}
}
