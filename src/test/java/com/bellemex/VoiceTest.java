/*
 * Checks the voice ad flow when a microphone is present. A voice ad page is told it is ready, and
 * the JavaScript interface the page exposes as wr_ad drives recording. The test reads the scripts
 * injected into the page through the PageScripts shadow, and reads the refresh state from the ad
 * manager taken by reflection. Recording pauses the refresh, and either an error or a result
 * resumes it. A second test loads an ad with a damaged key and expects the page to hear that voice
 * is unavailable while the ad's own events carry on.
 */
package com.bellemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.RelativeLayout;

import com.bellemex.internal.managers.AdManager;
import com.bellemex.internal.views.WSWebView;
import com.bellemex.internal.voice.NuanceVoiceAdController;
import com.nuance.nmdp.speechkit.Recognition;
import com.nuance.nmdp.speechkit.Recognizer;
import com.zallavio.geoking.Program;
import com.zallavio.geoking.R;
import com.zallavio.geoking.Server;
import com.zallavio.geoking.mediationadapters.BellemexAds;
import com.zallavio.geoking.mediationadapters.PageScripts;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScripts.class)
public class VoiceTest {

	@Test
	public void theVoiceAdListensThroughSpeechKitAndTellsThePageWhatItHeard() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		shadowOf(menu.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		BellemexAds.load(menu, "bellemex_voice");
		RelativeLayout root = (RelativeLayout) menu.findViewById(R.id.rootLayout);
		AdSpace adSpace = (AdSpace) root.getChildAt(root.getChildCount() - 1);
		WSWebView page = BellemexAds.page(adSpace);
		assertTrue(PageScripts.of(page).contains("mraid.fireVoiceStateChangeEvent('ready');"));
		NuanceVoiceAdController wrAd = (NuanceVoiceAdController) shadowOf(page).getJavascriptInterface("wr_ad");
		AdManager adManager = ReflectionHelpers.getField(adSpace, "adManager");

		// SpeechKit started with the app key decrypted by the session key: recording pauses the refresh
		wrAd.startRecording();
		assertTrue(PageScripts.of(page).contains("mraid.fireVoiceStateChangeEvent('recording');"));
		assertTrue(adManager.isPaused());

		// no speech server answers here
		wrAd.stopRecording();
		assertTrue(PageScripts.of(page).contains("mraid.fireVoiceErrorEvent();"));
		assertFalse(adManager.isPaused());

		// the test answers as the speech server would
		wrAd.startRecording();
		PageScripts.of(page);
		// The recognizer and its listener are private to the controller, so reflection reaches
		// them and the test plays the server's part. It reports recording done, then one
		// recognition whose only result is Paris.
		Recognizer recognizer = ReflectionHelpers.getField(wrAd, "recognizer");
		Recognizer.Listener speech = ReflectionHelpers.getField(wrAd, "recognizerListener");
		speech.onRecordingDone(recognizer);
		speech.onResults(recognizer, new Recognition() {
			@Override
			public int getResultCount() {
				return 1;
			}

			@Override
			public Result getResult(int index) {
				return () -> "Paris";
			}
		});
		// After a result the refresh is expected to run again, just as after the error.
		List<String> scripts = PageScripts.of(page);
		assertTrue(scripts.contains("mraid.fireRecognitionResultEvent('Paris');"));
		assertFalse(adManager.isPaused());
	}

	@Test
	public void aVoiceAdWhoseKeyCannotBeDecryptedStaysSilentAndTheGameGoesOn() throws Exception {
		Activity menu = Program.signUp(Server.unique("user"));
		shadowOf(menu.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		List<String> events = BellemexAds.load(menu, "bellemex_voice_damaged");
		RelativeLayout root = (RelativeLayout) menu.findViewById(R.id.rootLayout);
		WSWebView page = BellemexAds.page(root.getChildAt(root.getChildCount() - 1));
		assertTrue(PageScripts.of(page).contains("mraid.fireVoiceStateChangeEvent('unavailable');"));
		((NuanceVoiceAdController) shadowOf(page).getJavascriptInterface("wr_ad")).startRecording();
		assertFalse(PageScripts.of(page).contains("mraid.fireVoiceStateChangeEvent('recording');"));
		// Only loaded and opened are expected in the ad's event list, so the bad key adds no
		// failure event and the ad still opens.
		assertEquals("[loaded, opened]", events.toString());
	}
}
