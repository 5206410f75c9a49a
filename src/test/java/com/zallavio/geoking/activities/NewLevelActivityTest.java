/*
 * Checks the level-up screen. After the player's account plays a match from a second device,
 * reopening the main menu shows the new level once, with a particle view laid over the window and
 * a share button that records a brag. In the second test the app plays the match's last turn
 * itself, and the level screen comes straight from the game.
 */
package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;
import com.zallavio.geoking.application.GeoKing;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class NewLevelActivityTest {

	@Test
	public void theMainMenuShowsANewLevelOnceWithParticlesAndItsShare() throws Exception {
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		Program.playMatch(Program.otherDevice(name), Server.player("rival"), 0.1, 1);
		// Reopening the main menu is what makes it notice the new level and start the level
		// screen.
		menu = Program.open(new Intent(menu, MainMenuActivity.class));
		Activity level = Program.next(menu);
		assertTrue(level instanceof NewLevelActivity);
		ImageView digit = (ImageView) level.findViewById(R.id.levelNumber_digit1);
		// The digit's drawable is compared with a resource id looked up by name.
		assertEquals(level.getResources().getIdentifier("wood_2", "drawable", level.getPackageName()), shadowOf(digit.getDrawable()).getCreatedFromResId());

		// the particle effect is a view laid over the window for as long as it lasts
		final List<View> bursts = new ArrayList<View>();
		((ViewGroup) level.getWindow().getDecorView()).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				bursts.add(child);
			}

			public void onChildViewRemoved(View parent, View child) {
			}
		});
		// Running 3000 ms of animation lets the burst come and go and the buttons appear.
		Program.animate(level, 3000);
		assertEquals(1, bursts.size());
		assertNull(bursts.get(0).getParent());
		assertEquals(View.VISIBLE, level.findViewById(R.id.levelCompleted_buttonsContainer).getVisibility());
		Program.click(level, R.id.levelCompleted_shareButton);
		assertTrue(level.isFinishing());
		assertTrue(((GeoKing) level.getApplicationContext()).hasBragged());

		menu = Program.open(new Intent(menu, MainMenuActivity.class));
		// A second reopening starts nothing, so the level is shown only once.
		assertNull(Program.next(menu));
	}

	@Test
	public void theRoundThatWinsTheMatchShowsTheNewLevel() throws Exception {
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		Server rival = Server.player("rival");
		Server device = Program.otherDevice(name);
		long match = Matches.invite(rival, name);
		device.post("accept-match.php", "m", "" + match);
		// Five server turns: the rival starts round 1, the player's device answers it and starts
		// round 2, the rival answers that and starts round 3, leaving the sixth turn to the app;
		// the player plays 0.1 against the rival's 1.
		for (Server player : new Server[] { rival, device, device, rival, rival }) {
			player.playTurn(match, player == rival ? 1 : 0.1);
		}
		Matches.refresh(menu);
		Activity game = Matches.playTurn(Matches.open(menu, rival.name), 0.1);
		// The level screen comes straight from the game, which finishes once the level is closed.
		Activity level = Program.next(game);
		assertTrue(level instanceof NewLevelActivity);
		Program.click(level, R.id.levelCompleted_doneButton);
		Program.back(level, game);
		assertTrue(game.isFinishing());
	}
}
