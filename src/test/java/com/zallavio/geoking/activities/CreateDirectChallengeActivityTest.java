/*
 * Robolectric tests of challenge links opened in the app. Viewing a link for an existing rival
 * opens the main menu and then the direct-challenge screen showing the rival. Pressing challenge
 * closes that screen back to the menu, which lists the match as the player's turn, and the rival's
 * newest match names the player and is not yet accepted. A link naming an unknown player opens
 * only the main menu.
 */
package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
public class CreateDirectChallengeActivityTest {

	@Test
	public void aChallengeLinkOpensThePlayersProfileAndChallengesThem() throws Exception {
		Server rival = Server.player("rival");
		String name = Server.unique("user");
		Program.signUp(name);

		Activity menu = Program.view("http://app.example/challenge/" + rival.name);
		assertTrue(menu instanceof MainMenuActivity);
		// The challenge screen is started from the main menu on top of it.
		Activity challenge = Program.next(menu);
		assertTrue(challenge instanceof CreateDirectChallengeActivity);
		assertTrue(Program.texts(challenge).contains(rival.name));
		Program.click(challenge, R.id.createDirectChallenge_challengeButton);
		assertTrue(challenge.isFinishing());
		Program.back(challenge, menu);

		assertTrue(Matches.listed(menu, rival.name, "Your turn"));
		JSONObject theirs = Matches.newest(rival);
		assertEquals(name, theirs.getString("other_user_username"));
		assertEquals(0, theirs.getInt("accepted"));
	}

	@Test
	public void aLinkToAnUnknownPlayerOpensOnlyTheMainMenu() throws Exception {
		Program.signUp(Server.unique("user"));
		Activity menu = Program.view("http://app.example/challenge/" + Server.unique("nobody"));
		// No screen follows the main menu when the named player does not exist.
		assertNull(Program.next(menu));
	}
}
