/* Stand-in for the Nuance SpeechKit Android SDK 1.x Recognizer (the real SDK can't be had here). */
package com.nuance.nmdp.speechkit;

public interface Recognizer {

	public static final class RecognizerType {
		public static final String Dictation = "dictation";
	}

	public static final class EndOfSpeechDetection {
		public static final int Short = 1;
	}

	public interface Listener {
		void onRecordingBegin(Recognizer recognizer);

		void onRecordingDone(Recognizer recognizer);

		void onResults(Recognizer recognizer, Recognition results);

		void onError(Recognizer recognizer, SpeechError error);
	}

	void start();

	void stopRecording();

	void cancel();

	float getAudioLevel();
}
