/*
 * Robolectric tests of finding players by search on the maps-friends screen and challenging them.
 * One test searches for a rival's name and adds the rival from the results, which empties the
 * results list. It then presses play in the friends list and checks that the screens close back to
 * the main menu and that the rival's newest match names the player and is not yet accepted. The
 * other checks that a short search is refused, that a second add of the same friend is refused
 * without closing the screen, and that a long press on a friend removes it after confirmation.
 */
package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewGroup;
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
public class CreateChallengeMapsFriendsActivityTest {

	@Test
	public void aPlayerFoundBySearchIsAddedAsAFriendAndChallenged() throws Exception {
		Server friend = Server.player("friend");
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		Activity type = Matches.newGame(menu);
		Program.click(type, R.id.selectGameType_standard_maps);
		Activity friends = Program.next(type);

		search(friends, friend.name);
		Matches.press(friends, R.id.mapsFriends_searchResultsContainer, friend.name, R.id.mapsFriend_addButton);
		// Adding moves the player out of the search results, leaving none.
		assertEquals(0, rows(friends, R.id.mapsFriends_searchResultsContainer).getChildCount());
		Matches.press(friends, R.id.mapsFriends_friendsContainer, friend.name, R.id.mapsFriend_playButton);
		// Play finishes this screen and the game-type screen under it, which returns the player to
		// the menu.
		assertTrue(friends.isFinishing());
		Program.back(friends, type);
		assertTrue(type.isFinishing());
		Program.back(type, menu);

		assertTrue(Matches.listed(menu, friend.name, "Your turn"));
		JSONObject theirs = Matches.newest(friend);
		assertEquals(name, theirs.getString("other_user_username"));
		// The rival has not yet accepted the challenge.
		assertEquals(0, theirs.getInt("accepted"));
	}

	@Test
	public void aSearchUnderFourLettersIsRefusedAndAFriendIsAddedOnceAndRemovedByALongPress() throws Exception {
		Server friend = Server.player("friend");
		Activity menu = Program.signUp(Server.unique("user"));
		Activity type = Matches.newGame(menu);
		Program.click(type, R.id.selectGameType_standard_maps);
		Activity friends = Program.next(type);

		// The text holds only three letters among spaces and a sign, and the screen refuses it
		// with a dialog.
		search(friends, " ab%c ");
		assertEquals(friends.getString(R.string.MAPS_FRIENDS_SEARCH_INVALID_TEXT), Program.dialog());

		search(friends, friend.name);
		Matches.press(friends, R.id.mapsFriends_searchResultsContainer, friend.name, R.id.mapsFriend_addButton);
		// The second search shows the friend who is already added, so that add can be pressed a
		// second time.
		search(friends, friend.name);
		Matches.press(friends, R.id.mapsFriends_searchResultsContainer, friend.name, R.id.mapsFriend_addButton);
		assertEquals(friends.getString(R.string.CREATE_MATCH_ADD_FRIEND_FAILED_ALREADY_ADDED_TEXT), Program.dialog());
		// The refusal leaves the screen open.
		assertFalse(friends.isFinishing());

		// A long press on the first friend row asks to delete it, and the positive button
		// confirms.
		rows(friends, R.id.mapsFriends_friendsContainer).getChildAt(0).performLongClick();
		assertEquals(friends.getString(R.string.DELETE_FRIEND_TEXT), Program.dialog());
		Program.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, rows(friends, R.id.mapsFriends_friendsContainer).getChildCount());
	}

	/** Types the text in the search field and presses the keyboard's search key. */
	private static void search(Activity friends, String text) throws InterruptedException {
		EditText field = (EditText) friends.findViewById(R.id.mapsFriends_search);
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Waits for the search's work to settle before the caller reads the results.
		Program.settle();
	}

	private static ViewGroup rows(Activity screen, int container) {
		return (ViewGroup) screen.findViewById(container);
	}
}
