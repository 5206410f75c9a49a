/*
 * Tests push handling: the main menu registers its token with the server, and an incoming message
 * becomes a localized notification that opens the app. It also checks that the notification is
 * silent when sounds are off. handle takes the next started service intent and runs
 * GCMIntentService.onHandleIntent on it directly. push broadcasts a RECEIVE intent and then
 * handles the service its receiver started, and notification returns the first one posted.
 */
package com.zallavio.geoking.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;
import com.zallavio.geoking.activities.MainMenuActivity;
import com.zallavio.qiiwidb.ZallavioInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class GCMIntentServiceTest {

	@Test
	public void theMainMenuRegistersThePushTokenWithTheServer() throws Exception {
		Program.signUp(Server.unique("user"));
		// After sign-up, the first started service is the registration intent for
		// GCMIntentService, which carries registration_id.
		Intent registration = handle();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		// the device unregistering the token, as onUnregistered posts it, finds it kept for the device
		String installation = ZallavioInstallation.getCurrentInstallation().getInstallationId();
		String token = registration.getStringExtra("registration_id");
		// The server accepts unregistering with this installation id and token, with no "error"
		// key in its reply.
		assertFalse(new Server().post("unregister-gcm-token.php", "i", installation, "gcm_token", token).has("error"));
	}

	@Test
	public void aPushMessageShowsItsNotificationWhichOpensTheApp() throws Exception {
		Program.signUp(Server.unique("user"));
		handle();
		// The message key and args fill the localized text, so PUSH_YOUR_TURN with ["Bob"] becomes
		// "It is your turn against Bob.".
		push("{\"title\":\"PUSH_TITLE\",\"message\":\"PUSH_YOUR_TURN\",\"args\":[\"Bob\"]}");
		Notification notification = notification();
		assertEquals("GeoKing", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("It is your turn against Bob.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// With default settings, the sound bit is set in the notification defaults.
		assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);

		// The content intent is started as an activity, and the first screen it opens forwards to
		// the main menu.
		Activity start = Program.open(shadowOf(notification.contentIntent).getSavedIntent());
		assertTrue(Program.next(start) instanceof MainMenuActivity);
	}

	@Test
	public void withSoundsOffAPushIsSilent() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		handle();
		Program.click(menu, R.id.actionBar_settingsButton);
		// Clicking the sound row in settings turns sounds off before the push arrives.
		Program.click(Program.next(menu), R.id.settings_soundSettings);
		push("{\"title\":\"PUSH_TITLE\",\"message\":\"PUSH_CHAT_MESSAGE\",\"args\":[\"Bob\",\"Hi\"]}");
		Notification notification = notification();
		// PUSH_CHAT_MESSAGE with ["Bob","Hi"] becomes "Bob: Hi".
		assertEquals("Bob: Hi", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Neither the sound bit nor the vibrate bit is set.
		assertEquals(0, notification.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
	}

	/** GCM delivers a push message to the app's receiver, whose service then runs. */
	private static void push(String message) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The RECEIVE action, with category and package set to the app's package, reaches only
		// this app's receiver.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName()).putExtra("message", message));
		Program.settle();
		// The receiver has started the intent service, and handle runs it.
		handle();
	}

	/** Runs the intent service the receiver started, as Android would; returns its intent. */
	private static Intent handle() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// onHandleIntent is called directly on the test thread, so the work is done before settle
		// returns.
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
		Program.settle();
		return intent;
	}

	private static Notification notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The first posted notification is returned, which is the one the test's single push
		// created.
		return shadowOf(manager).getAllNotifications().get(0);
	}
}
