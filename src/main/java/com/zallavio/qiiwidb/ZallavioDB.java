/*
 * Holds a process-wide Android context and server host name set by initialize, and checks network
 * connectivity through that context for the other qiiwidb classes.
 */
package com.zallavio.qiiwidb;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ZallavioDB {
	public static final String TAG = "ZallavioDB";
	
	private static Context applicationContext;
	private static String hostName;
	
	
	/**
	 * Must run before any other ZallavioDB or ZallavioInstallation call, since those read the context
	 * and host.
	 */
	public static void initialize(Context ac, String hn) {
		applicationContext = ac;
		hostName = hn;
	}
	
	
	public static Context getApplicationContext() {
		return applicationContext;
	}
	
	public static String getHostName() {
		return hostName;
	}
	

	/**
	 * Returns true when either the mobile or Wi-Fi network reports connected. Either NetworkInfo
	 * may be null, so each is null-checked. The context must already be set by initialize, or the
	 * first line throws.
	 */
	public static boolean IsDataAvailable() {

		ConnectivityManager conxMgr = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileNwInfo = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE), wifiNwInfo = conxMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (mobileNwInfo != null && mobileNwInfo.isConnected()) || (wifiNwInfo != null && wifiNwInfo.isConnected());

	}

}
