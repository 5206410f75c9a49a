package com.evvario.mraid.adview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The ad request of this app: the ad server's URL is a setting, the application's manifest
 * meta-data named AD_SERVER_URL.
 */
public class MadsAdServerRequest extends AdServerRequest {
	public static final String AD_SERVER_URL = "com.evvario.mraid.AD_SERVER_URL";

	private final String adserverURL;

	/**
	 * The context must be an Activity (see AdServerRequest). Without the meta-data the URL is
	 * null and a request fails.
	 */
	public MadsAdServerRequest(Context context) {
		super(context);
		try {
			// This is the app's own package.
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			// No meta-data block or no such key both leave the URL null.
			adserverURL = metaData != null ? metaData.getString(AD_SERVER_URL) : null;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getAdserverURL() {
		return adserverURL;
	}
}
