/* Stand-in for the Supersonic mediation SDK ConfigFile (the real SDK can't be had here): the per-provider settings, which the SDK fills from its ad server at init. */
package com.supersonic.config;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** The settings of each provider, one live JSONObject per provider name. */
public class ConfigFile {

	private static final ConfigFile configFile = new ConfigFile();

	private final Map<String, JSONObject> providers = new HashMap<String, JSONObject>();

	public static ConfigFile getConfigFile() {
		return configFile;
	}

	/**
	 * Never null: an unknown provider gets an empty object, kept for later calls.
	 */
	public synchronized JSONObject getProviderJsonSettings(String provider) {
		JSONObject settings = providers.get(provider);
		if (settings == null) {
			settings = new JSONObject();
			providers.put(provider, settings);
		}
		return settings;
	}
}
