package com.bellemex.internal.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.SpeechKitInfo;
import com.bellemex.internal.interfaces.WSNuanceVoiceListener;
import com.bellemex.internal.util.EncryptionUtil;
import com.nuance.nmdp.speechkit.Recognition;
import com.nuance.nmdp.speechkit.Recognizer;
import com.nuance.nmdp.speechkit.SpeechError;
import com.nuance.nmdp.speechkit.SpeechKit;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The page's "wr_ad" object of a voice ad: the page starts, stops or cancels speech recognition
 * through Nuance SpeechKit and keeps a list of custom words; what happens comes back through the
 * WSNuanceVoiceListener, always on the main thread. The voice state passes through "ready",
 * "recording", "processing" and "idle", or is "unavailable" when the ad's SpeechKit key can't be
 * decrypted.
 */
public class NuanceVoiceAdController {

	private static final String STATE_READY = "ready";
	private static final String STATE_RECORDING = "recording";
	private static final String STATE_PROCESSING = "processing";
	private static final String STATE_IDLE = "idle";
	private static final String STATE_UNAVAILABLE = "unavailable";
	private static final long AUDIO_LEVEL_INTERVAL = 100;

	private Handler handler;
	private WSNuanceVoiceListener voiceListener;
	private SpeechKit speechKit;
	private String language;
	private String adId;
	private Recognizer recognizer;
	/**
	 * Words are stored trimmed and lower-cased, in the order first added.
	 */
	private final Set<String> customWords = new LinkedHashSet<String>();

	private Runnable audioLevelTask = new Runnable() {

		@Override
		public void run() {
			// While a recognizer exists, the task reschedules itself every 100 ms. It stops once
			// the recognizer is cleared or its callbacks are removed.
			if (recognizer != null) {
				// The listener is called with no null check here and in every callback, so it must
				// be set before initializeSpeechKit and before any page call.
				voiceListener.onAudioLevelChange(recognizer.getAudioLevel());
				handler.postDelayed(this, AUDIO_LEVEL_INTERVAL);
			}
		}
	};

	private Recognizer.Listener recognizerListener = new Recognizer.Listener() {

		@Override
		public void onRecordingBegin(Recognizer recognizer) {
			voiceListener.onRecordingBegin();
			voiceListener.onVoiceStateChanged(STATE_RECORDING);
			// the level heard as recording starts, before the user speaks
			voiceListener.onBackgroundAudioLevel(recognizer.getAudioLevel());
			// The first level poll comes 100 ms after recording begins.
			handler.postDelayed(audioLevelTask, AUDIO_LEVEL_INTERVAL);
		}

		@Override
		public void onRecordingDone(Recognizer recognizer) {
			// Polling stops here, but the recognizer stays set until results or an error arrive,
			// so a new start is refused while it is processing.
			handler.removeCallbacks(audioLevelTask);
			voiceListener.onRecordingDone();
			voiceListener.onVoiceStateChanged(STATE_PROCESSING);
		}

		@Override
		public void onResults(Recognizer recognizer, Recognition results) {
			// Cleared before notifying, so a start posted by the page's result handler can create
			// a new recognizer.
			NuanceVoiceAdController.this.recognizer = null;
			voiceListener.onResults(pickResult(results));
			voiceListener.onVoiceStateChanged(STATE_IDLE);
		}

		@Override
		public void onError(Recognizer recognizer, SpeechError error) {
			NuanceVoiceAdController.this.recognizer = null;
			// An error may arrive while recording, so the poll is stopped here too.
			handler.removeCallbacks(audioLevelTask);
			voiceListener.onError(error);
			voiceListener.onVoiceStateChanged(STATE_IDLE);
		}
	};

	public NuanceVoiceAdController(DeviceInfo deviceInfo) {
		handler = new Handler(Looper.getMainLooper());
	}

	public void setNuanceVoiceListener(WSNuanceVoiceListener voiceListener) {
		this.voiceListener = voiceListener;
	}

	/**
	 * Readies SpeechKit for the ad with the given id; nothing changes if it is ready for that ad
	 * already. The app key comes DES-encrypted with the provisioning session key.
	 */
	public void initializeSpeechKit(Context context, SpeechKitInfo speechKitInfo, String adId, String cryptoKey) {
		// A null adId always reinitializes. After a failed decrypt speechKit is null, so a retry
		// with the same id runs again.
		if (speechKit != null && adId != null && adId.equals(this.adId)) {
			return;
		}
		// Releasing first means a failed decrypt leaves no SpeechKit from the previous ad, and the
		// custom words are cleared on every reinitialization.
		releaseSpeechKit();
		this.adId = adId;

		byte[] appKey = null;
		try {
			appKey = EncryptionUtil.decryptDESString(speechKitInfo.getAppKey(), cryptoKey);
		} catch (RuntimeException e) {
			// the session key is not a DES key, or the app key was not encrypted with it
			// (DesEncryption.decrypt then throws IllegalArgumentException)
		}
		if (appKey == null) {
			voiceListener.onVoiceStateChanged(STATE_UNAVAILABLE);
			return;
		}

		// The application context keeps SpeechKit from holding on to an Activity.
		speechKit = SpeechKit.initialize(context.getApplicationContext(), speechKitInfo.getAppId(), speechKitInfo.getServer(),
				speechKitInfo.getPort(), speechKitInfo.isSSL(), appKey);
		language = speechKitInfo.getLang();
		voiceListener.onVoiceStateChanged(STATE_READY);
	}

	/**
	 * Starts listening, unless SpeechKit is not ready or a recognition is under way.
	 */
	@JavascriptInterface
	public void startRecording() {
		// Page calls arrive on the web view's JavaScript thread. Posting keeps all recognizer and
		// word state on the main thread.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (speechKit != null && recognizer == null) {
					recognizer = speechKit.createRecognizer(Recognizer.RecognizerType.Dictation, Recognizer.EndOfSpeechDetection.Short, language,
							recognizerListener, handler);
					recognizer.start();
				}
			}
		});
	}

	/**
	 * Stops listening; the results follow.
	 */
	@JavascriptInterface
	public void stopRecording() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (recognizer != null) {
					recognizer.stopRecording();
				}
			}
		});
	}

	/**
	 * Drops the recognition under way without results.
	 */
	@JavascriptInterface
	public void cancelRecording() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (recognizer != null) {
					// No results follow a cancel, so idle is reported here.
					cancelRecognizer();
					voiceListener.onVoiceStateChanged(STATE_IDLE);
				}
			}
		});
	}

	/**
	 * @param words comma-separated words the ad listens for; a result holding one of them is
	 *            preferred to a better-scored one
	 */
	@JavascriptInterface
	public void addCustomWords(final String words) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// " Buy, now,,buy" adds {"buy", "now"}; empty pieces and repeats are skipped.
				customWords.addAll(splitWords(words));
				voiceListener.onCustomWordsAdded();
			}
		});
	}

	@JavascriptInterface
	public void removeCustomWords(final String words) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Removal uses the same trimmed lower-case form, so "BUY" removes "buy".
				customWords.removeAll(splitWords(words));
				voiceListener.onCustomWordsRemoved();
			}
		});
	}

	private void releaseSpeechKit() {
		if (recognizer != null) {
			cancelRecognizer();
		}
		if (speechKit != null) {
			speechKit.release();
			speechKit = null;
		}
		customWords.clear();
	}

	private void cancelRecognizer() {
		handler.removeCallbacks(audioLevelTask);
		// The poll is removed before cancelling so it can't run against a recognizer being
		// dropped.
		recognizer.cancel();
		recognizer = null;
	}

	/**
	 * The first (best) result holding a custom word, else the best result, else "".
	 */
	private String pickResult(Recognition results) {
		// Results are the outer loop, so a lower-ranked result holding any custom word beats the
		// best one. With ["by now", "buy now"] and "buy", "buy now" wins. The match is a substring
		// test, so "buy" also matches "buyer".
		for (int i = 0; i < results.getResultCount(); i++) {
			String text = results.getResult(i).getText();
			for (String word : customWords) {
				// Lower-cased with the same locale as splitWords, so both sides compare alike.
				if (text.toLowerCase(Locale.getDefault()).contains(word)) {
					return text;
				}
			}
		}
		// No results at all give "".
		return results.getResultCount() > 0 ? results.getResult(0).getText() : "";
	}

	private static Set<String> splitWords(String words) {
		Set<String> set = new LinkedHashSet<String>();
		if (words != null) {
			for (String word : words.split(",")) {
				if (word.trim().length() > 0) {
					set.add(word.trim().toLowerCase(Locale.getDefault()));
				}
			}
		}
		return set;
	}
}
