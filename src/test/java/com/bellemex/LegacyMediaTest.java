/*
 * Checks the ad SDK's older media paths under Robolectric. An audio jingle starts when the ad
 * shows and is paused and resumed by name through the page's "ad" object. A trailer takes the
 * page's place in a view switcher. A calendar link adds an event once its confirmation dialog is
 * accepted. Each test first calls show, which fills the adSpace and page fields, and reads media
 * results through tracked, which returns the last notification the stub ad server received for the
 * media ad.
 */
package com.bellemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.bellemex.internal.views.WSWebView;
import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;
import com.zallavio.geoking.mediationadapters.BellemexAds;

import java.time.Duration;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The legacy markers of Bellemex ads: media played by name through the page's "ad" object (or as
 * the ad shows), tracked by the ad server, and the calendar ad's click.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyMediaTest {

	/**
	 * The served page refers to these addresses, and the onclick assertions embed them verbatim.
	 */
	private static final String JINGLE = "https://engine.adserver.example/media/jingle.wav";
	private static final String CLIP = "https://engine.adserver.example/media/clip.mp4";

	/**
	 * Set by show and read by each test afterwards.
	 */
	private AdSpace adSpace;
	private WSWebView page;

	@Before
	public void mediaLastHalfAMinute() {
		// Every data source reports a 30000 ms duration with no preparation delay, so each
		// "PlayedToEnd" notification carries 30000 / 1000 = 30.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
	}

	@Test
	public void theAdsAudioPlaysAsTheAdShowsPausesAndPlaysByNameToItsEnd() throws Exception {
		show("bellemex_media");
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("onclick=\"ad.pauseAudioJS('" + JINGLE + "');\""));
		assertTrue(html.contains("onclick=\"ad.playAudioJS('" + JINGLE + "','autoPlay');\""));
		assertEquals("audioStart autoPlay", tracked());

		// Reaches the SDK's own player through the private fields audioPlayer and mediaPlayer, so
		// renaming either of them breaks this test.
		MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(adSpace, "audioPlayer"), "mediaPlayer");
		shadowOf(player).setCurrentPosition(2500);
		BellemexAds.ad(page).pauseAudioJS(JINGLE);
		// With the position set to 2500 ms, the reported play time is 2500 / 1000 = 2.
		String paused = tracked();
		// in whole seconds of where the jingle was paused
		assertEquals("audioPaused autoPlay " + player.getCurrentPosition() / 1000, paused);

		BellemexAds.ad(page).playAudioJS(JINGLE, "autoPlay");
		assertEquals("audioStart autoPlay", tracked());
		// it goes on from where it was paused
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
		assertEquals("audioPlayedToEnd autoPlay 30", tracked());
	}

	@Test
	public void theTrailerPlaysByNameInPlaceOfThePageToItsEnd() throws Exception {
		show("bellemex_media");
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("onclick=\"ad.playVideoJS('" + CLIP
				+ "','trailer','true','false','320','180');\""));
		BellemexAds.ad(page).playVideoJS(CLIP, "trailer", "true", "false", "320", "180");
		Program.settle();
		ViewSwitcher switcher = ReflectionHelpers.getField(adSpace, "parentAdViewSwitcher");
		View player = ReflectionHelpers.getField(adSpace, "adVideoPlayer");
		// The switcher now shows the video player's container instead of the page.
		assertSame(player.getParent(), switcher.getCurrentView());

		// the video view's own player gets ready, and later reaches the end
		VideoView video = ReflectionHelpers.getField(player, "videoView");
		// The listeners the shadow captured are called by hand with a player prepared on the clip,
		// whose duration is the provider's 30 s.
		MediaPlayer decoder = new MediaPlayer();
		decoder.setDataSource(CLIP);
		decoder.prepare();
		shadowOf(video).getOnPreparedListener().onPrepared(decoder);
		assertEquals("videoStart trailer", tracked());
		shadowOf(video).getOnCompletionListener().onCompletion(decoder);
		assertEquals("videoPlayedToEnd trailer 30", tracked());
		// Once the video completes, the switcher is back on the view that holds the page.
		assertSame(page.getParent().getParent(), switcher.getCurrentView());
	}

	@Test
	public void theCalendarAdAddsTheCupFinalAndItsReminderOnceTheUserAgrees() throws Exception {
		// The stub provider is registered under the calendar authority before the ad loads, so the
		// SDK's inserts land in its rows.
		RpcBridgeTest.Calendar calendar = Robolectric.setupContentProvider(RpcBridgeTest.Calendar.class, CalendarContract.AUTHORITY);
		show("bellemex_calendar");
		// Pulls the link target out of the first location.href onclick in the served page.
		Matcher link = Pattern.compile("onclick=\"location.href='([^']+)';\"").matcher(shadowOf(page).getLastLoadDataWithBaseURL().data);
		assertTrue(link.find());
		// Hands the link to the page's WebViewClient, as a tap on it would.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1));
		Program.settle();
		assertTrue(Program.dialog().startsWith("Are you sure you want to add following event(s)? \nGeoKing cup final\n"));

		// Agreeing inserts the event and then its reminder; the event gets id 1 because the stub
		// returns the row count after each insert.
		Program.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Event(s) added successfully.", Program.dialog());
		// 2027-01-15 18:00 to 19:00 UTC, reminded 10 minutes before
		assertEquals("[events GeoKing cup final 1800036000000 1800039600000 at Paris calendar 3 in " + TimeZone.getDefault().getID()
				+ ", reminders event 1 10 minutes]", calendar.rows.toString());
		Program.answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(Program.dialog());
	}

	/** Shows the ad unit's ad on the main menu as the game does, and ends its page's load. */
	private void show(String adUnit) throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		BellemexAds.load(menu, adUnit);
		RelativeLayout root = (RelativeLayout) menu.findViewById(R.id.rootLayout);
		// The ad space is taken to be the last child of the menu's root layout.
		adSpace = (AdSpace) root.getChildAt(root.getChildCount() - 1);
		page = BellemexAds.page(adSpace);
	}

	/** The operation, media name (and play time) the ad server was last told of for the media ad. */
	private static String tracked() throws Exception {
		// Settling first lets pending notifications reach the stub server before the last one is
		// read.
		Program.settle();
		JSONObject notification = BellemexAds.lastNotification("geoking_media");
		assertEquals("geoking_media", notification.getString("sid"));
		// optString gives an empty string when there is no playTime, and trim drops the trailing
		// space, so a start reads "audioStart autoPlay" and a pause reads "audioPaused autoPlay
		// 2".
		return (notification.getString("operation") + " " + notification.getString("mediaName") + " " + notification.optString("playTime")).trim();
	}
}
