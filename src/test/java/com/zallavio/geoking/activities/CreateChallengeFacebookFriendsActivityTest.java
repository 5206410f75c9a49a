/*
 * A Robolectric test of challenging a friend found through a Facebook login. A second server
 * session logs in as a Facebook friend of the stubbed test user. The app then logs in with
 * Facebook, opens the Facebook-friends game type, finds the friend listed with username and full
 * name, and presses play. It checks that both screens close back to the main menu, which lists the
 * match as the player's turn, and that the friend's newest match names the player.
 */
package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
public class CreateChallengeFacebookFriendsActivityTest {

	@Test
	public void aFacebookFriendWhoPlaysIsListedAndChallenged() throws Exception {
		// a friend of the Facebook test user (stubs/facebook-user.json) plays on another device
		Server friend = new Server();
		// Logging the friend in first creates the account that the friends list will show.
		friend.post("login-facebook.php", "fb_id", "100000000000103", "tp_id", "tp-friend", "fn", "Fiona", "ln", "Friend", "e", "", "g", "female", "l", "", "cl", "en");
		// The server picks the friend's username, so the test reads it back instead of setting it.
		String friendName = friend.post("get-username.php").getString("username");

		Activity start = Program.launch();
		Program.click(start, R.id.register_login_with_facebook);
		Activity menu = Program.next(start);
		String name = ((TextView) menu.findViewById(R.id.mainMenuProfile_username)).getText().toString();
		Activity type = Matches.newGame(menu);
		Program.click(type, R.id.selectGameType_standard_facebook);
		Activity friends = Program.next(type);
		// Each row's texts join the username and the full name with line breaks.
		assertTrue(Program.texts(friends).contains(friendName + "\nFiona Friend\n"));

		Matches.press(friends, R.id.createChallengeFacebookFriends_listView, friendName, R.id.facebookFriend_playButton);
		assertTrue(friends.isFinishing());
		// Steps back through the closing screens in the order they were opened.
		Program.back(friends, type);
		Program.back(type, menu);
		assertTrue(Matches.listed(menu, friendName, "Your turn"));
		JSONObject theirs = Matches.newest(friend);
		assertEquals(name, theirs.getString("other_user_username"));
	}
}
