/*
 * Collects the query parameters of an ad-server request as string pairs in one shared map, keyed
 * by the constant names declared at the top. Setters check their input, skip or log what they
 * reject, and most return this so calls can be chained. Getters read the map back and, when a key
 * is unset, compute a fallback on each call: display metrics or the screen configuration of the
 * Activity behind appContext, the http.agent system property, Build.MODEL, the device ANDROID_ID,
 * or a fixed string or number. Custom parameters are held apart in a Hashtable. Subclasses share
 * the protected map and key constants, and getUrl returns whatever getAdserverURL yields.
 */
package com.evvario.mraid.adview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AdServerRequest implements AdServerRequestInterface {
	/**
	 * The only key constant that is public and static; it differs in case from parameter_openUDID,
	 * so the two name separate map entries.
	 */
	public final static String parameter_openudid    = "openudid";
	/**
	 * Protected, like parameter_zone, so subclasses can read or write these entries of the shared
	 * map directly.
	 */
	protected final String parameter_secret = "secret";
	protected final String parameter_zone   = "zone";
	private final String parameter_adtype = "adtype";
	private final String parameter_orientation = "orientation";
	private final String parameter_screenwidth = "screenwidth";
	private final String parameter_screenheight = "screenheight";
	private final String parameter_scale = "scale";
	private final String parameter_latitude = "latitude";
	private final String parameter_longitude = "longitude";
	private final String parameter_rad = "rad";
	private final String parameter_useragent = "useragent";
	private final String parameter_devicemodel = "devicemodel";
	private final String parameter_connection = "connection";
	private final String parameter_idx = "idx";
	private final String parameter_idx2 = "idx2";
	private final String parameter_gender = "gender";
	private final String parameter_minwidth = "minwidth";
	private final String parameter_maxwidth = "maxwidth";
	private final String parameter_widthoptional = "widthoptional";
	private final String parameter_minheight = "minheight";
	private final String parameter_maxheight = "maxheight";
	private final String parameter_heightoptional = "heightoptional";
	private final String parameter_align = "align";
	private final String parameter_close = "close";
	private final String parameter_browser = "browser";
	private final String parameter_sdkversion = "sdkversion";
	private final String parameter_age = "age";

	private final String parameter_country = "country";
	private final String parameter_region = "region";
	private final String parameter_city = "city";
	private final String parameter_area = "area";
	private final String parameter_zip = "zip";
	private final String parameter_carrier = "carrier";
	private final String parameter_income = "income";
	/**
	 * A separate map entry from parameter_openudid: setOpenUDID writes this key, while getOpenUDID
	 * reads the lowercase one.
	 */
	private final String parameter_openUDID = "openUDID";
	private final String parameter_AAID = "aaid";
	private final String parameter_limit_ad_tracking = "limit_ad_tracking";


	/**
	 * The orientation, screen-size, scale and max-size getters cast this to Activity, so their
	 * fallbacks need an Activity here; getOpenUDID needs only a Context for its content resolver.
	 */
	private Context appContext;

	public int sizeX=-1;
	public int sizeY=-1;

	public int timeout = 3000;

	/**
	 * ConcurrentHashMap rejects null values with a NullPointerException, which is why each setter
	 * checks for null before put; the synchronized blocks on this map also keep a getter's
	 * check-then-read of one key together.
	 */
	protected Map<String, String> parameters = new ConcurrentHashMap<String, String>();

	public AdServerRequest(Context context) {
		appContext = context;
	}

	/**
	 * Kept outside parameters and stored by reference; null until setCustomParameters is called.
	 */
	private Hashtable<String, String> customParameters;


	/**
	 * A null secret is logged and leaves any earlier secret in place; setZone behaves the same
	 * way.
	 */
	public AdServerRequest setSecret(String secret) {
		if(secret != null) {
			synchronized (parameters) {
			parameters.put(parameter_secret, secret);
			}
		} else {
			Log.e("MRAID", "secret="+secret+ " (valid: secret != null)");
			
		}	
		return this;
	}
	
	public AdServerRequest setZone(String zone) {
		if(zone != null) {
			synchronized (parameters) {
			parameters.put(parameter_zone, zone);
			}
		} else {
			Log.e("MRAID", "zone="+zone+ " (valid: zone != null)");
			
		}
		
		return this;
	}
	
	/**
	 * Unlike the other setters this returns void, so it cannot sit in the middle of a call chain.
	 */
	public void setAdtype(String adtype) {
		if(adtype != null) {
			synchronized (parameters) {
			parameters.put(parameter_adtype, adtype);
			}
		} else {
			Log.e("MRAID", "adtype="+adtype+ " (valid: adtype != null)");
			
		}
	}
	
	public AdServerRequest setOrientation(String orientation) {
		if(orientation != null) {
			synchronized (parameters) {
			parameters.put(parameter_orientation, orientation);
			}
		} else {
			Log.e("MRAID", "orientation="+orientation+" (valid: orientation != null)");
		}
		return this;
	}
	
	public AdServerRequest setScreenwidth(String screenwidth) {
			if(screenwidth != null) {
				synchronized (parameters) {
					parameters.put(parameter_screenwidth, screenwidth);
				}
			} else {
				Log.e("MRAID", "screenwidth="+screenwidth+" (valid: screenwidth != null)");
			}
		return this;
	}
	
	public AdServerRequest setScreenheight(String screenheight) {
			if(screenheight != null) {
				synchronized (parameters) {
					parameters.put(parameter_screenheight, screenheight);
				}
			} else {
				Log.e("MRAID", "screenheight="+screenheight+" (valid: screenheight != null)");
			}
		return this;
	}
	
	public AdServerRequest setScale(String scale) {
		if(scale != null) {
			synchronized (parameters) {
			parameters.put(parameter_scale, scale);
			}
		} else {
			// This one logs under the tag "ERROR" rather than "MRAID".
			Log.e("ERROR", "scale="+scale+" (valid: scale != null)");
		}
		return this;
	}
	
	/**
	 * A null latitude is ignored with no log. The text itself is stored, not the parsed double, so
	 * "48.10" is kept as "48.10".
	 */
	public AdServerRequest setLatitude(String latitude) {
		if(latitude != null) {
			// The -1000 start value lies outside the valid range, so text that fails to parse
			// keeps it and is rejected below: "abc" ends at -1000 and is only logged.
			double latitude_parameter = -1000;
			try {
				latitude_parameter = Double.parseDouble(latitude);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Bounds are inclusive: "90" and "-90" are stored, "90.5" is logged and any earlier
			// latitude stays.
			if(latitude_parameter >= -90 && latitude_parameter <= 90) {
				synchronized (parameters) {
				parameters.put(parameter_latitude, latitude);
				}
			} else {
				Log.e("MRAID", "latitude="+latitude+"  (valid: -90<=double<=90)");	
			}
		}
		return this;
	}
	
	public AdServerRequest setLongitude(String longitude) {
		if(longitude != null) {
			// Same sentinel scheme as setLatitude, but a parse failure is swallowed without a
			// stack trace, and the -1000 then fails the range check.
			double longitude_parameter = -1000;
			try {
				longitude_parameter = Double.parseDouble(longitude);
			} catch (Exception e) {}
			
			if(longitude_parameter >= -180 && longitude_parameter <= 180) {
				synchronized (parameters) {
				parameters.put(parameter_longitude, longitude);
				}
			} else {
				Log.e("MRAID", "longitude="+longitude+" (valid: -180<=double<=180)");
			}
		}
		return this;
	}
	
	public AdServerRequest setRad(String rad) {
	if(rad != null) {
			double rad_parameter = -1000;
			try {
				rad_parameter = Double.parseDouble(rad);
			} catch (Exception e) {}
			
			// Accepted with the same inclusive -180 to 180 bounds as longitude; for example "12.5"
			// is stored as given, "200" is logged.
			if(rad_parameter >= -180 && rad_parameter <= 180) {
				synchronized (parameters) {
				parameters.put(parameter_rad, rad);
				}
			} else {
				Log.e("MRAID", "rad="+rad+" (valid: -180<=double<=180)");
			}
	}
	return this;
	}

	/**
	 * From here the plain string setters drop a null silently with no log, and any earlier value
	 * under the key is kept.
	 */
	public AdServerRequest setUseragent(String useragent) {
		if(useragent != null) {
			synchronized (parameters) {
				parameters.put(parameter_useragent, useragent);
			}
		}
		return this;
	}
	
	public AdServerRequest setDevicemodel(String devicemodel) {
		if(devicemodel != null) {
			synchronized (parameters) {
				parameters.put(parameter_devicemodel, devicemodel);
			}
		}
		return this;
	}
	
	public AdServerRequest setConnection(String connection) {
		if(connection != null) {
			synchronized (parameters) {
				parameters.put(parameter_connection, connection);
			}
		}
		return this;
	}
	
	public AdServerRequest setOpenudid(String openudid) {
		if(openudid != null) {
			synchronized (parameters) {
				parameters.put(parameter_openudid, openudid);
			}
		}
		return this;
	}
	
	public AdServerRequest setIdx(String idx) {
		if(idx != null) {
			synchronized (parameters) {
				parameters.put(parameter_idx, idx);
			}
		}
		return this;
	}

	public AdServerRequest setIdx2(String idx2) {
		if(idx2 != null) {
			synchronized (parameters) {
				parameters.put(parameter_idx2, idx2);
			}
		}
		return this;
	}
	
	public AdServerRequest setGender(String gender) {
		if(gender != null) {
			synchronized (parameters) {
				parameters.put(parameter_gender, gender);
			}
		}
		return this;
	}
	
	public AdServerRequest setAge(String age) {
		if(age != null) {
			synchronized (parameters) {
				parameters.put(parameter_age, age);
			}
		}
		return this;
	}
	
	/**
	 * Null removes the key, so getMinwidth falls back to 1; zero or a negative number is logged
	 * and the previous value stays. For example 320 is stored as the text "320".
	 */
	public AdServerRequest setMinwidth(Integer minwidth) {
		if(minwidth != null) {
			if(minwidth > 0) {
				synchronized (parameters) {
					parameters.put(parameter_minwidth, String.valueOf(minwidth));
				}
			} else {
				Log.e("MRAID", "minwidth="+minwidth.toString()+" valid>0");
			}
		}  else {
			// This remove runs outside the synchronized block that the put uses.
			parameters.remove(parameter_minwidth);
		}		
		return this;
	}
	
	public AdServerRequest setMaxwidth(Integer maxwidth) {
		if(maxwidth != null) {
			if(maxwidth > 0) {
				synchronized (parameters) {
					parameters.put(parameter_maxwidth, String.valueOf(maxwidth));
				}
			} else {
				Log.e("MRAID", "maxwidth="+maxwidth.toString()+" valid>0");
			}
		}  else {
			parameters.remove(parameter_maxwidth);
		}	
		return this;
	}
	
	/**
	 * Always writes, with no null check; getWidthoptional returns the stored text or "true" when
	 * the key was never set.
	 */
	public AdServerRequest setWidthoptional(Boolean widthoptional) {
		synchronized (parameters) {
			parameters.put(parameter_widthoptional, String.valueOf(widthoptional));
			return this;
		}
	}
	
	public AdServerRequest setMinheight(Integer minheight) {
		if(minheight != null) {
			if(minheight > 0) {
				synchronized (parameters) {
					parameters.put(parameter_minheight, String.valueOf(minheight));
				}
			} else {
				Log.e("MRAID", "minheight="+minheight.toString()+" valid>0");
			}
		}  else {
			parameters.remove(parameter_minheight);
		}
		return this;
	}
	
	/**
	 * Same rules as setMinheight; removing the key makes getMaxheight fall back to the display
	 * height in pixels.
	 */
	public AdServerRequest setMaxheight(Integer maxheight) {
		if(maxheight != null) {
			if(maxheight > 0) {
				synchronized (parameters) {
					parameters.put(parameter_maxheight, String.valueOf(maxheight));
				}
			} else {
				Log.e("MRAID", "maxheight="+maxheight.toString()+" valid>0");
			}
		}  else {
			parameters.remove(parameter_maxheight);
		}
		return this;
	}

	/**
	 * Takes a primitive boolean, so the stored value is always "true" or "false".
	 */
	public AdServerRequest setHeightoptional(boolean heightoptional) {
		synchronized (parameters) {
			parameters.put(parameter_heightoptional, String.valueOf(heightoptional));
			return this;
		}
	}

	
	public AdServerRequest setAlign(String align) {
		if(align != null) {
			synchronized (parameters) {
				parameters.put(parameter_align, align);
			}
		}
		return this;
	}
	
	public AdServerRequest setBrowser(String browser) {
		if(browser != null) {
			synchronized (parameters) {
				parameters.put(parameter_browser, browser);
			}
		}
		return this;
	}
	
	public AdServerRequest setSDKVersion(String sdkversion) {
		if(sdkversion != null) {
			synchronized (parameters) {
				parameters.put(parameter_sdkversion, sdkversion);
			}
		}
		return this;
	}
	
	/**
	 * The argument named parameters shadows the field in this method, so the shared map is
	 * untouched; the Hashtable is kept by reference, not merged into it.
	 */
	public void setCustomParameters(Hashtable<String,String> parameters) {
		customParameters = parameters;
	}
	
	public AdServerRequest setCountry(String country) {
		if(country != null) {
			synchronized (parameters) {
				parameters.put(parameter_country, country);
			}
		}
		return this;
	}
	
	public AdServerRequest setRegion(String region) {
		if(region != null) {
			synchronized (parameters) {
				parameters.put(parameter_region, region);
			}
		}
		return this;
	}
	
	public AdServerRequest setCity(String city) {
		if(city != null) {
			synchronized (parameters) {
				parameters.put(parameter_city, city);
			}
		}
		return this;
	}
	
	public AdServerRequest setArea(String area) {
		if(area != null) {
			synchronized (parameters) {
				parameters.put(parameter_area, area);
			}
		}
		return this;
	}
	
	public AdServerRequest setZip(String zip) {
		if(zip != null) {
			synchronized (parameters) {
				parameters.put(parameter_zip, zip);
			}
		}
		return this;
	}	
	
	public AdServerRequest setCarrier(String carrier) {
		if(carrier != null) {
			synchronized (parameters) {
				parameters.put(parameter_carrier, carrier);
			}
		}
		return this;
	}
	
	public AdServerRequest setIncome(String income) {
		if(income != null) {
			synchronized (parameters) {
				parameters.put(parameter_income, income);
			}
		}
		return this;
	}

	public AdServerRequest setOpenUDID(String openUDID) {
		if(openUDID != null) {
			synchronized (parameters) {
				parameters.put(parameter_openUDID, openUDID);
			}
		}
		return this;
	}
	
 	/**
 	 * Stored under "aaid"; getAAID returns null until this is called with a non-null value.
 	 */
 	public AdServerRequest setAAID(String aaid) {
		if(aaid != null) {
			synchronized (parameters) {
				parameters.put(parameter_AAID, aaid);
			}
		}
		return this;
	}

	/**
	 * Written as "true" or "false"; getLimitAdTracking returns null until this has been called.
	 */
	public AdServerRequest setLimitAdTracking(boolean limitAdTracking) {
			synchronized (parameters) {
				parameters.put(parameter_limit_ad_tracking, String.valueOf(limitAdTracking));
			}
		return this;
	}
	
	public Hashtable<String, String> getCustomParameters() {
		return customParameters;
	}
	
	public String getSecret() {
		synchronized (parameters) {
		return parameters.get(parameter_secret);
	}
	}
	
	public String getZone() {
		synchronized (parameters) {
		return parameters.get(parameter_zone);
	}
	}
	
	public String getAdtype() {
		synchronized (parameters) {
		return parameters.get(parameter_adtype);
	}
	}
	
	/**
	 * A stored orientation string wins. Otherwise the current configuration decides: portrait
	 * gives "portrait", landscape gives "landscape", and any other value, such as
	 * ORIENTATION_UNDEFINED, gives "square".
	 */
	public String getOrientation() {
		synchronized (parameters) {
			String orient = "";
			if (parameters.get(parameter_orientation) != null) {
				orient = parameters.get(parameter_orientation);
			} else {
				int display_orientation = ((Activity) appContext)
						.getResources()
						.getConfiguration()
						.orientation;
				if (display_orientation == Configuration.ORIENTATION_PORTRAIT) {
					orient = "portrait";
				} else if (display_orientation == Configuration.ORIENTATION_LANDSCAPE) {
					orient = "landscape";
				} else {
					orient = "square";
				}
			}
			return orient;
		}
	}

	/**
	 * A stored string is parsed with Float.parseFloat, so "1080" gives 1080.0; otherwise
	 * widthPixels of the default display is read fresh on each call. The starting 0 is replaced on
	 * both branches.
	 */
	public Float getScreenwidth() {
		synchronized (parameters) {
			Float screenwidth_res = new Float(0);
			String screenwidth_parameter = parameters.get(parameter_screenwidth);
			if (screenwidth_parameter != null) {
				screenwidth_res = getFloatParameter(screenwidth_parameter,(float)0);
			} else {
				DisplayMetrics metrics = new DisplayMetrics();
				((Activity)appContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
				screenwidth_res = new Float(metrics.widthPixels);
			}
			return screenwidth_res;
		}
	}

	public Float getScreenheight() {
		synchronized (parameters) {
			Float screenHeight_res = new Float(0);
			String screenheight_parameter = parameters.get(parameter_screenheight);
			if (screenheight_parameter != null) {
				screenHeight_res = getFloatParameter(screenheight_parameter,(float)0);
			} else {
				DisplayMetrics metrics = new DisplayMetrics();
				((Activity)appContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
				screenHeight_res = new Float(metrics.heightPixels);
			}
			return screenHeight_res;
		}
	}

	/**
	 * With no stored scale this returns DisplayMetrics.density of the default display, read on
	 * each call rather than cached.
	 */
	public Float getScale() {
		synchronized (parameters) {
			Float scale_res = new Float(0);
			String scale_parameter = parameters.get(parameter_scale);
			if (scale_parameter != null) {
				scale_res = getFloatParameter(scale_parameter,(float)0);
			} else {
				DisplayMetrics metrics = new DisplayMetrics();
				((Activity)appContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
				scale_res = metrics.density;
			}
			return scale_res;
		}
	}
	
	/**
	 * No fallback: returns null when no valid latitude was set; getLongitude and getRad work the
	 * same way.
	 */
	public String getLatitude() {
		synchronized (parameters) {
			String latitude_parameter = null;
			if (parameters.get(parameter_latitude) != null) {
				latitude_parameter = parameters.get(parameter_latitude);
			}
			return latitude_parameter;
		}
	}

	public String getLongitude() {
		synchronized (parameters) {
			String longitude_parameter = null;
			if (parameters.get(parameter_longitude) != null) {
				longitude_parameter = parameters.get(parameter_longitude);
			}
			return longitude_parameter;
		}
	}
	
	public String getRad() {
		synchronized (parameters) {
			String rad_parameter = null;
			if (parameters.get(parameter_rad) != null) {
				rad_parameter = parameters.get(parameter_rad);
			}
			return rad_parameter;
		}
	}
	
	/**
	 * The stored value overrides the http.agent system property; when neither exists the result is
	 * null.
	 */
	public String getUseragent() {
		synchronized (parameters) {
			String useragent = System.getProperty("http.agent");
			if (parameters.get(parameter_useragent) != null) {
				useragent = parameters.get(parameter_useragent);
			} 
			return useragent;
		}
    }
	
	public String getDevicemodel() {
		synchronized (parameters) {
			String devicemodel = android.os.Build.MODEL;
			if (parameters.get(parameter_devicemodel) != null) {
				devicemodel = parameters.get(parameter_devicemodel);
			} 
			return devicemodel;
		}
    }
	
	/**
	 * With no stored value this returns a fixed placeholder sentence, not null.
	 */
	public String getConnection() {
		synchronized (parameters) {
			String connection = "connection type not supported yet";
			if (parameters.get(parameter_connection) != null) {
				connection = parameters.get(parameter_connection);
			} 
			return connection;
		}
    }
	
	/**
	 * Reads only the lowercase openudid key written by setOpenudid; when it is unset, the device
	 * ANDROID_ID from Settings.Secure is looked up on each call.
	 */
	public String getOpenUDID() {
		synchronized (parameters) {
			String openudid = "";
			if (parameters.get(parameter_openudid) != null) {
				openudid = parameters.get(parameter_openudid);
			} else {
				openudid = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			return openudid;
		}
	}
	
	public String getIdx() {
		synchronized (parameters) {
			return parameters.get(parameter_idx);
		}
	}

	public String getIdx2() {
		synchronized (parameters) {
			return parameters.get(parameter_idx2);
		}
	}
	
	public String getGender() {
		synchronized (parameters) {
			return parameters.get(parameter_gender);
		}
	}
	
	public String getAge() {
		synchronized (parameters) {
			return parameters.get(parameter_age);
		}
	}
	
	/**
	 * Unset gives 1. A stored value came from setMinwidth as the text of a positive Integer, so it
	 * parses; text a subclass puts in directly must be a valid int or parsing throws.
	 */
	public Integer getMinwidth() {
		synchronized (parameters) {
			Integer minwidth_res = new Integer(0);
			String minwidth_parameter = parameters.get(parameter_minwidth);
			if (minwidth_parameter != null) {
				minwidth_res = getIntParameter(minwidth_parameter,0);
			} else {
				minwidth_res = new Integer(1);
			}
			return minwidth_res;
		}
	}
	
	/**
	 * Unset gives widthPixels of the default display, so the width range defaults to 1 up to the
	 * full screen width; getMaxheight does the same with heightPixels.
	 */
	public Integer getMaxwidth() {
		synchronized (parameters) {
			Integer maxwidth_res = new Integer(0);
			String maxwidth_parameter = parameters.get(parameter_maxwidth);
			if (maxwidth_parameter != null) {
				maxwidth_res = getIntParameter(maxwidth_parameter,0);
			} else {
				DisplayMetrics metrics = new DisplayMetrics();
				((Activity)appContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
				maxwidth_res = new Integer(metrics.widthPixels);
			}
			return maxwidth_res;
		}
	}
	
	public String getWidthoptional() {
		synchronized (parameters) {
			String widthoptional_res = "true";
			if (parameters.get(parameter_widthoptional) != null) {
				widthoptional_res = parameters.get(parameter_widthoptional);
			}
			return widthoptional_res;
		}
	}
	
	public Integer getMinheight() {
		synchronized (parameters) {
			Integer minheight_res = new Integer(0);
			String minheight_parameter = parameters.get(parameter_minheight);
			if (minheight_parameter != null) {
				minheight_res = getIntParameter(minheight_parameter,0);
			} else {
				minheight_res = new Integer(1);
			}
			return minheight_res;
		}
	}
	
	public Integer getMaxheight() {
		synchronized (parameters) {
			Integer maxheight_res = new Integer(0);
			String maxheight_parameter = parameters.get(parameter_maxheight);
			if (maxheight_parameter != null) {
				maxheight_res = getIntParameter(maxheight_parameter,0);
			} else {
				DisplayMetrics metrics = new DisplayMetrics();
				((Activity)appContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
				maxheight_res = new Integer(metrics.heightPixels);
			}
			return maxheight_res;
		}
	}
	
	public String getHeighthoptional() {
		synchronized (parameters) {
			String heightoptional_res = "true";
			if (parameters.get(parameter_heightoptional) != null) {
				heightoptional_res = parameters.get(parameter_heightoptional);
			}
			return heightoptional_res;
		}
	}
	
	public String getAlign() {
		synchronized (parameters) {
			String align_res = "center";
			if (parameters.get(parameter_align) != null) {
				align_res = parameters.get(parameter_align);
			}
			return align_res;
		}
	}
	
	/**
	 * Nothing in this class writes parameter_close, so this returns "false" unless a subclass puts
	 * the key into the protected map.
	 */
	public String getClose() {
		synchronized (parameters) {
			String close = "false";
			if (parameters.get(parameter_close) != null) {
				close = parameters.get(parameter_close);
			} 
			return close;
		}
    }
	
	public String getBrowser() {
		synchronized (parameters) {
			String browser = "app";
			if (parameters.get(parameter_browser) != null) {
				browser = parameters.get(parameter_browser);
			} 
			return browser;
		}
    }
	
	public String getSDKVersion() {
		synchronized (parameters) {
			String sdkversion = "SDK version unknown";
			if (parameters.get(parameter_sdkversion) != null) {
				sdkversion = parameters.get(parameter_sdkversion);
			} 
			return sdkversion;
		}
    }

	/**
	 * Calls getAdserverURL twice, locking on the object returned by the first call while taking
	 * the second.
	 */
	public String getUrl() {
		synchronized (getAdserverURL()) {
			return getAdserverURL();
		}
	}

	/**
	 * Returns the default only for null input; any other text goes through Integer.parseInt, which
	 * throws NumberFormatException for text like "12px". Every caller here passes a non-null
	 * string.
	 */
	private Integer getIntParameter(String intValue, Integer defaultValue) {
		Integer intParameter = defaultValue;
		if (intValue != null) intParameter = Integer.parseInt(intValue);
		return intParameter;
	}
	
	/**
	 * Same contract as getIntParameter, using Float.parseFloat, so "1.5" gives 1.5 and non-numeric
	 * text throws NumberFormatException.
	 */
	private Float getFloatParameter(String floatValue, Float defaultValue) {
		Float floatParameter = defaultValue;
		if (floatValue != null) floatParameter = Float.parseFloat(floatValue);
		return floatParameter;
	}
	
	/**
	 * These location and profile getters have no fallback and return null until their setter has
	 * stored a value.
	 */
	public String getCountry() {
		synchronized (parameters) {
			String country_parameter = null;
			if (parameters.get(parameter_country) != null) {
				country_parameter = parameters.get(parameter_country);
			}
			return country_parameter;
		}
	}
	
	public String getRegion() {
		synchronized (parameters) {
			String region_parameter = null;
			if (parameters.get(parameter_region) != null) {
				region_parameter = parameters.get(parameter_region);
			}
			return region_parameter;
		}
	}
	
	public String getCity() {
		synchronized (parameters) {
			String city_parameter = null;
			if (parameters.get(parameter_city) != null) {
				city_parameter = parameters.get(parameter_city);
			}
			return city_parameter;
		}
	}
		
	public String getArea() {
		synchronized (parameters) {
			String area_parameter = null;
			if (parameters.get(parameter_area) != null) {
				area_parameter = parameters.get(parameter_area);
			}
			return area_parameter;
		}
	}
	
	public String getZip() {
		synchronized (parameters) {
			String zip_parameter = null;
			if (parameters.get(parameter_zip) != null) {
				zip_parameter = parameters.get(parameter_zip);
			}
			return zip_parameter;
		}
	}
	
	public String getCarrier() {
		synchronized (parameters) {
			String carrier_parameter = null;
			if (parameters.get(parameter_carrier) != null) {
				carrier_parameter = parameters.get(parameter_carrier);
			}
			return carrier_parameter;
		}
	}
	
	public String getIncome() {
		synchronized (parameters) {
			String income_parameter = null;
			if (parameters.get(parameter_income) != null) {
				income_parameter = parameters.get(parameter_income);
			}
			return income_parameter;
		}
	}
	
	public String getAAID(){
		synchronized (parameters) {
			String income_parameter = null;
			if (parameters.get(parameter_AAID) != null) {
				income_parameter = parameters.get(parameter_AAID);
			}
			return income_parameter;
		}
	}

	public String getLimitAdTracking(){
		synchronized (parameters) {
			String limitAdTracking_parameter = null;
			if (parameters.get(parameter_limit_ad_tracking) != null) {
				limitAdTracking_parameter = parameters.get(parameter_limit_ad_tracking);
			}
			return limitAdTracking_parameter;
		}
	}

}
