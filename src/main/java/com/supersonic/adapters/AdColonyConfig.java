/*
 * Holds the AdColony provider's JSON settings, loaded once from ConfigFile on the first
 * getConfigObj call, with getters and setters for fixed key names. The adapter reads its app id,
 * zones, ids and session cap through this single instance, and getJsonSettings returns the
 * settings object itself.
 */
package com.supersonic.adapters;

import com.supersonic.config.ConfigFile;
import com.supersonic.utils.SupersonicUtils;

import org.json.JSONObject;

public class AdColonyConfig {
	private static String 	CLIENT_OPTIONS  = "clientOptions";
	private static String 	APP_ID  		= "appId";
	private static String 	ZONE_IDS  	  	= "zoneIds";
	
	/**
	 * Public keys that AdColonyAdapter.executeConfigMethod compares against setting names.
	 */
	public static String MAX_VIDEOS_TO_PRESENT = "maxVideos";
	public static String DEVICE_ID = "deviceId";
	public static String CUSTOM_ID = "customId";
    private static String   ZONE_ID = "zoneId";

	private final String TAG = AdColonyConfig.class.getName();
    private JSONObject   mJsonSettings;
	public static AdColonyConfig mInstance;
	public static final String PROVIDER_NAME = "AdColony";
	
	private AdColonyConfig(){
		mJsonSettings = ConfigFile.getConfigFile().getProviderJsonSettings(PROVIDER_NAME);
	}	
	
	 /**
	  * Because this method is synchronized, concurrent first calls still build only one instance.
	  */
	 public static synchronized AdColonyConfig getConfigObj() {
	        if( mInstance == null )    mInstance = new AdColonyConfig();
	        return mInstance;
	  }

     // Getters
	public String getClientOptions(){return SupersonicUtils.get(mJsonSettings, CLIENT_OPTIONS);}

	public String getAppId(){return SupersonicUtils.get(mJsonSettings, APP_ID);}

	public String getZoneIds(){return SupersonicUtils.get(mJsonSettings, ZONE_IDS);}

	public String getDeviceId(){return SupersonicUtils.get(mJsonSettings, DEVICE_ID);}

	public String getCustomId(){return SupersonicUtils.get(mJsonSettings, CUSTOM_ID);}

	public String getZoneId(){return SupersonicUtils.get(mJsonSettings, ZONE_ID);}

	/**
	 * optString returns an empty string for a missing key, which falls back to 1000. For example,
	 * "3" gives 3, and a non-numeric value makes parseInt throw NumberFormatException.
	 */
	public int getMaxVideos(){
		String maxVideoPerSession = mJsonSettings.optString(MAX_VIDEOS_TO_PRESENT);
		return (maxVideoPerSession.isEmpty())? 1000 :Integer.parseInt(maxVideoPerSession);
	}
	
	public JSONObject getJsonSettings(){
		return mJsonSettings;
	}

	// Setters
	public void setClientOptions(String co){SupersonicUtils.put(mJsonSettings,CLIENT_OPTIONS,co);}
	
	public void setAppId(String id){SupersonicUtils.put(mJsonSettings,APP_ID,id);}
	
	public void setZoneIds(String zoneIds){SupersonicUtils.put(mJsonSettings,ZONE_IDS,zoneIds);}

	public void setDeviceID(String id){SupersonicUtils.put(mJsonSettings,DEVICE_ID,id);}

	public void setCustomID(String id){SupersonicUtils.put(mJsonSettings,CUSTOM_ID,id);}

	public void setZoneID(String zoneId){SupersonicUtils.put(mJsonSettings,ZONE_ID,zoneId);}

	/**
	 * The cap is stored as a string, and getMaxVideos parses it back.
	 */
	public void setMaxVideos(int max){SupersonicUtils.put(mJsonSettings,MAX_VIDEOS_TO_PRESENT,String.valueOf(max));}

}
