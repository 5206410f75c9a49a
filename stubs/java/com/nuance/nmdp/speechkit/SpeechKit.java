/* Stand-in for the Nuance SpeechKit Android SDK 1.x entry point (the real SDK can't be had here). There is neither a microphone nor a speech server here: a recognizer hears silence and ends each recording with a server connection error, told through its listener on the given handler as the real SDK does. */
package com.nuance.nmdp.speechkit;

import android.content.Context;
import android.os.Handler;

public class SpeechKit {

	private final String host;
	private final int port;

	private SpeechKit(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public static SpeechKit initialize(Context context, String appId, String host, int port, boolean ssl, byte[] applicationKey) {
		if (appId == null || applicationKey == null) {
			throw new IllegalArgumentException("SpeechKit needs an app id and an application key");
		}
		return new SpeechKit(host, port);
	}

	public Recognizer createRecognizer(String type, int detection, String language, Recognizer.Listener listener, Handler handler) {
		return new SilentRecognizer(listener, handler);
	}

	public void release() {
	}

	private class SilentRecognizer implements Recognizer {

		private final Recognizer.Listener listener;
		private final Handler handler;
		private boolean isRecording = false;

		SilentRecognizer(Recognizer.Listener listener, Handler handler) {
			this.listener = listener;
			this.handler = handler;
		}

		@Override
		public void start() {
			isRecording = true;
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onRecordingBegin(SilentRecognizer.this);
				}
			});
		}

		@Override
		public void stopRecording() {
			if (!isRecording) {
				return;
			}
			isRecording = false;
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onRecordingDone(SilentRecognizer.this);
					listener.onError(SilentRecognizer.this, new ConnectionError("No speech server can be reached at " + host + ":" + port));
				}
			});
		}

		@Override
		public void cancel() {
			isRecording = false;
		}

		@Override
		public float getAudioLevel() {
			// Always 0 in this stub; the real recognizer reports the microphone level while
			// recording.
			return 0f;
		}
	}

	private static class ConnectionError implements SpeechError {

		private final String detail;

		ConnectionError(String detail) {
			this.detail = detail;
		}

		@Override
		public int getErrorCode() {
			return SpeechError.Codes.ServerConnectionError;
		}

		@Override
		public String getErrorDetail() {
			return detail;
		}
	}
}
