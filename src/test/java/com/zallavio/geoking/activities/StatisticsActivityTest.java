/*
 * Checks the statistics screen in three cases: the user's own figures from the main menu, another
 * player's figures with head-to-head counts from a match avatar, and distances in the unit chosen
 * in settings. Each test plays a whole match on the server with Program.playMatch and makes the
 * user premium before opening the screen. Distance values are compared with what
 * get-user-statistics returns for the same account.
 */
package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class StatisticsActivityTest {

	@Test
	public void theMainMenuShowsTheOwnStatisticsOfThePlayedMatches() throws Exception {
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		// A second session for the same user plays the match, so the app's own session is left
		// alone and the server statistics can be read for the account.
		Server device = Program.otherDevice(name);
		Program.playMatch(device, Server.player("rival"), 0.1, 1);
		Program.premium(menu, name);

		Program.click(menu, R.id.mainMenu_statisticsButton);
		Activity statistics = Program.next(menu);
		// The best-match distance depends on the answers given, so it is read from the server
		// instead of fixed; the screen shows it with " km".
		JSONObject own = device.post("get-user-statistics.php").getJSONObject("data");
		assertEquals(name, text(statistics, R.id.statistics_username));
		assertEquals("1", text(statistics, R.id.statistics_wins));
		assertEquals("0", text(statistics, R.id.statistics_losses));
		assertEquals("15", text(statistics, R.id.statistics_bullseyes));
		assertEquals(own.getLong("min_match_distance") + " km", text(statistics, R.id.statistics_bestMatch));
		// The head-to-head container is hidden on the user's own statistics.
		assertEquals(View.GONE, statistics.findViewById(R.id.statistics_individualContainer).getVisibility());
	}

	@Test
	public void anAvatarOpensTheOtherPlayersStatisticsWithTheHeadToHeadAndTheChat() throws Exception {
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		Server rival = Server.player("rival");
		Program.playMatch(rival, Program.otherDevice(name), 1, 0.1);
		Program.premium(menu, name);

		Activity match = Matches.open(menu, rival.name);
		// The opponent's avatar in the match header opens that player's statistics.
		Program.click(match, R.id.matchHeader_user2_image);
		Activity statistics = Program.next(match);
		assertEquals(rival.name, text(statistics, R.id.statistics_username));
		assertEquals("1", text(statistics, R.id.statistics_individualWins));
		assertEquals("0", text(statistics, R.id.statistics_individualLosses));
		// Head-to-head wins and losses and the answered places all come from the single match
		// played above.
		assertEquals("15", text(statistics, R.id.statistics_answeredPlaces));

		Program.click(statistics, R.id.actionBar_chatButton);
		// The action-bar chat button leads to a conversation with that player.
		assertTrue(Program.next(statistics) instanceof ConversationActivity);
	}

	@Test
	public void distancesFollowTheUnitChosenInTheSettings() throws Exception {
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		Server device = Program.otherDevice(name);
		Program.playMatch(device, Server.player("rival"), 0.1, 1);
		Program.premium(menu, name);
		Program.click(menu, R.id.actionBar_settingsButton);
		Activity settings = Program.next(menu);
		// The unit is switched to miles first, so the stored setting applies when statistics open
		// later.
		Program.click(settings, R.id.settings_distanceSettings);
		assertEquals("miles", text(settings, R.id.settings_distanceSettings_details));
		// onBackPressed starts the return and Program.back waits until the menu is in front.
		settings.onBackPressed();
		Program.back(settings, menu);

		Program.click(menu, R.id.mainMenu_statisticsButton);
		Activity statistics = Program.next(menu);
		JSONObject own = device.post("get-user-statistics.php").getJSONObject("data");
		// Kilometres are multiplied by 0.621371 and rounded, so for example 1000 km gives 621.371
		// and shows "621 miles".
		assertEquals(Math.round(own.getLong("min_match_distance") * 0.621371) + " miles", text(statistics, R.id.statistics_bestMatch));
		assertEquals(Math.round(own.getLong("closest_place") * 0.621371) + " miles", text(statistics, R.id.statistics_bestPlace));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
