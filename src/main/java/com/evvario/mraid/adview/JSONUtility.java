/*
 * Builds the JSON request body sent to the ad server, and turns the server's reply into a held
 * response object that the getters read from. getJSONParameters gathers values from the request
 * parameters into nested maps and serializes them with Gson. parseJSONResponse stores the parsed
 * reply in adserverResponse. checkAndProcessNOAD then swaps in a "noad" placeholder when nothing
 * usable was stored, and fires the reply's pixel request for no-ad results. The getters and
 * isAdMobResponse read that shared field, so parseJSONResponse has to run before any of them.
 */
package com.evvario.mraid.adview;

import android.util.Log;

import com.evvario.mraid.adview.AdServerResponse.AdConfig;
import com.evvario.mraid.adview.AdServerResponse.Track;
import com.evvario.mraid.adview.ContentManager.ContentParameters;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class JSONUtility implements JSONUtilityInterface{

	/**
	 * Holds the reply stored by parseJSONResponse and stays null until that method first runs.
	 */
	private MadsJSONResponseAdServer adserverResponse;

	@Override
	public String getAd()
	{
		// Delegates to the stored reply, as do the three getters below.
		return adserverResponse.getAd();
	}

	@Override
	public String getStatus()
	{
		return adserverResponse.getStatus();
	}

	@Override
	public AdConfig getConfig()
	{
		return adserverResponse.getConfig();
	}

	@Override
	public Track getTrack()
	{
		return adserverResponse.getTrack();
	}

	@Override
	public boolean isAdMobResponse()
	{
		// True only when the reply's type is exactly "thirdparty" and its network exactly "AdMob";
		// both comparisons are case-sensitive, so a network of "admob" gives false.
		if (adserverResponse.getType().equals("thirdparty"))
		{
			if (adserverResponse.getNetwork().equals("AdMob"))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns "json=" followed by the Gson text of one map whose keys channel, zone, response, ad,
	 * device, user, adspace, versions and an optional custom each hold a nested map; if
	 * serialization throws, the result is "json=null".
	 */
	@Override
	public String getJSONParameters(ContentParameters cp, String userAgent, String connection) {
		// Builds the request data for the adserver
		HashMap<String, String> channel = new HashMap<String, String>();
		channel.put("type", "app");
		channel.put("id", "12345");

		HashMap<String, String> zone = new HashMap<String, String>();
		zone.put("id", cp.adserverRequest.getZone());
		zone.put("secret", cp.adserverRequest.getSecret());

		HashMap<String, Object> response = new HashMap<String, Object>();
		response.put("type", "json");
		response.put("version", 1);
		response.put("template", "mraid");

		HashMap<String, String> ad = new HashMap<String, String>();
		ad.put("type", "live");
		ad.put("format", cp.adserverRequest.getAdtype());

		HashMap<String, Object> screen = new HashMap<String, Object>();
		screen.put("orientation", cp.adserverRequest.getOrientation());
		screen.put("width", new Float(cp.adserverRequest.getScreenwidth()));
		screen.put("height", new Float(cp.adserverRequest.getScreenheight()));

		HashMap<String, String> location = new HashMap<String, String>();
		location.put("lat", cp.adserverRequest.getLatitude());
		location.put("long", cp.adserverRequest.getLongitude());
		location.put("rad", cp.adserverRequest.getRad());

		HashMap<String, Object> device = new HashMap<String, Object>();
		device.put("useragent", userAgent);
		device.put("model", cp.adserverRequest.getDevicemodel());
		// A null connection is sent as the fixed text below rather than left out.
		if (connection!= null)
		{
			device.put("connection", connection);
		}
		else
		{
			device.put("connection", "Unknown connection type");
		}
		device.put("screen", screen);
		device.put("location", location);

		// Sets the advertising identifiers
		HashMap<String, String> ids = new HashMap<String, String>();
		ids.put("aaid", cp.adserverRequest.getAAID());
		if (cp.adserverRequest.getIdx() != null) ids.put("idx", cp.adserverRequest.getIdx());
		if (cp.adserverRequest.getIdx2() != null) ids.put("idx2", cp.adserverRequest.getIdx2());

		HashMap<String, Object> user = new HashMap<String, Object>();
		user.put("limit_ad_tracking", cp.adserverRequest.getLimitAdTracking());
		if (cp.adserverRequest.getGender() != null) user.put("gender", cp.adserverRequest.getGender());
		if (cp.adserverRequest.getAge() != null) user.put("age", cp.adserverRequest.getAge());
		user.put("ids", ids);

		// Sets other user data
		if (cp.adserverRequest.getCity() != null) ids.put("city", cp.adserverRequest.getCity());
		if (cp.adserverRequest.getCountry() != null) ids.put("country", cp.adserverRequest.getCountry());
		if (cp.adserverRequest.getIncome() != null) ids.put("income", cp.adserverRequest.getIncome());
		if (cp.adserverRequest.getCarrier() != null) ids.put("operator", cp.adserverRequest.getCarrier());

		HashMap<String, Object> width = new HashMap<String, Object>();
		// The int cast drops any fraction, so if the getter yields 300.9 the request carries 300.
		width.put("min", new Integer((int) cp.adserverRequest.getMinwidth()));
		width.put("max", new Integer((int) cp.adserverRequest.getMaxwidth()));
		width.put("optional", cp.adserverRequest.getWidthoptional());

		HashMap<String, Object> height = new HashMap<String, Object>();
		height.put("min", new Integer((int) cp.adserverRequest.getMinheight()));
		height.put("max", new Integer((int) cp.adserverRequest.getMaxheight()));
		height.put("optional", cp.adserverRequest.getHeighthoptional());

		HashMap<String, Object> adspace = new HashMap<String, Object>();
		adspace.put("align", cp.adserverRequest.getAlign());
		adspace.put("close", cp.adserverRequest.getClose());
		adspace.put("browser", cp.adserverRequest.getBrowser());
		adspace.put("width", width);
		adspace.put("height", height);

		// Custom parameters and location tags
		HashMap<String, String> tags = new HashMap<String, String>();
		if (cp.adserverRequest.getCustomParameters() != null) {
			Hashtable<String, String> customParameters = cp.adserverRequest.getCustomParameters();
			for (Enumeration<String> e = customParameters.keys(); e.hasMoreElements(); ) {
				String currentKey = e.nextElement();
				String customParam = "";
				// Each value is encoded to UTF-8 bytes and decoded back; on an encoding error, or
				// a ClassCastException from a non-String value, the tag is still added but with an
				// empty value.
				try {
					customParam = new String(customParameters.get(currentKey).getBytes("UTF-8"), "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					customParam = "";
				}
				catch (ClassCastException ciex)
				{
					// keeps the empty value
				}
				tags.put(currentKey, customParam);
			}
		}
		// These location tags are written after the custom parameters, so they replace a custom
		// tag of the same name; a custom "city" of "x" is overwritten by the request's own city
		// value.
		if (cp.adserverRequest.getCountry() != null)
			tags.put("country", cp.adserverRequest.getCountry());
		if (cp.adserverRequest.getCity() != null)
			tags.put("city", cp.adserverRequest.getCity());
		if (cp.adserverRequest.getArea() != null)
			tags.put("area", cp.adserverRequest.getArea());
		if (cp.adserverRequest.getRegion() != null)
			tags.put("region", cp.adserverRequest.getRegion());
		if (cp.adserverRequest.getZip() != null)
			tags.put("zip", cp.adserverRequest.getZip());

		HashMap<String, Object> custom = null;
		// Sets the custom parameters if populated
		if (!tags.isEmpty()) {
			custom = new HashMap<String, Object>();
			custom.put("tags", tags);
		}

		HashMap<String, Object> versions = new HashMap<String, Object>();
		versions.put("sdk", cp.adserverRequest.getSDKVersion());
		versions.put("platform", "android");

		// Combine the above in a json data map for sending to the adserver
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("channel", channel);
		map.put("zone",zone);
		map.put("response", response);
		map.put("ad", ad);
		map.put("device", device);
		map.put("user", user);
		if (custom != null) {
			map.put("custom", custom);
		}
		map.put("adspace", adspace);
		map.put("versions", versions);

		Gson gson = new Gson();
		String data = null;
		try {
			data = gson.toJson(map);
		}catch (Exception e) {
			e.printStackTrace();
		}

		// The serialized map is sent as the value of a form field named json.
		String json = "json=" + data;
		return json;
	}

	/**
	 * Sets the advertisement response values and URLs within this object.
	 * @param data Plain text content to map to the object values
	 */
	@Override
	public void parseJSONResponse(String data) {
		Gson gson = new Gson();
		try {
			// A reply containing MADSNOAD anywhere counts as no ad: the field is cleared and the
			// exception thrown here goes to the catch below, which logs it and installs the
			// placeholder.
			if (data.contains("MADSNOAD"))
			{
				adserverResponse = null;
				throw new JsonParseException("Invalid zone data or new zone, please wait 10 minutes: " + data);
			}

			// Gson fills the holder by matching JSON keys to its field names; keys with no
			// matching field are ignored.
			adserverResponse = gson.fromJson(data, MadsJSONResponseAdServer.class);

			// Even a successfully parsed reply may carry status "noad", which this call handles.
			checkAndProcessNOAD();
		} catch (JsonParseException e) {
			Log.e("MRAID", "Zone ERROR: ", e);

			// adserverResponse may still hold the previous reply here, since a failed parse does
			// not clear it; a marker reply has cleared it, so it gets the no-ad placeholder.
			checkAndProcessNOAD();
		}
	}

	/**
	 * Guarantees adserverResponse is non-null afterwards. For a "noad" status in any letter case,
	 * it requests the reply's pixel URL on a new thread so the caller is not blocked; the HTTP
	 * response is discarded.
	 */
	public void checkAndProcessNOAD()
	{
		// If an invalid response serve up a NOAD result
		if (adserverResponse == null)
		{
			// The placeholder has no pixel, so this path always ends in the warning below.
			adserverResponse = new MadsJSONResponseAdServer();
			adserverResponse.setStatus("noad");
		}

		if (adserverResponse.getStatus().equalsIgnoreCase("noad"))
		{
			// Check if a pixel is available
			if (adserverResponse.getPixel() != null) {
				// Create a new non-UI Thread
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						DefaultHttpClient gvClient = new DefaultHttpClient();
						try {
							// The field is read when the thread runs, not when it is started, so a
							// reply stored by a later parse in between supplies the URL.
							gvClient.execute(new HttpGet(adserverResponse.getPixel()));
						} catch (IOException e) {
							// Network failures are only printed, and nothing retries.
							e.printStackTrace();
						}
					}
				});
				thread.start();
			}
			else
			{
				Log.w("MRAID", "No pixel to request for this NOAD situation");
			}
		}
	}

	/**
	 * Gson target for a reply: its field names are the JSON keys read, and any key missing from
	 * the reply leaves its field null.
	 */
	static class MadsJSONResponseAdServer
	{
		AdConfig config;
		Track track;
		String ad;
		String status;
		String type;
		String network;
		String pixel;

		public Track getTrack() {
			return track;
		}

		public void setTrack(Track track) {
			this.track = track;
		}

		public String getNetwork() {
			return network;
		}

		public void setNetwork(String network) {
			this.network = network;
		}

		String getPixel() {
			return pixel;
		}

		void setPixel(String pixel) {
			this.pixel = pixel;
		}

		public String getAd() {
			return ad;
		}

		public String getStatus() {
			return status;
		}

		public String getType() {
			return type;
		}

		public AdConfig getConfig() {
			return config;
		}

		public void setAd(String ad) {
			this.ad = ad;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public void setType(String type) {
			this.type = type;
		}

		public void setConfig(AdConfig config) {
			this.config = config;
		}
	}
}
