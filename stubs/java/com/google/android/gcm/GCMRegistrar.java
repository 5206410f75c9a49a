/* Stand-in for the legacy GCM client library's GCMRegistrar (the real library and the GCM service are gone): registration makes a local id and hands it to the app's receiver. */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/**
	 * Throws IllegalStateException unless the app declares a broadcast receiver.
	 */
	public static void checkManifest(Context context) {
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + context.getPackageName());
		}
		// Any receiver passes here; the library also checks the GCM permissions and intent
		// filters.
		if (packageInfo.receivers == null || packageInfo.receivers.length == 0) {
			throw new IllegalStateException("No receiver for package " + context.getPackageName());
		}
	}

	/**
	 * Broadcasts a REGISTRATION intent with a new random registration_id to the app's package.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.addCategory(context.getPackageName());
		intent.setPackage(context.getPackageName());
		intent.putExtra(GCMConstants.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.sendBroadcast(intent);
	}
}
