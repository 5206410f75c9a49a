/*
 * Checks that turning the screen off pauses both the ad's audio and its refresh, and that
 * unlocking the device resumes them. The main looper is advanced five seconds so the jingle can
 * start. The private audio player and ad manager are then read by reflection to inspect their
 * state. Each broadcast is followed by Program.settle() before anything is asserted.
 */
package com.bellemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.bellemex.internal.managers.AdManager;
import com.bellemex.internal.media.AudioPlayer;
import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;
import com.zallavio.geoking.mediationadapters.BellemexAds;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest {

	@Test
	public void theScreenGoingOffHoldsTheAdsRefreshAndAudioUntilTheDeviceIsUnlocked() throws Exception {
		// the device plays the ad's jingle as a minute-long track
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Activity menu = Program.signUp(Server.unique("user"));
		BellemexAds.load(menu, "bellemex_media");
		RelativeLayout root = (RelativeLayout) menu.findViewById(R.id.rootLayout);
		AdSpace adSpace = (AdSpace) root.getChildAt(root.getChildCount() - 1);
		BellemexAds.page(adSpace);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		AudioPlayer jingle = ReflectionHelpers.getField(adSpace, "audioPlayer");
		AdManager adManager = ReflectionHelpers.getField(adSpace, "adManager");
		assertTrue(jingle.isPlaying());

		// the screen goes off, then the device is unlocked
		menu.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Program.settle();
		assertFalse(jingle.isPlaying());
		assertTrue(adManager.isPaused());
		// The page is also told that audio paused, through the notification recorded for the zone.
		assertEquals("audioPaused", BellemexAds.lastNotification("geoking_media").getString("operation"));

		menu.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		Program.settle();
		assertTrue(jingle.isPlaying());
		assertFalse(adManager.isPaused());
	}
}
