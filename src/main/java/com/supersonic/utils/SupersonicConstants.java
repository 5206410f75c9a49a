/*
 * Names a configuration and the keys for its application key and user id entries.
 */
package com.supersonic.utils;

public class SupersonicConstants {

	public static final String SUPERSONIC_CONFIG_NAME = "SupersonicAds";
	public static final String SUPERSONIC_CONFIG_APPKEY = "applicationKey";
	public static final String SUPERSONIC_CONFIG_USER_ID = "userId";
}
