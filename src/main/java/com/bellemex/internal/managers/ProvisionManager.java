/*
 * Fetches provisioning settings for the SDK from a remote endpoint and caches the parsed values in
 * memory. One shared instance, built by sharedInstance, tracks a ProvisionState. provision moves
 * it to IN_PROGRESS and starts a background HTTP task. parseJson stores the session key, key index
 * and SDK flag and sets DONE or FAILED. Back on the main thread, the task notifies registered
 * listeners only when the state is DONE, and readers such as getSessionCryptoKey return null until
 * a response has stored values.
 */
package com.bellemex.internal.managers;

import android.os.AsyncTask;

import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.interfaces.ProvisionCompletionListener;
import com.bellemex.internal.util.IOUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ProvisionManager {

	private static final String URL_PARAMETER_APP_ID = "appId";
	private static final String URL_PARAMETER_APP_VERSION = "appVersion";
	private static final String URL_PARAMETER_OS_PLATFORM = "platform";
	private static final String URL_PARAMETER_SDK_VERSION = "sdkVer";

	private static final String SDK_ENABLED = "isSDKEnabled";
	private static final String SESSION_CRYPTO_KEY = "sessionCryptoKey";
	private static final String SESSION_KEY_INDEX = "sessionKeyIndex";

	public enum ProvisionState {
		UNPROVISIONED, IN_PROGRESS, DONE, FAILED
	};

	private static final int MAX_PROVISION_COUNT = 10;
	private static final String BASE_URL = "https://engine.adserver.example/map/provisioning";

	/**
	 * Lazily created singleton; once it exists, the DeviceInfo passed on later sharedInstance
	 * calls is ignored.
	 */
	private static ProvisionManager self;
	private List<ProvisionCompletionListener> completeListenerList;
	private DeviceInfo deviceInfo = null;
	private ProvisionState provisionState = ProvisionState.UNPROVISIONED;
	/**
	 * Created on the first storeKey call, so it stays null until a response is parsed; readKey
	 * checks for that before reading.
	 */
	private HashMap<String, Object> provisionDataContainer;
	/**
	 * Counts provision calls that actually started a request; isMaxProvisionerTryReached compares
	 * it with MAX_PROVISION_COUNT and clears it.
	 */
	private int provisionTryCount = 0;
	private HttpManager httpManager;

	private ProvisionManager(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
		httpManager = new HttpManager();
		completeListenerList = new ArrayList<ProvisionCompletionListener>();
		provisionState = ProvisionState.UNPROVISIONED;
		provisionTryCount = 0;
	}
	
	public static ProvisionManager sharedInstance(DeviceInfo deviceInfo) {

		if (self == null) {
			self = new ProvisionManager(deviceInfo);
		}
		return self;
	}
	
	public String getSessionCryptoKey() {

		return (String) readKey(SESSION_CRYPTO_KEY);
	}
	
	public boolean isSdkEnabled() {

		Object readSdkEnabledVal = readKey(SDK_ENABLED);

		// Boolean.valueOf is true only for the text "true" in any letter case, so a stored "TRUE"
		// reads as enabled, "1" or "yes" as disabled, and a missing value as false.
		return readSdkEnabledVal == null ? false : Boolean.valueOf(readSdkEnabledVal.toString());
	}
	
	public String getSessionKeyIndex() {

		return (String) readKey(SESSION_KEY_INDEX);
	}
	
	public boolean isProvisioned() {

		return provisionState == ProvisionState.DONE;
	}
	
	public Object readKey(String key) {

		Object storedValue = null;
		if (provisionDataContainer != null) {
			storedValue = provisionDataContainer.get(key);
		}
		return storedValue;
	}
	
	public synchronized void addProvisionCompleteListener(ProvisionCompletionListener provisionCompletionListener) {

		if (completeListenerList != null) {
			completeListenerList.add(provisionCompletionListener);
		}
	}
	
	public synchronized void removeProvisionCompleteListener(ProvisionCompletionListener provisionCompletionListener) {

		if (completeListenerList != null && !completeListenerList.isEmpty()) {
			completeListenerList.remove(provisionCompletionListener);
		}
	}
	
	public void provision() {

		// Starts a request only from UNPROVISIONED or FAILED, so calls made while IN_PROGRESS or
		// DONE do nothing and are not counted as tries.
		if (provisionState == ProvisionState.UNPROVISIONED || provisionState == ProvisionState.FAILED) {
			// The state is set before the task starts, so a second call made before the task
			// finishes is rejected by the check above.
			provisionState = ProvisionState.IN_PROGRESS;
			new ProvisionSDKTask().execute(createProvisionUrl());
			provisionTryCount++;
		}
	}
	
	public boolean isMaxProvisionerTryReached() {

		boolean reset = false;
		// Reaching the limit returns true once and resets the count to zero: after 10 started
		// tries it returns true, then false on the next call until ten more tries have run.
		if (provisionTryCount >= MAX_PROVISION_COUNT) {
			provisionTryCount = 0;
			reset = true;
		}
		return reset;
	}
	
	public ProvisionState getProvisionState() {

		return provisionState;
	}

	/**
	 * Joins the DeviceInfo values as returned, in the order appId, appVersion, platform, sdkVer.
	 */
	private String createProvisionUrl() {

		return BASE_URL + "?" + URL_PARAMETER_APP_ID + "=" + deviceInfo.getDeviceAppId() + "&"
				+ URL_PARAMETER_APP_VERSION + "=" + deviceInfo.getDeviceAppVersion() + "&"
				+ URL_PARAMETER_OS_PLATFORM + "=" + deviceInfo.getDeviceOSPlatfrom() + "&"
				+ URL_PARAMETER_SDK_VERSION + "=" + "4.4.0";
	}

	/**
	 * Runs the request on a background thread and reports back on the main thread, where
	 * onPostExecute reads the state that doInBackground and parseJson left.
	 */
	private class ProvisionSDKTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {

			try {
				byte[] response = httpManager.getResponseFromHttpRequest(params[0], null);
				if (response != null) {
					parseJson(IOUtils.convertByteArraytoString(response));
				}
			} catch (Exception e) {
				// Any exception from the request or the parse leaves the state FAILED, which lets
				// a later provision call retry.
				provisionState = ProvisionState.FAILED;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Listeners hear only about success; a FAILED result notifies no one.
			if (provisionState == ProvisionState.DONE) {
				provisionCompleted();
			}
		}
	}

	private void parseJson(String jsonResponse) {

		try {
			JSONObject rawProvisionObject = new JSONObject(jsonResponse);

			String rawSDKEnabled = rawProvisionObject.optString("sdkEnabled");
			if (rawSDKEnabled != null) {
				storeKey(SDK_ENABLED, rawSDKEnabled);
			}

			// Session values are stored only when "sessionInfo" is present as a JSON object,
			// because optJSONObject returns null otherwise.
			JSONObject rawSessionInfo = rawProvisionObject.optJSONObject("sessionInfo");

			if (rawSessionInfo != null) {
				String rawSessionCryptoKey = rawSessionInfo.optString("key");
				if (rawSessionCryptoKey != null) {
					storeKey(SESSION_CRYPTO_KEY, rawSessionCryptoKey);
				}

				String rawSessionKeyIndex = rawSessionInfo.optString("keyIndex");
				if (rawSessionKeyIndex != null) {
					storeKey(SESSION_KEY_INDEX, rawSessionKeyIndex);
				}
			}
			// DONE is set only after every value has been stored, so onPostExecute never sees a
			// partly filled container.
			provisionState = ProvisionState.DONE;
		} catch (Exception e) {
			provisionState = ProvisionState.FAILED;
		}
	}

	private void storeKey(String key, Object value) {

		if (provisionDataContainer == null) {
			provisionDataContainer = new HashMap<String, Object>();
		}
		provisionDataContainer.put(key, value);
	}

	private void provisionCompleted() {

		// Listeners are called on a copy, so one can add or remove itself during
		// onProvisionComplete without disturbing this loop; the removal below empties only the
		// copy and leaves the registrations in place.
		List<ProvisionCompletionListener> completeListenerListForIterate = new ArrayList<ProvisionCompletionListener>();
		completeListenerListForIterate.addAll(completeListenerList);
		for (Iterator<ProvisionCompletionListener> completeListenerIterator = completeListenerListForIterate.iterator(); completeListenerIterator
				.hasNext();) {
			ProvisionCompletionListener completeListener = completeListenerIterator.next();
			completeListener.onProvisionComplete();
			completeListenerIterator.remove();
		}
	}

}
