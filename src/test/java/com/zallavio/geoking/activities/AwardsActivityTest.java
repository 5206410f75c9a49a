/*
 * Tests the awards earned by a whole match played on the game server between the signed-up player,
 * logged in as a second device, and a new rival. The player guesses 0.1 degrees north of each
 * place and the rival 1 degree, so each of the player's guesses is about 11 km off against about
 * 111 km for the rival. The first test lets the player challenge, then checks the menu's count,
 * the award pictures and progress, the popup for a new award and its share button. The second test
 * lets the rival challenge and reads the awards straight away.
 */
package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;
import com.zallavio.geoking.application.GeoKing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class AwardsActivityTest {

	@Test
	public void theAwardsOfAWonMatchShowAndANewAwardPopsUpOnceAndIsBragged() throws Exception {
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		Program.playMatch(Program.otherDevice(name), Server.player("rival"), 0.1, 1);
		// A fresh main menu is opened because the old one was shown before the match was played.
		menu = Program.open(new Intent(menu, MainMenuActivity.class));
		assertEquals("4", ((TextView) menu.findViewById(R.id.mainMenu_awardsCount)).getText().toString());

		Program.click(menu, R.id.mainMenu_awardsButton);
		Activity awards = Program.next(menu);
		// image gives the resource the drawable came from, so an earned award must show its own
		// picture and an unearned one, as on the next lines, a different one.
		assertEquals(R.drawable.ach_win_a_game, image(awards, R.id.awards_winAGame_image));
		assertEquals(R.drawable.ach_extreme_round, image(awards, R.id.awards_extremeRound_image));
		assertTrue(R.drawable.ach_awesome_master != image(awards, R.id.awards_awesomeMaster_image));
		assertEquals("5%", ((TextView) awards.findViewById(R.id.awards_geoBeginner_progressText)).getText().toString());

		// The awards screen opens the popup for a newly earned award itself, so next finds it.
		Activity award = Program.next(awards);
		assertEquals(awards.getString(R.string.ACHIEVEMENT_WIN_FIRST_GAME_TITLE), ((TextView) award.findViewById(R.id.achievementCompleted_title)).getText().toString());
		// Three seconds of frames every 40 ms, about 75 draws, let the popup's animation finish
		// and show its buttons.
		Program.animate(award, 3000);
		assertEquals(View.VISIBLE, award.findViewById(R.id.achievementCompleted_buttonsContainer).getVisibility());
		Program.click(award, R.id.achievementCompleted_shareButton);
		assertTrue(award.isFinishing());
		// back restarts the awards screen and hands it the popup's result when the popup was
		// started for one.
		Program.back(award, awards);
		// BRAG is now listed, after the share.
		assertEquals(Arrays.asList("BULLSEYE_MASTER", "SUPER_ROUND", "EXTREME_ROUND", "BRAG"), completed(awards));
	}

	@Test
	public void awardsFollowTheMatchCountersThresholds() throws Exception {
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		Program.playMatch(Server.player("rival"), Program.otherDevice(name), 0.1, 1);
		// With the player as the one challenged, the unseen awards differ from the first test's
		// list.
		assertEquals(Arrays.asList("AWESOME_MASTER", "SUPER_ROUND"), completed(menu));
	}

	/** The completed awards not yet seen, as GeoKing.CheckAchievements finds them. */
	private static List<String> completed(Activity activity) throws InterruptedException {
		// The callback may come later, so the list is filled while settle runs and is read only
		// after it.
		final List<String> keys = new ArrayList<String>();
		((GeoKing) activity.getApplicationContext()).CheckAchievements(new GeoKing.CheckAchievementsCallback() {
			public void callback(ArrayList<String> achievements) {
				keys.addAll(achievements);
			}
		});
		Program.settle();
		return keys;
	}

	private static int image(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
