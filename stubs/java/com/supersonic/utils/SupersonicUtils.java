/* Stand-in for the Supersonic mediation SDK SupersonicUtils (the real SDK can't be had here). */
package com.supersonic.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** Settings helpers. */
public class SupersonicUtils {

	/**
	 * The value as a string, "" when the key is missing.
	 */
	public static String get(JSONObject json, String key) {
		return json.optString(key);
	}

	public static void put(JSONObject json, String key, String value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
		}
	}
}
