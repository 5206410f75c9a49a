/*
 * Obtains device location for one listener. requestLocationUpdate first tries the last known fix
 * from GPS, then from the network provider. It then registers for periodic updates on the provider
 * it found, or else on the best enabled provider for coarse, low-power criteria. Finally it passes
 * any last known fix to the listener set with setLocationListener. Later updates come through an
 * internal listener that forwards only non-null locations.
 */
package com.bellemex.internal.managers;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.bellemex.internal.interfaces.WSLocationListener;

public final class WSLocationManager {

	public static final String TAG = WSLocationManager.class.getSimpleName();

	/**
	 * 600000 ms is ten minutes between updates; the distance below is in meters, so one kilometre.
	 */
	private static final long LOCATION_MIN_UPDATE_TIME = 600000;
	private static final long LOCATION_MIN_UPDATE_DISTANCE = 1000;

	private Context locationContext;
	private LocationManager locationManager;
	private WSLocationListener wsLocationListener;

	private Criteria criteria;

	/**
	 * Stays the same object for the life of the manager, so removeUpdates in cancelLocationUpdates
	 * unregisters what requestLocationUpdate registered.
	 */
	private WSLocationListener locationUpdateListener = new WSLocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (wsLocationListener != null && location != null) {
				wsLocationListener.onLocationChanged(location);
			}
		}
	};

	public WSLocationManager(Context context) {
		locationContext = context;
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
	}

	/**
	 * Requests periodic location updates from the GPS or network provider, or
	 * else from the provider that best meets the criteria, and reports the
	 * last known location if there is one.
	 */
	public void requestLocationUpdate() {

		Location firedLocation = null;

		locationManager = (LocationManager) locationContext.getSystemService(Context.LOCATION_SERVICE);

		if (locationManager == null) {
			return;
		}

		String provider = null;

		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (gpsEnabled) {
			try {
				firedLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// provider is set whenever the call does not throw, even if the fix it returned is
				// null.
				provider = LocationManager.GPS_PROVIDER;
			} catch (Exception gpsException) {
			}
		}

		if (firedLocation == null && networkEnabled) {
			try {
				firedLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				provider = LocationManager.NETWORK_PROVIDER;
			} catch (Exception networkException) {
			}
		}

		if (provider == null) {
			// Used only when neither named provider was queried; with true, getBestProvider
			// considers enabled providers only, and a null result means no updates are requested.
			provider = locationManager.getBestProvider(criteria, true);
		}

		if (provider != null) {
			// Removing the earlier registration first keeps repeated calls from registering the
			// same listener more than once.
			cancelLocationUpdates();
			locationManager.requestLocationUpdates(provider, LOCATION_MIN_UPDATE_TIME, LOCATION_MIN_UPDATE_DISTANCE,
					locationUpdateListener);
		}

		if (firedLocation != null && wsLocationListener != null) {
			wsLocationListener.onLocationChanged(firedLocation);
		}

	}

	/**
	 * Cancels the location update requests
	 */
	public void cancelLocationUpdates() {

		if (locationManager != null) {
			locationManager.removeUpdates(locationUpdateListener);
		}
	}

	public void setLocationListener(WSLocationListener locationListener) {
		wsLocationListener = locationListener;
	}

}
