/*
 * Robolectric tests of the invite-friends screen, run with native graphics so that a shared
 * picture can be decoded and its pixels read. The test shares the player's challenge link through
 * Facebook, Twitter, SMS and Instagram, closing the boosters dialog after each share. It also
 * checks the wait shown after the first reward, and that a second Facebook share within that wait
 * brings no dialog. For Instagram it installs a package under Instagram's name, then lays the
 * share layout out at the picture's size to find the level badge and check that its digit shows.
 * The near helper allows for the small colour drift left by drawing.
 */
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;

import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateChallengeInviteFriendsActivityTest {

	@Test
	public void eachShareSendsTheChallengeLinkAndGivesBoostersOncePerCooldown() throws Exception {
		String name = Server.unique("user");
		Activity menu = Program.signUp(name);
		Activity type = Matches.newGame(menu);
		Program.click(type, R.id.selectGameType_standard_invite);
		Activity invite = Program.next(type);
		// Before any share, the details label offers the reward.
		assertEquals("Get 2 free boosters", text(invite, R.id.inviteFriends_facebook_details));
		String link = "http://app.example/challenge/" + name;

		// the Facebook share dialog posts the link; the post gives boosters and starts the wait
		Program.click(invite, R.id.inviteFriends_facebook);
		// The share dialog's posts are read from the log, and the newest one must carry the link.
		List<ShadowLog.LogItem> posts = ShadowLog.getLogsForTag("FacebookDialog");
		assertTrue(posts.get(posts.size() - 1).msg.contains("link=" + link));
		boosters();
		// After the reward, the label counts down a wait that starts just under 24 hours.
		Program.waitFor(() -> text(invite, R.id.inviteFriends_facebook_details).startsWith("Boosters again in 23:59:"));

		Program.click(invite, R.id.inviteFriends_twitter);
		// getNextStartedActivity removes the intent it returns, so each share reads its own
		// intent.
		Intent tweet = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		// The tweet address carries the link URL-encoded.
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
		// The intent may start only after the picture is made, so the test peeks until it is
		// present and then takes it.
		Program.waitFor(() -> shadowOf(invite).peekNextStartedActivity() != null);
		Intent picture = shadowOf(invite).getNextStartedActivity();
		assertEquals("com.instagram.android", picture.getPackage());
		assertEquals("image/*", picture.getType());
		// The stream extra is a file URI whose path is opened directly.
		try (FileInputStream file = new FileInputStream(((Uri) picture.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
			assertTrue(digitOnBadge(invite, name, BitmapFactory.decodeStream(file)));
		}
		boosters();

		// the link shared opens the challenge in the game; a second share waits for its time
		assertTrue(Program.view(link) instanceof MainMenuActivity);
		Program.click(invite, R.id.inviteFriends_facebook);
		// A second Facebook share within the wait shows no boosters dialog.
		assertNull(Program.dialog());
	}

	/** Closes the dialog that tells of the boosters received. */
	private static void boosters() throws InterruptedException {
		assertEquals("You received 2 boosters!", Program.dialog());
		Program.answer(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Whether the picture's level badge (the mark of the level's tier) shows its white digit: a
	 * white pixel between mark pixels of its row, inside the level view's own rectangle, found by
	 * laying the shared layout out as the app does for the player.
	 */
	private static boolean digitOnBadge(Activity screen, String name, Bitmap picture) {
		// Inflates the share layout without a parent and sets the same font and username as the
		// shared picture, so that text sizes, and with them positions, come out the same.
		ViewGroup share = (ViewGroup) LayoutInflater.from(screen).inflate(R.layout.instagram_share_view, null, false);
		Typeface titanOne = Typeface.createFromAsset(screen.getAssets(), "fonts/TitanOne-Regular.ttf");
		((TextView) share.findViewById(R.id.instagramShare_challengeMe)).setTypeface(titanOne);
		TextView username = (TextView) share.findViewById(R.id.instagramShare_myUsername);
		username.setTypeface(titanOne);
		username.setText(name);
		// Measuring exactly at the bitmap's size places each view where it lies in the picture.
		share.measure(View.MeasureSpec.makeMeasureSpec(picture.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(picture.getHeight(), View.MeasureSpec.EXACTLY));
		share.layout(0, 0, picture.getWidth(), picture.getHeight());
		View levelView = share.findViewById(R.id.instagramShare_myLevelImage);
		// The level view's bounds start in its own coordinates and are shifted into the layout's
		// coordinates, which are the picture's pixels.
		Rect level = new Rect(0, 0, levelView.getWidth(), levelView.getHeight());
		share.offsetDescendantRectToMyCoords(levelView, level);

		List<Integer> marks = new ArrayList<Integer>();
		// Takes the centre pixel of each tier's mark as that tier's colour, since the badge may be
		// any of the four.
		for (int mark : new int[] {R.drawable.wood_mark, R.drawable.bronze_mark, R.drawable.silver_mark, R.drawable.gold_mark}) {
			Bitmap bitmap = BitmapFactory.decodeResource(screen.getResources(), mark);
			marks.add(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
		}
		// For each row of the level rectangle, finds the leftmost and rightmost pixels near a mark
		// colour. For example, with mark pixels at x 10 and 40, pixels 11 to 39 are searched for
		// white.
		for (int y = level.top; y < level.bottom; y++) {
			int left = -1, right = -1;
			for (int x = level.left; x < level.right; x++) {
				int pixel = picture.getPixel(x, y);
				if (marks.stream().anyMatch(mark -> near(mark, pixel))) {
					left = left < 0 ? x : left;
					right = x;
				}
			}
			// A row without any mark pixel keeps left and right at -1, and a row with only one
			// keeps them equal; in both cases this loop runs zero times.
			for (int x = left + 1; x < right; x++) {
				if (near(Color.WHITE, picture.getPixel(x, y))) {
					return true;
				}
			}
		}
		return false;
	}

	/** Whether two colours differ by a few steps at most in each channel, as drawing leaves them. */
	private static boolean near(int a, int b) {
		// Each channel must differ by less than 6, so a difference of 5 steps passes and 6 fails;
		// alpha is not compared.
		return Math.abs(Color.red(a) - Color.red(b)) < 6 && Math.abs(Color.green(a) - Color.green(b)) < 6 && Math.abs(Color.blue(a) - Color.blue(b)) < 6;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
