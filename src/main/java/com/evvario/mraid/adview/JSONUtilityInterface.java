/*
 * Contract for building the ad request body, then parsing the server's reply and reading values
 * back from it.
 */
package com.evvario.mraid.adview;

public interface JSONUtilityInterface {
	String getJSONParameters(ContentManager.ContentParameters cp, String userAgent, String connection);

	void parseJSONResponse(String jsonData);

	String getAd();

	String getStatus();

	AdServerResponse.AdConfig getConfig();

	AdServerResponse.Track getTrack();

	boolean isAdMobResponse();
}
