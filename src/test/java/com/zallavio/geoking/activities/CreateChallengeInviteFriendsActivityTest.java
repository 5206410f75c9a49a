package com.zallavio.geoking.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;

import java.net.URLEncoder;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class CreateChallengeInviteFriendsActivityTest {

	@Test
	public void eachShareSendsTheChallengeLinkAndGivesBoostersOncePerCooldown() throws Exception {
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		Activity type = Matches.newGame(menu);
		Program.click(type, R.id.selectGameType_standard_invite);
		Activity invite = Program.next(type);
		assertEquals("Get 2 free boosters", text(invite, R.id.inviteFriends_facebook_details));
		String link = "http://app.example/challenge/" + name;

		// the Facebook share dialog posts the link; the post gives boosters and starts the wait
		Program.click(invite, R.id.inviteFriends_facebook);
		List<ShadowLog.LogItem> posts = ShadowLog.getLogsForTag("FacebookDialog");
		assertTrue(posts.get(posts.size() - 1).msg.contains("link=" + link));
		boosters();
		Program.waitFor(() -> text(invite, R.id.inviteFriends_facebook_details).startsWith("Boosters again in 23:59:"));

		Program.click(invite, R.id.inviteFriends_twitter);
		Intent tweet = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		assertTrue(tweet.getDataString().contains("url=" + URLEncoder.encode(link, "UTF-8")));
		boosters();

		Program.click(invite, R.id.inviteFriends_sms);
		Intent sms = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sms.getAction());
		assertEquals("Challenge " + name + " in GeoKing: " + link, sms.getStringExtra(Intent.EXTRA_TEXT));
		boosters();

		// Instagram gets a picture to share, when it is installed
		PackageInfo instagram = new PackageInfo();
		instagram.packageName = "com.instagram.android";
		instagram.applicationInfo = new ApplicationInfo();
		instagram.applicationInfo.packageName = instagram.packageName;
		shadowOf(invite.getPackageManager()).installPackage(instagram);
		Program.click(invite, R.id.inviteFriends_instagram);
		Program.waitFor(() -> shadowOf(invite).peekNextStartedActivity() != null);
		Intent picture = shadowOf(invite).getNextStartedActivity();
		assertEquals("com.instagram.android", picture.getPackage());
		assertEquals("image/*", picture.getType());
		boosters();

		// the link shared opens the challenge in the game; a second share waits for its time
		assertTrue(Program.view(link) instanceof MainMenuActivity);
		Program.click(invite, R.id.inviteFriends_facebook);
		assertNull(Program.dialog());
	}

	/** Closes the dialog that tells of the boosters received. */
	private static void boosters() throws InterruptedException {
		assertEquals("You received 2 boosters!", Program.dialog());
		Program.answer(DialogInterface.BUTTON_POSITIVE);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
