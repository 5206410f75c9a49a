/*
 * Keeps one process-wide installation id, stored as a small JSON object in SharedPreferences, and
 * reports it with app details to the host held by ZallavioDB. initialize loads or generates the id
 * and then posts it if a network is up. getCurrentInstallation lazily loads an already stored id.
 * The save and token calls build a PostURL and hand it to HttpPostTask, whose callback arrives
 * later on the main thread. ZallavioDB.initialize must run first, because every path reads its
 * context or host.
 */
package com.zallavio.qiiwidb;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.zallavio.qiiwidb.net.AsyncTaskCompleteListener;
import com.zallavio.qiiwidb.net.HttpPostTask;
import com.zallavio.qiiwidb.net.PostURL;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ZallavioInstallation {
	/**
	 * SharedPreferences file and key under which the id is stored as JSON with one installationId
	 * field.
	 */
	private static final String currentInstallationFileName = "ZallavioDBGeoKingCurrentInstallationFileName";
	private static final String currentInstallationDataKey = "currentInstallation_1.0.0";
	
	public interface ZallavioInstallationLoadListener {
		void installationLoaded(boolean wasChanged);
	}
	
	/**
	 * Shared instance: initialize replaces it on every call, while getCurrentInstallation fills it
	 * only while it is null.
	 */
	private static ZallavioInstallation currentInstallation = null;
	
	private String installationId;

	public ZallavioInstallation(String dataV) {
		installationId = dataV;
	}
	
	public static ZallavioInstallation getCurrentInstallation() {
		// Only the first lookup reads storage and posts to the server; later calls return the
		// cached instance. Returns null when nothing is stored or the JSON cannot be parsed,
		// because this path never generates an id.
		if(currentInstallation == null) {
			SharedPreferences settings = ZallavioDB.getApplicationContext().getSharedPreferences(currentInstallationFileName, 0);
			String currentInstallationData = settings.getString(currentInstallationDataKey, null); 
			 
			if(currentInstallationData != null) {
				try {
					JSONObject jsonObject = new JSONObject(currentInstallationData);
					
					currentInstallation = new ZallavioInstallation(jsonObject.getString("installationId")); 
					
				} catch (JSONException e) {
					
				};
			}
			
			// The outcome is only logged, so callers of this getter never learn whether the server
			// accepted the save.
			if(currentInstallation != null && ZallavioDB.IsDataAvailable()) {
				currentInstallation.saveInBackground(new ZallavioInstallationLoadListener() {
					@Override
					public void installationLoaded(boolean wasChanged) {
						Log.e("GeoKing", "Was null but loaded: " + wasChanged);
					}
				});
			}
			
		}
		return currentInstallation;
	}
	
	/**
	 * Reuses the stored id if present, otherwise generates and persists a new one. The listener
	 * fires only if a network is available at this moment, so with no network the caller is never
	 * called back.
	 */
	public static void initialize(final ZallavioInstallationLoadListener listener) {
		SharedPreferences settings = ZallavioDB.getApplicationContext().getSharedPreferences(currentInstallationFileName, 0);
		String currentInstallationData = settings.getString(currentInstallationDataKey, null); 
		
		if(currentInstallationData != null) {
			try {
				JSONObject jsonObject = new JSONObject(currentInstallationData);
				
				currentInstallation = new ZallavioInstallation(jsonObject.getString("installationId")); 
				
			} catch (JSONException e) {
				
			};
		}
		else { 
			
			String device_id = Settings.Secure.getString(ZallavioDB.getApplicationContext().getContentResolver(), "android_id");
			
			String myId = null;
			
			Date d = new Date();
			
			try {
				
				// Each SHA1 call yields 40 hex characters, so the id is 80 characters long. The
				// two halves hash the same inputs in different orders, each with its own random
				// value in the range 0 to 1000.
				myId = SHA1(device_id + d.getTime() + d.toString() + Math.random() * 1000) + SHA1(d.getTime() + d.toString() + Math.random() * 1000 + device_id);
				
			} catch (NoSuchAlgorithmException e) { }
			catch (UnsupportedEncodingException e) { }
			
			try {
				JSONObject jsonGround = new JSONObject();
				jsonGround.put("installationId", myId);
							
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(currentInstallationDataKey, jsonGround.toString());
				// commit writes synchronously, so the id is on disk before the instance is created
				// and sent.
				editor.commit();
				
			} catch (JSONException e1) {
				
			}
		    currentInstallation = new ZallavioInstallation(myId);
		}
		
		if(ZallavioDB.IsDataAvailable()) {
			currentInstallation.saveInBackground(listener);
		}
		
	}
	
	/**
	 * Posts the id, language code, app version and platform tag. The listener gets true only when
	 * the reply is JSON with no error key and with code equal to 1. Any other reply gives false,
	 * including a non-JSON body such as the exception text HttpPostTask returns on network
	 * failure.
	 */
	public void saveInBackground(final ZallavioInstallationLoadListener listener) {
		PostURL url = new PostURL();
		url.Url = "https://" + ZallavioDB.getHostName() + "/save-install.php";
		url.Params = new ArrayList<NameValuePair>();
		
		String version = "?";
		
		try {
			PackageInfo pInfo = ZallavioDB.getApplicationContext().getPackageManager().getPackageInfo(ZallavioDB.getApplicationContext().getPackageName(), 0);
			version = pInfo.versionName;
			
		} catch (PackageManager.NameNotFoundException e) {}
		
		
		url.Params.add(new BasicNameValuePair("device_id", getInstallationId()));
		url.Params.add(new BasicNameValuePair("device_locale", Locale.getDefault().getLanguage()));
		url.Params.add(new BasicNameValuePair("app_version", version));
		url.Params.add(new BasicNameValuePair("device_type", "ANDROID"));
		
		HttpPostTask saveTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {

			@Override
			public void onTaskComplete(String result, String url) {
				
				try {
					JSONObject jsonResults = new JSONObject(result);
					
					if(!jsonResults.has("error")) {
						if(jsonResults.has("code") && jsonResults.getInt("code") == 1) {
							listener.installationLoaded(true);
						}
						else {
							listener.installationLoaded(false);
						}
					}
					else {
						// There was an error.
						listener.installationLoaded(false);
					}
				}
				catch(JSONException e) {
					// Error
					listener.installationLoaded(false);
				}
				
			}
			
		});
		 
		saveTask.execute(url);
		
	
	}
	
	/**
	 * Fire-and-forget: the reply is ignored, and nothing is sent or retried when no network is up.
	 * Here the id is sent under the key i, not device_id.
	 */
	public void saveGCMId(final String GCMId) {
		if(ZallavioDB.IsDataAvailable()) {
			PostURL url = new PostURL();
			url.Url = "https://" + ZallavioDB.getHostName() + "/register-gcm-token.php";
			url.Params = new ArrayList<NameValuePair>();
			
			url.Params.add(new BasicNameValuePair("i", getInstallationId()));
			url.Params.add(new BasicNameValuePair("gcm_token", GCMId));
			
			HttpPostTask saveTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
	
				@Override
				public void onTaskComplete(String result, String url) {
				}
				
			});
			
			saveTask.execute(url);
		}
			
	}
	
	/**
	 * Mirrors saveGCMId against the unregister endpoint, with the same silent skip when offline.
	 */
	public void removeGCMId(final String GCMId) {
		if(ZallavioDB.IsDataAvailable()) {
			PostURL url = new PostURL();
			url.Url = "https://" + ZallavioDB.getHostName() + "/unregister-gcm-token.php";
			url.Params = new ArrayList<NameValuePair>();
			
			url.Params.add(new BasicNameValuePair("i", getInstallationId()));
			url.Params.add(new BasicNameValuePair("gcm_token", GCMId));
			
			HttpPostTask saveTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
	
				@Override
				public void onTaskComplete(String result, String url) {
				}
				
			});
			
			saveTask.execute(url);
		}
			
	}
	
	public String getInstallationId() {
		return installationId;
	}
	
	/**
	 * Writes each byte as two lowercase hex digits, high nibble first; the do-while runs exactly
	 * twice. For byte 0xA3, stored as -93, b >>> 4 acts on the sign-extended int, and masking with
	 * 0x0F leaves 0xA, giving a. The low nibble 0x3 then gives 3, so the output is a3.
	 */
	private static String convertToHex(byte[] data) { 
        StringBuffer buf = new StringBuffer();
        for (byte b : data) { 
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do { 
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while(++two_halfs < 2); 
        } 
        return buf.toString();
    } 
	
	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException 
    {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        // ISO-8859-1 encodes every char as one byte, so text.length() equals the byte count passed
        // to update.
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
    }
}
