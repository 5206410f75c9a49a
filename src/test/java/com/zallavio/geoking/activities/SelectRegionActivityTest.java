/*
 * Checks matches tied to a special region, chosen first and then played against a friend, a random
 * opponent or a previous opponent. Playing a friend in a region is blocked by the premium popup
 * until the player is premium. Each test signs up a unique user and walks the screens with
 * Program.next, Program.back and Matches.press. It then checks the menu's match text and the
 * opponent's newest match on the server.
 */
package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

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
public class SelectRegionActivityTest {

	@Test
	public void aSpecialRegionMatchAsksForPremiumAndGoesToTheFriendOrARandomPlayerOfAPremiumPlayer() throws Exception {
		Server friend = Server.player("friend");
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		Activity type = Matches.newGame(menu);
		// The custom-maps choice leads to the region list and then to the friends screen.
		Program.click(type, R.id.selectGameType_custom_maps);
		Activity regions = Program.next(type);
		Matches.press(regions, R.id.selectRegion_listView, "Japan", R.id.region_selectButton);
		Activity friends = Program.next(regions);
		EditText search = (EditText) friends.findViewById(R.id.mapsFriends_search);
		search.setText(friend.name);
		// The search runs on the keyboard's search action, not on a button, and settle lets the
		// results arrive before the add button is pressed.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Program.settle();
		// Adding the friend moves them into friendsContainer, where the play button is pressed
		// next.
		Matches.press(friends, R.id.mapsFriends_searchResultsContainer, friend.name, R.id.mapsFriend_addButton);

		// not premium: the premium popup; once the server knows the player as premium, the match
		Matches.press(friends, R.id.mapsFriends_friendsContainer, friend.name, R.id.mapsFriend_playButton);
		Activity popup = Program.next(friends);
		assertTrue(popup instanceof GetPremiumPopupActivity);
		// The popup is finished by hand to dismiss it, and Program.back then returns to the
		// friends screen.
		popup.finish();
		Program.back(popup, friends);
		Program.premium(menu, name);

		Matches.press(friends, R.id.mapsFriends_friendsContainer, friend.name, R.id.mapsFriend_playButton);
		// After the match is made, the friends, region and type screens close one after another
		// back to the menu.
		Program.back(friends, regions);
		Program.back(regions, type);
		Program.back(type, menu);
		// The menu row holds the opponent, the turn and the region on consecutive lines.
		assertTrue(Program.texts(menu).contains(friend.name + "\nYour turn\nJapan\n"));
		assertEquals("Japan", Matches.newest(friend).getString("special_region_name"));

		type = Matches.newGame(menu);
		// With the custom-random choice, picking a region alone starts the match, so no opponent
		// screen follows the region list.
		Program.click(type, R.id.selectGameType_custom_random);
		regions = Program.next(type);
		Matches.press(regions, R.id.selectRegion_listView, "Scandinavia", R.id.region_selectButton);
		Program.back(regions, type);
		Program.back(type, menu);
		assertTrue(Program.texts(menu).contains("Random opponent\nYour turn\nScandinavia\n"));
	}

	@Test
	public void aPreviousOpponentIsChallengedInARegion() throws Exception {
		Server rival = Server.player("rival");
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		// The rival invites the user and then surrenders that match, leaving a finished match
		// between them so the rival counts as a previous opponent.
		rival.post("surrender-match.php", "m", "" + Matches.invite(rival, name));
		Program.premium(menu, name);

		// no screen of the game opens this choice; it is opened as the others are
		Activity regions = Program.open(new Intent(menu, SelectRegionActivity.class).putExtra("challenge_type", SelectRegionActivity.PREVIOUS));
		Matches.press(regions, R.id.selectRegion_listView, "Scandinavia", R.id.region_selectButton);
		Activity opponents = Program.next(regions);
		assertTrue(Program.texts(opponents).contains(rival.name));
		Matches.press(opponents, R.id.createChallengePreviousOpponents_listView, rival.name, R.id.previousOpponent_playButton);
		assertTrue(opponents.isFinishing());
		Program.back(opponents, regions);
		// Playing closes both the opponents screen and the region screen.
		assertTrue(regions.isFinishing());

		// The match is read from the rival's side, so the username seen there is the user's.
		JSONObject theirs = Matches.newest(rival);
		assertEquals(name, theirs.getString("other_user_username"));
		assertEquals("Scandinavia", theirs.getString("special_region_name"));
	}
}
