/*
 * Tests the account settings screen, reached from the main menu through settings, for a player
 * made by Program.signUp. The first test saves a filled profile and reads it back from the server
 * through a second login of the same player, ticks the profile picture option, then logs out and
 * expects the registration form. The second test sends three invalid forms in turn and expects
 * each one's own dialog, with no background task started. The third uses a name and an email that
 * another player already holds and expects the two taken dialogs.
 */
package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;
import com.zallavio.geoking.application.GeoKing;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class AccountSettingsActivityTest {

	@Test
	public void theProfileIsSavedThePictureChosenAndLoggingOutUnlinksTheDevice() throws Exception {
		String name = Server.unique("user");
		// signUp returns the main menu that registration opens.
		Activity menu = Program.signUp(name);
		// The player is made premium first, so that the isPremium check after logout is made on a
		// premium account.
		Program.premium(menu, name);
		Activity account = open(menu);
		assertTrue(Program.texts(account).contains(name));

		Program.type(account, R.id.accountSettings_email_editText, name + "@example.org");
		Program.type(account, R.id.accountSettings_city_editText, "Lund");
		Program.type(account, R.id.accountSettings_zip_editText, "22100");
		Program.type(account, R.id.accountSettings_yob_editText, "1990");
		Program.click(account, R.id.accountSettings_gender_femaleButton);
		Program.click(account, R.id.actionBar_save);
		// dialog() returns null when no dialog is showing, so this also proves that a dialog is
		// up.
		assertEquals(account.getString(R.string.ACCOUNT_SETTINGS_UPDATE_COMPLETE_TEXT), Program.dialog());
		// The values come from the server through a separate login with the same name and
		// password, not from the screen.
		JSONObject profile = Program.otherDevice(name).post("account-profile.php");
		assertEquals(name + "@example.org", profile.getString("email"));
		assertEquals("Lund", profile.getString("location"));
		// The year is typed as text but read back as a number.
		assertEquals(1990, profile.getInt("year_of_birth"));
		assertEquals("FEMALE", profile.getString("gender"));

		// the image loader marks a view with the address of the picture it shows
		Program.click(account, R.id.accountSettings_useProfileImage_checkBox);
		// click settles, so the change has reached the server before it is read.
		assertEquals(1, Program.otherDevice(name).post("account-profile.php").getInt("use_fb_image"));
		// String.valueOf turns a missing tag into the text "null", so a view with no tag fails the
		// assertion instead of throwing.
		assertTrue(String.valueOf(account.findViewById(R.id.accountSettings_profileImage_header).getTag()).contains("&r="));

		Program.click(account, R.id.accountSettings_logout_button);
		Program.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(((GeoKing) account.getApplicationContext()).isPremium());
		// next returns null when logout started nothing, and instanceof is then false, so the
		// assertion covers that case too.
		Activity registration = Program.next(account);
		assertTrue(registration instanceof RegistrationActivity);
		assertEquals(View.VISIBLE, registration.findViewById(R.id.registration_views_container).getVisibility());
	}

	@Test
	public void theFormIsCheckedBeforeItIsSent() throws Exception {
		Activity account = open(Program.signUp(Server.unique("user")));
		// The same count at the end proves that none of the three refused saves started a server
		// request.
		int tasks = Program.tasks();
		// A name with spaces around it must be refused before anything is sent.
		Program.type(account, R.id.accountSettings_username_editText, " abc ");
		Program.click(account, R.id.actionBar_save);
		assertEquals(account.getString(R.string.ACCOUNT_SETTINGS_INVALID_USERNAME_TEXT), Program.dialog());
		// Each step first corrects the field the previous step broke, so the next dialog comes
		// from the new fault alone.
		Program.type(account, R.id.accountSettings_username_editText, Server.unique("user"));
		Program.type(account, R.id.accountSettings_email_editText, "nobody.example.org");
		Program.click(account, R.id.actionBar_save);
		assertEquals(account.getString(R.string.ACCOUNT_SETTINGS_EMAIL_INVALID_TEXT), Program.dialog());
		// Clearing the email leaves only the password mismatch, secret2 against secret3.
		Program.type(account, R.id.accountSettings_email_editText, "");
		Program.type(account, R.id.accountSettings_newPassword_editText, "secret2");
		Program.type(account, R.id.accountSettings_newPasswordRepeat_editText, "secret3");
		Program.click(account, R.id.actionBar_save);
		assertEquals(account.getString(R.string.ACCOUNT_SETTINGS_PASSWORDS_INVALID_TEXT), Program.dialog());
		assertEquals(tasks, Program.tasks());
	}

	@Test
	public void aTakenEmailOrUsernameGivesItsDialog() throws Exception {
		Server other = Server.player("other");
		// The other player gets an email on the server, so that both its name and its address are
		// taken.
		other.post("update-profile.php", "username", other.name, "email", other.name + "@example.org", "gender", "MALE");
		Activity account = open(Program.signUp(Server.unique("user")));
		Program.type(account, R.id.accountSettings_email_editText, other.name + "@example.org");
		Program.click(account, R.id.actionBar_save);
		assertEquals(account.getString(R.string.ACCOUNT_SETTINGS_EMAIL_TAKEN_TEXT), Program.dialog());
		// The taken email is cleared first, otherwise its dialog would come up again instead of
		// the username one.
		Program.type(account, R.id.accountSettings_email_editText, "");
		Program.type(account, R.id.accountSettings_username_editText, other.name);
		Program.click(account, R.id.actionBar_save);
		assertEquals(account.getString(R.string.ACCOUNT_SETTINGS_USERNAME_TAKEN_TEXT), Program.dialog());
	}

	/** Opens the account settings from the main menu's settings. */
	private static Activity open(Activity menu) throws Exception {
		// Each click settles, and next opens the activity that the click started.
		Program.click(menu, R.id.actionBar_settingsButton);
		Activity settings = Program.next(menu);
		Program.click(settings, R.id.settings_accountSettings);
		return Program.next(settings);
	}
}
