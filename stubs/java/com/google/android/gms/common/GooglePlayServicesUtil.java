/* Stand-in for the Google Play services GooglePlayServicesUtil (the real library can't be had here). */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/** SUCCESS where the Play services app is installed on the device, else SERVICE_MISSING. */
	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			// Being installed is enough here; the real check also reports disabled or outdated
			// services.
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}
}
