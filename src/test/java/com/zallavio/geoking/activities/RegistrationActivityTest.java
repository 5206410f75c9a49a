/*
 * Runs the registration screen from launch. A new installation sees the form, sign-up opens the
 * main menu, and later launches skip the form. The form refuses short or taken usernames,
 * passwords and emails. Login fails with a wrong password and works with the right one, password
 * recovery reports an unknown email, and the Facebook button signs in. signUp and logIn fill and
 * submit the form and return the same screen, so each test can check its errors or dialogs.
 */
package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

	@Test
	public void launcherShowsTheFormToANewInstallation() throws Exception {
		Activity screen = Program.launch();
		assertTrue(screen instanceof RegistrationActivity);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.registration_views_container).getVisibility());
		assertTrue(screen.findViewById(R.id.register_create_account).isShown());
	}

	@Test
	public void signUpOpensTheMainMenuAndTheNextStartGoesStraightThere() throws Exception {
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		assertTrue(menu instanceof MainMenuActivity);
		assertTrue(Program.texts(menu).contains(name));

		// With an account now saved, the launcher finishes itself and goes straight to the main
		// menu.
		Activity start = Program.launch();
		assertTrue(start.isFinishing());
		assertTrue(Program.next(start) instanceof MainMenuActivity);
	}

	@Test
	public void theFormRefusesAShortUsernameOrPassword() throws Exception {
		// A 3-letter name gets a field error; after that, a 4-character password is refused even
		// with a fresh name.
		Activity screen = signUp(Program.launch(), "abc");
		assertNotNull(((TextView) screen.findViewById(R.id.registration_register_username)).getError());
		Program.type(screen, R.id.registration_register_username, Server.unique("user"));
		Program.type(screen, R.id.registration_register_password, "abcd");
		Program.click(screen, R.id.register_do_register_button);
		assertNotNull(((TextView) screen.findViewById(R.id.registration_register_password)).getError());
		// No screen is opened after the refusals.
		assertNull(Program.next(screen));
	}

	@Test
	public void aTakenUsernameOrEmailGivesItsDialog() throws Exception {
		String name = Server.unique("user");
		// The account is made directly on the server, with an email, so the form meets a taken
		// username.
		new Server().post("create-account.php", "username", name, "password", "secret1", "email", name + "@example.org", "current_locale", "en");

		Activity screen = signUp(Program.launch(), name);
		assertEquals(screen.getString(R.string.REGISTRATION_USERNAME_TAKEN_TEXT), Program.dialog());
		// The password typed by signUp stays in the form, so only username and email change, and
		// the email alone is now the taken part.
		Program.type(screen, R.id.registration_register_username, Server.unique("user"));
		Program.type(screen, R.id.registration_register_email, name + "@example.org");
		Program.click(screen, R.id.register_do_register_button);
		assertEquals(screen.getString(R.string.REGISTRATION_EMAIL_TAKEN_TEXT), Program.dialog());
		assertNull(Program.next(screen));
	}

	@Test
	public void logInWithUsernameAndPassword() throws Exception {
		String name = Server.unique("user");
		new Server().post("create-account.php", "username", name, "password", "secret1", "current_locale", "en");

		// The wrong password brings the failed-login dialog; the username typed earlier stays, so
		// only the password is retyped.
		Activity screen = logIn(Program.launch(), name, "wrong1");
		assertEquals(screen.getString(R.string.REGISTRATION_LOGIN_FAILED_TEXT), Program.dialog());
		Program.type(screen, R.id.registration_login_password, "secret1");
		Program.click(screen, R.id.register_do_login_button);
		assertTrue(Program.next(screen) instanceof MainMenuActivity);
	}

	@Test
	public void recoveringThePasswordOfAnUnknownEmailSaysNotFound() throws Exception {
		Activity screen = Program.launch();
		Program.click(screen, R.id.register_login);
		Program.click(screen, R.id.register_forgot_password_button);
		// A fresh unique name ensures no account has this email.
		Program.type(screen, R.id.registration_recover_email, Server.unique("nobody") + "@example.org");
		Program.click(screen, R.id.register_do_recover_button);
		assertEquals(screen.getString(R.string.REGISTRATION_REQUEST_PASSWORD_NOT_FOUND_TEXT), Program.dialog());
	}

	@Test
	public void facebookSignInOpensTheMainMenu() throws Exception {
		Activity screen = Program.launch();
		Program.click(screen, R.id.register_login_with_facebook);
		assertTrue(Program.next(screen) instanceof MainMenuActivity);
	}

	/**
	 * Opens the create-account form and submits it with the given name and the password secret1,
	 * returning the same screen for the caller's checks.
	 */
	private static Activity signUp(Activity screen, String name) throws Exception {
		Program.click(screen, R.id.register_create_account);
		Program.type(screen, R.id.registration_register_username, name);
		Program.type(screen, R.id.registration_register_password, "secret1");
		Program.click(screen, R.id.register_do_register_button);
		return screen;
	}

	/**
	 * Opens the login form and submits the name and password, returning the same screen.
	 */
	private static Activity logIn(Activity screen, String name, String password) throws Exception {
		Program.click(screen, R.id.register_login);
		Program.type(screen, R.id.registration_login_email_or_username, name);
		Program.type(screen, R.id.registration_login_password, password);
		Program.click(screen, R.id.register_do_login_button);
		return screen;
	}
}
