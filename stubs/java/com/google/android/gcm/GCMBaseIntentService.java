/* Stand-in for the legacy GCM client library's GCMBaseIntentService (the real library can't be had here): hands each GCM intent to the matching callback. */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	/**
	 * REGISTRATION goes to onRegistered, onUnregistered or onError by its extras; RECEIVE goes to
	 * onMessage.
	 */
	@Override
	public final void onHandleIntent(Intent intent) {
		// No wake lock and no retry of a failed registration here, unlike the GCM library.
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			String registrationId = intent.getStringExtra(GCMConstants.EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(GCMConstants.EXTRA_UNREGISTERED);
			String error = intent.getStringExtra(GCMConstants.EXTRA_ERROR);
			if (registrationId != null) {
				onRegistered(context, registrationId);
			} else if (unregistered != null) {
				onUnregistered(context, unregistered);
			} else if (error != null) {
				onError(context, error);
			}
		} else if (GCMConstants.INTENT_FROM_GCM_MESSAGE.equals(action)) {
			onMessage(context, intent);
		}
	}
}
