/*
 * Robolectric tests that pick a language on the settings screens and check that the app restarts
 * in it. The first signs a player up and has a rival's server session create a match in a named
 * special region. It then walks the menu, settings and language screens, follows the restart into
 * registration and back to the main menu, and checks that the region name, the last-action time
 * and the game's own strings are now in Swedish. The second checks that choosing Dutch sets both
 * the configuration's first locale and the language code resource.
 */
package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs each test on a screen configuration 900dp high.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class ChangeLanguageActivityTest {

	@Test
	public void aChosenLanguageRestartsTheAppInItAndTheServerAnswersInIt() throws Exception {
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		Server rival = Server.player("rival");
		// The region list is asked for in English so that the region can be found by its English
		// name; later the same region must show under its Swedish name.
		JSONArray regions = rival.post("get-special-regions.php", "l", "en").getJSONArray("data");
		String region = null;
		// Looks through every region for the one with this name; if none matches, region stays
		// null.
		for (int i = 0; i < regions.length(); i++) {
			if (regions.getJSONObject(i).getString("name").equals("Scandinavia")) {
				region = regions.getJSONObject(i).getString("region_id");
			}
		}
		// The rival creates the match against the new player, whose id is looked up by name and
		// turned into a string for the post.
		rival.post("create-special-opponent-match.php", "u", "" + rival.post("get-user-id.php", "u", name).getLong("u"), "r", region);

		Program.click(menu, R.id.actionBar_settingsButton);
		Activity settings = Program.next(menu);
		Program.click(settings, R.id.settings_languageSettings);
		Activity language = Program.next(settings);
		Program.click(language, R.id.changeLanguage_swedish);
		// Choosing a language finishes the screen and starts a new one. Masking the flags checks
		// that both new-task and clear-top are set, and ignores any other flags the intent
		// carries.
		assertTrue(language.isFinishing());
		Intent restart = shadowOf(language).peekNextStartedActivity();
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
		Activity registration = Program.next(language);
		assertTrue(registration instanceof RegistrationActivity);
		// The restarted app's resources now resolve to the Swedish language code.
		assertEquals("sv", registration.getString(R.string.LANGUAGE_CODE));
		menu = Program.next(registration);
		TextView label = (TextView) Matches.row(menu, rival.name).findViewById(R.id.mainMenuMatch_specialRegion);
		// The region label shows the region's Swedish name, and the last-action time carries the
		// Swedish word for elapsed time.
		assertEquals("Skandinavien", label.getText().toString());
		TextView time = (TextView) Matches.row(menu, rival.name).findViewById(R.id.mainMenuMatch_lastAction);
		assertTrue(time.getText().toString(), time.getText().toString().contains("sedan"));

		// the game's own texts are Swedish, a text with a placeholder with its value
		assertTrue(Program.texts(menu).contains("Din tur"));
		Program.click(menu, R.id.actionBar_settingsButton);
		settings = Program.next(menu);
		// Waits for pending work so that the settings screen's texts are filled in before they are
		// read.
		Program.settle();
		assertTrue(Program.texts(settings).contains("Inloggad som " + name));
	}

	@Test
	public void dutchIsChosenByItsLanguageCode() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		Program.click(menu, R.id.actionBar_settingsButton);
		Activity settings = Program.next(menu);
		Program.click(settings, R.id.settings_languageSettings);
		Activity language = Program.next(settings);
		Program.click(language, R.id.changeLanguage_dutch);
		Activity registration = Program.next(language);
		assertEquals("nl", registration.getResources().getConfiguration().getLocales().get(0).getLanguage());
		assertEquals("nl", registration.getString(R.string.LANGUAGE_CODE));
	}
}
