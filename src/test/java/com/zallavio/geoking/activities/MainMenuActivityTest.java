/*
 * Checks the game's main menu under Robolectric against the stub server. It covers the profile
 * row, match rows moving between sections as other players invite, accept, surrender or are
 * declined, one-time popups, the awards badge, and touches that a scroll cancels. Each test signs
 * up a fresh user. Other players act through their own Server sessions made by player, and the
 * menu is refreshed or reopened to pick up their changes. assertSection checks which section a row
 * is in by the order of the menu's texts.
 */
package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;
import com.zallavio.geoking.application.GeoKing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class MainMenuActivityTest {

	@Test
	public void theProfileRowShowsTheNameAndLevel() throws Exception {
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		assertTrue(Program.texts(menu).contains(name));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.levelNumber_mark).getVisibility());
	}

	@Test
	public void matchRowsGoToTheirSectionsAndInvitationsAreAcceptedOrDeclined() throws Exception {
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		// Dismisses any popup shown after sign-up before the list is used.
		dismissDialog();
		Server inviter = player("inviter");
		Server quitter = player("quitter");
		// Looks up the new user's numeric id so the other players can invite by id.
		long me = inviter.post("get-user-id.php", "u", name).getLong("u");
		inviter.post("create-opponent-match.php", "u", "" + me);
		// Once the list is refreshed, both invitations put that player's row under "Your turn".
		quitter.post("create-opponent-match.php", "u", "" + me);
		refresh(menu);
		assertSection(Program.texts(menu), inviter.name, "Your turn", "Their turn");
		assertSection(Program.texts(menu), quitter.name, "Your turn", "Their turn");

		// Accepting moves the match to "Their turn".
		Matches.row(menu, quitter.name).findViewById(R.id.mainMenuMatch_acceptButton).performClick();
		Program.settle();
		assertSection(Program.texts(menu), quitter.name, "Their turn", "Finished games");

		// The quitter's first match is its only one, the match with this user.
		long match = quitter.post("get-matches.php", "l", "en").getJSONArray("data").getJSONObject(0).getLong("match_id");
		quitter.post("surrender-match.php", "m", "" + match);
		refresh(menu);
		// A surrendered match ends up under "Finished games", the last section, so no next section
		// bounds it.
		assertSection(Program.texts(menu), quitter.name, "Finished games", null);

		Matches.row(menu, inviter.name).findViewById(R.id.mainMenuMatch_declineButton).performClick();
		Program.settle();
		// Declining removes the inviter's row entirely.
		assertFalse(Program.texts(menu).contains(inviter.name));
	}

	@Test
	public void aPopupShowsOncePerKeyAndItsYesOpensTheTarget() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		// The first menu after sign-up shows the rate popup.
		assertEquals("Please rate GeoKing in the store.", Program.dialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Program.settle();
		Intent target = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, target.getAction());
		// Its yes opens the store listing for the game's package.
		assertEquals("market://details?id=com.zallavio.geoking", target.getDataString());

		// Reopening the menu shows the next popup; after its no, a third opening shows none, so
		// each popup appears only once.
		menu = Program.open(new Intent(menu, MainMenuActivity.class));
		assertEquals("Share GeoKing on Facebook and find more opponents.", Program.dialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Program.open(new Intent(menu, MainMenuActivity.class));
		assertNull(Program.dialog());
	}

	@Test
	public void theAwardsBadgeCountsCompletedAwardsNotSeen() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		TextView badge = (TextView) menu.findViewById(R.id.mainMenu_awardsCount);
		// No badge shows while no completed award is unseen.
		assertEquals(View.GONE, badge.getVisibility());

		GeoKing geoKing = (GeoKing) menu.getApplicationContext();
		geoKing.setHasBragged();
		geoKing.setHasInvited();
		geoKing.setAchievementSeen("FRIENDLY");
		// The menu is reopened so the badge is recomputed from the application's state.
		menu = Program.open(new Intent(menu, MainMenuActivity.class));
		badge = (TextView) menu.findViewById(R.id.mainMenu_awardsCount);
		assertEquals(View.VISIBLE, badge.getVisibility());
		// After these three calls the count is 1.
		assertEquals("1", badge.getText().toString());
	}

	@Test
	public void aTouchThatAScrollTakesOverClicksNoButton() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		dismissDialog();
		View newGame = Matches.button(menu, R.id.mainMenu_listView, "Your turn", R.id.mainMenuSectionHeader_button);
		View awards = menu.findViewById(R.id.mainMenu_awardsButton);
		for (View button : new View[] { newGame, awards }) {
			// A down followed by a cancel is what a view receives when a parent scroll takes over
			// the gesture.
			touch(button, MotionEvent.ACTION_DOWN);
			touch(button, MotionEvent.ACTION_CANCEL);
		}
		Program.settle();
		// Neither button started anything.
		assertNull(shadowOf(menu).getNextStartedActivity());
		// a tap does
		touch(awards, MotionEvent.ACTION_DOWN);
		touch(awards, MotionEvent.ACTION_UP);
		assertTrue(shadowOf(menu).getNextStartedActivity().getComponent().getClassName().endsWith("AwardsActivity"));
	}

	private static void touch(View view, int action) {
		// Down time and event time are 0, the point is 10,10 in the view's own coordinates, and
		// there is no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	private static Server player(String prefix) throws Exception {
		// A separate session with its own unique name, given an account with an English locale, so
		// it can post as that player.
		Server player = new Server(Server.unique(prefix));
		player.post("create-account.php", "username", player.name, "password", "secret1", "current_locale", "en");
		return player;
	}

	/** Pulls the list down to refresh it. */
	private static void refresh(Activity menu) throws InterruptedException {
		((SwipeRefreshLayout.OnRefreshListener) menu).onRefresh();
		// The menu activity is the refresh listener, so calling it directly stands in for the
		// swipe; settling lets the reload finish.
		Program.settle();
	}

	private static void dismissDialog() {
		// Only the latest alert dialog is dismissed, and having none open is allowed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	private static void assertSection(String texts, String name, String section, String nextSection) {
		// The name's first occurrence must come after the section's header and, unless nextSection
		// is null, before the next header; the texts are printed if either check fails.
		int at = texts.indexOf(name);
		assertTrue(texts, at > texts.indexOf(section));
		assertTrue(texts, nextSection == null || at < texts.indexOf(nextSection));
	}
}
