/*
 * Checks how the main menu removes matches. Declining an invitation removes it from both players'
 * lists, while clearing the finished section removes a finished match only from the clearing
 * player's list.
 */
package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class MainMenuMatchesTest {

	@Test
	public void declinedMatchesGoForBothAndClearedFinishedOnesOnlyForTheOneWhoClears() throws Exception {
		Server declined = Server.player("declined");
		Server finished = Server.player("finished");
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		Matches.invite(declined, name);
		long match = Matches.invite(finished, name);
		Matches.refresh(menu);
		// Only the finished player's invitation is accepted, so that match can later end by the
		// rival's surrender.
		Matches.row(menu, finished.name).findViewById(R.id.mainMenuMatch_acceptButton).performClick();
		Program.settle();
		Matches.row(menu, declined.name).findViewById(R.id.mainMenuMatch_declineButton).performClick();
		Program.settle();
		assertFalse(Program.texts(menu).contains(declined.name));
		// The declined match leaves the app's list and the rival's as well.
		assertEquals(0, declined.post("get-matches.php", "l", "en").getJSONArray("data").length());

		finished.post("surrender-match.php", "m", "" + match);
		Matches.refresh(menu);
		assertTrue(Matches.listed(menu, finished.name, "Finished games"));
		// The button on the Finished games header clears that section.
		Matches.press(menu, R.id.mainMenu_listView, "Finished games", R.id.mainMenuSectionHeader_button);
		assertFalse(Program.texts(menu).contains(finished.name));
		// The rival still lists the finished match.
		assertEquals(1, finished.post("get-matches.php", "l", "en").getJSONArray("data").length());
	}
}
