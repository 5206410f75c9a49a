package com.evvario.mraid.adview;

/**
 * Values detected once per process and reused by every ad view: the SDK version and the WebView
 * user agent.
 */
public class AutoDetectParameters {
	private static AutoDetectParameters instance;

	private String version;
	private String ua;

	/**
	 * Synchronized, so first callers on two threads get one instance. Both values are null until
	 * set.
	 */
	public static synchronized AutoDetectParameters getInstance() {
		if( instance == null ) {
			instance = new AutoDetectParameters();
		}
		return instance;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUa() {
		return ua;
	}

	public void setUa(String ua) {
		this.ua = ua;
	}
}
