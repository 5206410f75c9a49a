package com.bellemex.internal.entity;

/**
 * The Nuance SpeechKit credentials of a voice ad, from the ad's "nuance_credential" object. The
 * app key is still DES-encrypted with the session key of the provisioning reply.
 */
public class SpeechKitInfo {

	private String appId;
	private String appKey;
	private String description;
	private String lang;
	private String logicalName;
	private String server;
	/**
	 * 0 until setPort is called; no range check is made here.
	 */
	private int port;
	/**
	 * False, meaning no SSL, until setSSL is called.
	 */
	private boolean isSSL;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * Returns exactly what setAppKey stored, without decrypting it.
	 */
	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public void setLogicalName(String logicalName) {
		this.logicalName = logicalName;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isSSL() {
		return isSSL;
	}

	public void setSSL(boolean isSSL) {
		this.isSSL = isSSL;
	}

}
