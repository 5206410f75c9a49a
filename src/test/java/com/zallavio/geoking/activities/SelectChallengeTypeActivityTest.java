/*
 * Drives the challenge-type screen through the app against the game server. It checks that a
 * random standard match joins an open match when one exists and opens a new one otherwise. It also
 * checks that reaching the active-match limit gives a dialog instead of a match. A second player's
 * Server session reads the match back from the server to confirm each result.
 */
package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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
public class SelectChallengeTypeActivityTest {

	@Test
	public void aRandomMatchJoinsAnOpenOneElseOpensOne() throws Exception {
		// the rival opens a random match once every open one is taken
		Server rival = Server.player("rival");
		long opened;
		// Keeps creating random matches as the rival until the returned match has no second player
		// (user2_id 0). An open match then waits for the new user to join; a nonzero user2_id
		// means the rival joined someone else's match instead.
		do {
			opened = rival.post("create-random-match.php").getLong("match_id");
		} while (details(rival, opened).getLong("user2_id") != 0);

		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		randomMatch(menu);
		assertTrue(Matches.listed(menu, rival.name, "Their turn"));
		assertEquals(name, details(rival, opened).getString("other_user_username"));

		// The rival's open match is now taken, so this second random match is opened by the user
		// and listed under "Random opponent".
		randomMatch(menu);
		assertTrue(Matches.listed(menu, "Random opponent", "Your turn"));
	}

	@Test
	public void theActiveMatchLimitGivesItsDialog() throws Exception {
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		// Ten invitations reach the limit of 10 active games named in the dialog text.
		for (int i = 0; i < 10; i++) {
			Matches.invite(Server.player("rival"), name);
		}
		Activity type = Matches.newGame(menu);
		Program.click(type, R.id.selectGameType_standard_random);
		assertEquals("You can have at most 10 active games. Get Premium to play more at once.", Program.dialog());
		// Unlike randomMatch, where the screen finishes, the screen stays open behind the dialog.
		assertFalse(type.isFinishing());
	}

	private static JSONObject details(Server player, long match) throws Exception {
		// Asks for the details in English ("l" is "en") and returns the "data" object, which
		// carries user2_id and other_user_username.
		return player.post("get-match-details.php", "m", "" + match, "l", "en").getJSONObject("data");
	}

	/** Starts a random match from the main menu and comes back to it. */
	private static void randomMatch(Activity menu) throws Exception {
		Activity type = Matches.newGame(menu);
		Program.click(type, R.id.selectGameType_standard_random);
		// The type screen must finish once the match is made; Program.back then waits for the menu
		// to be in front again.
		assertTrue(type.isFinishing());
		Program.back(type, menu);
	}
}
