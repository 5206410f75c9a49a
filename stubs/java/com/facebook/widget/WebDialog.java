/* Stand-in for the Facebook Android SDK 3.x WebDialog (the real SDK can't be had here): a requests dialog that sends at once and reports a new request id. */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.Random;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final Bundle params;
	private final OnCompleteListener listener;

	private WebDialog(Bundle params, OnCompleteListener listener) {
		this.params = params;
		this.listener = listener;
	}

	/**
	 * The listener gets a Bundle with the "request" id on the main looper.
	 */
	public void show() {
		Log.i("WebDialog", "apprequests " + params);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Bundle values = new Bundle();
				values.putString("request", "" + (100000000000000L + new Random().nextInt(Integer.MAX_VALUE)));
				// This always succeeds here; the real dialog reports a cancel or failure as the
				// error.
				listener.onComplete(values, null);
			}
		});
	}

	public static class RequestsDialogBuilder {

		private final Bundle parameters;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.parameters = parameters;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(parameters, listener);
		}
	}
}
