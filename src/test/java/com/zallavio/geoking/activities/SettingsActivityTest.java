/*
 * Tests the settings screen: the sound, music and distance-unit toggles, Facebook connect, invite
 * and disconnect, and the about and rate links. Music is read as playing or not from the
 * application's backgroundMusic field through reflection. Persistence is checked by opening a new
 * SettingsActivity and reading its checkboxes and labels. Facebook links are checked on the server
 * from a friend's session with get-facebook-friends.
 */
package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;
import com.zallavio.geoking.application.GeoKing;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class SettingsActivityTest {

	@Test
	public void soundMusicAndDistanceTogglesTakeEffectAndPersist() throws Exception {
		// the device plays the music file as a minute-long track
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		Program.click(menu, R.id.actionBar_settingsButton);
		Activity settings = Program.next(menu);
		assertTrue(Program.texts(settings).contains(name));
		// The music is already playing when settings open, before any toggle is touched.
		assertTrue(music(settings).isPlaying());

		// Clicking the sound row toggles its checkbox, as the later check on
		// settings_soundSettings_checkBox shows; background music is toggled on the checkbox
		// itself.
		Program.click(settings, R.id.settings_soundSettings);
		Program.click(settings, R.id.settings_backgroundSoundSettings_checkBox);
		assertFalse(music(settings).isPlaying());
		// Clicking the distance row switches the unit, which reads "miles" in the reopened screen.
		Program.click(settings, R.id.settings_distanceSettings);

		// A new instance shows only what was stored, so the following checks prove the toggles
		// persisted and not just the old views.
		settings = Program.open(new Intent(menu, SettingsActivity.class));
		assertFalse(checked(settings, R.id.settings_soundSettings_checkBox));
		assertFalse(checked(settings, R.id.settings_backgroundSoundSettings_checkBox));
		assertEquals("miles", ((TextView) settings.findViewById(R.id.settings_distanceSettings_details)).getText().toString());
		// Turning background music back on starts it again at once.
		Program.click(settings, R.id.settings_backgroundSoundSettings_checkBox);
		assertTrue(music(settings).isPlaying());
	}

	@Test
	public void facebookConnectsInvitesAndDisconnects() throws Exception {
		// The Facebook test user's id comes from facebook-user.json in the directory given by the
		// stubs.dir system property.
		String id = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("stubs.dir"), "facebook-user.json").toPath()), StandardCharsets.UTF_8)).getString("id");
		// the Facebook test user's account from other tests, on another device, lets go of Facebook
		Server previous = new Server();
		// A new Server with no player logs in with that fb_id and then logs out of Facebook.
		previous.post("login-facebook.php", "fb_id", id, "tp_id", "", "fn", "Tessa", "ln", "Testuser", "e", "", "g", "female", "l", "", "cl", "en");
		previous.post("logout-facebook.php");
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		Program.click(menu, R.id.actionBar_settingsButton);
		Activity settings = Program.next(menu);
		Server friend = Server.player("friend");

		// Clicking the row connects; the checkbox shows it, and the friend's lookup of the id
		// returns the new user's username as the first entry.
		Program.click(settings, R.id.settings_connectToFb);
		assertTrue(checked(settings, R.id.settings_connectToFb_checkBox));
		// get-facebook-friends takes the ids as a JSON array in "f".
		assertEquals(name, friend.post("get-facebook-friends.php", "f", "[\"" + id + "\"]").getJSONArray("data").getJSONObject(0).getString("username"));

		Program.click(settings, R.id.settings_inviteFriends);
		// The invite click sets the application's hasInvited flag.
		assertTrue(((GeoKing) settings.getApplicationContext()).hasInvited());

		Program.click(settings, R.id.settings_connectToFb);
		// Disconnecting asks for confirmation, answered with the positive button.
		Program.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(checked(settings, R.id.settings_connectToFb_checkBox));
		// Once disconnected, the same lookup returns an empty data array.
		assertEquals(0, friend.post("get-facebook-friends.php", "f", "[\"" + id + "\"]").getJSONArray("data").length());
	}

	@Test
	public void aboutAndRateOpenTheirPages() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		Program.click(menu, R.id.actionBar_settingsButton);
		Activity settings = Program.next(menu);
		Program.click(settings, R.id.settings_about);
		// getNextStartedActivity hands back started intents in order, so the about page is read
		// before rate is clicked.
		assertEquals("http://about.example", shadowOf(settings).getNextStartedActivity().getDataString());
		Program.click(settings, R.id.settings_rate);
		assertEquals("market://details?id=com.zallavio.geoking", shadowOf(settings).getNextStartedActivity().getDataString());
	}

	private static MediaPlayer music(Activity activity) {
		// Reads the application's backgroundMusic field by reflection.
		return ReflectionHelpers.getField(activity.getApplicationContext(), "backgroundMusic");
	}

	private static boolean checked(Activity activity, int id) {
		return ((CheckBox) activity.findViewById(id)).isChecked();
	}
}
