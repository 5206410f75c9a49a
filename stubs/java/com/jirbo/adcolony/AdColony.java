/* Stand-in for the AdColony Android SDK 2.x AdColony (the real SDK can't be had here): each configured zone has one ad ready unless set to no fill, and gets the next after each play. */
package com.jirbo.adcolony;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.AdScreen;

/**
 * The AdColony SDK. Listener calls are posted on the main looper; videos play over the activity
 * last given to configure or resume.
 */
public class AdColony {

	// The real reward of a zone is set on AdColony's dashboard; here every zone grants one
	private static final int REWARD_AMOUNT = 1;

	private static boolean noFill;
	private static Activity activity;
	private static String deviceId;
	private static String customId;
	private static List<String> zones = new ArrayList<String>();
	private static final Set<String> readyZones = new HashSet<String>();
	private static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<AdColonyV4VCListener>();
	private static final List<AdColonyAdAvailabilityListener> availabilityListeners = new ArrayList<AdColonyAdAvailabilityListener>();

	/**
	 * For tests: while set, no zone has an ad; the change is announced to the availability
	 * listeners.
	 */
	public static void setNoFill(boolean noFill) {
		AdColony.noFill = noFill;
		loadZones();
	}

	public static void setDeviceID(String id) {
		deviceId = id;
	}

	public static void setCustomID(String id) {
		customId = id;
	}

	/**
	 * Each zone id is one zone; without an app id there are none. The zones' ads are loaded and
	 * announced to the availability listeners.
	 */
	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
		AdColony.activity = activity;
		zones = appId == null || appId.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(zoneIds));
		loadZones();
	}

	public static void addV4VCListener(AdColonyV4VCListener listener) {
		v4vcListeners.add(listener);
	}

	public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
		availabilityListeners.add(listener);
	}

	public static void resume(Activity activity) {
		AdColony.activity = activity;
	}

	/**
	 * Nothing runs in the background here, so there is nothing to pause.
	 */
	public static void pause() {
	}

	static String defaultZone() {
		return zones.isEmpty() ? null : zones.get(0);
	}

	static boolean isReady(String zoneId) {
		return readyZones.contains(zoneId);
	}

	static void play(AdColonyV4VCAd ad, AdColonyAdListener listener) {
		post(() -> {
			if (!readyZones.remove(ad.zoneId)) {
				ad.noFill = true;
				if (listener != null) {
					listener.onAdColonyAdAttemptFinished(ad);
				}
				return;
			}
			Dialog dialog = AdScreen.create(activity, "AdColony rewarded video" + (customId != null ? " for " + customId : ""));
			dialog.setOnCancelListener(d -> ad.canceled = true);
			dialog.setOnDismissListener(d -> {
				if (!ad.canceled) {
					ad.shown = true;
					for (AdColonyV4VCListener l : new ArrayList<AdColonyV4VCListener>(v4vcListeners)) {
						l.onAdColonyV4VCReward(new AdColonyV4VCReward(true, REWARD_AMOUNT));
					}
				}
				if (listener != null) {
					listener.onAdColonyAdAttemptFinished(ad);
				}
				loadZones();
			});
			dialog.show();
			if (listener != null) {
				listener.onAdColonyAdStarted(ad);
			}
		});
	}

	// Gives every zone an ad unless there is no fill, and tells the availability listeners
	private static void loadZones() {
		post(() -> {
			for (String zone : zones) {
				if (noFill) {
					readyZones.remove(zone);
				} else {
					readyZones.add(zone);
				}
				for (AdColonyAdAvailabilityListener l : new ArrayList<AdColonyAdAvailabilityListener>(availabilityListeners)) {
					l.onAdColonyAdAvailabilityChange(!noFill, zone);
				}
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
