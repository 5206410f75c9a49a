/* Stand-in for the Google Play services AdvertisingIdClient (the real library can't be had here). */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

/**
 * The device's advertising id, made once and kept in the device's Play services settings (a
 * preferences file here) with its limit-ad-tracking setting, off unless the user turns it on.
 */
public final class AdvertisingIdClient {

	private AdvertisingIdClient() {
	}

	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		// This stub also answers on the main thread, where the real client throws
		// IllegalStateException.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			throw new IOException("Google Play services not available");
		}
		SharedPreferences settings = context.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE);
		if (!settings.contains("id")) {
			settings.edit().putString("id", UUID.randomUUID().toString()).commit();
		}
		return new Info(settings.getString("id", null), settings.getBoolean("limit_ad_tracking", false));
	}

	public static final class Info {

		private final String id;
		private final boolean limitAdTracking;

		Info(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}
}
