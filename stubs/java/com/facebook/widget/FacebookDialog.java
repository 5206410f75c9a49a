/* Stand-in for the Facebook Android SDK 3.x FacebookDialog (the real SDK can't be had here): the share is posted at once and the result comes back through the activity's onActivityResult, as from the Facebook app. */
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.OpenGraphAction;

import java.lang.reflect.Method;

public class FacebookDialog {

	private static final int REQUEST_CODE = 0xface;
	private static final String COMPLETION_GESTURE = "com.facebook.platform.extra.COMPLETION_GESTURE";

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static class PendingCall {

		private final int requestCode;

		PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	private final Activity activity;
	private final Bundle params;

	private FacebookDialog(Activity activity, Bundle params) {
		this.activity = activity;
		this.params = params;
	}

	/**
	 * Posts the share; the activity's onActivityResult then gets REQUEST_CODE, RESULT_OK and the
	 * "post" gesture on the main looper.
	 */
	public PendingCall present() {
		Log.i("FacebookDialog", "post " + params);
		final Intent result = new Intent();
		result.putExtra(COMPLETION_GESTURE, "post");
		// This stub opens no Facebook app, unlike the real dialog, which starts it for a result;
		// here the activity's onActivityResult is called directly by reflection with RESULT_OK and
		// a "post" gesture.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					onActivityResult.setAccessible(true);
					onActivityResult.invoke(activity, REQUEST_CODE, Activity.RESULT_OK, result);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return new PendingCall(REQUEST_CODE);
	}

	public static String getNativeDialogCompletionGesture(Bundle result) {
		return result.getString(COMPLETION_GESTURE);
	}

	public static class ShareDialogBuilder {

		private final Activity activity;
		private final Bundle params = new Bundle();

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setLink(String link) {
			params.putString("link", link);
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			params.putString("caption", caption);
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			params.putString("name", name);
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			params.putString("description", description);
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, params);
		}
	}

	public static class OpenGraphActionDialogBuilder {

		private final Activity activity;
		private final Bundle params = new Bundle();

		/**
		 * The action must hold the preview property.
		 */
		public OpenGraphActionDialogBuilder(Activity activity, OpenGraphAction action, String previewPropertyName) {
			if (action.getProperty(previewPropertyName) == null) {
				throw new IllegalArgumentException("The action has no property " + previewPropertyName);
			}
			this.activity = activity;
			params.putString("action", action.getInnerJSONObject().toString());
			params.putString("preview_property_name", previewPropertyName);
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, params);
		}
	}
}
