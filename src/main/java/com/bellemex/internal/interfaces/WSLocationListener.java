package com.bellemex.internal.interfaces;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * A location listener that needs only the new locations; provider and status changes are
 * ignored.
 */
public abstract class WSLocationListener implements LocationListener {

	/**
	 * Redeclared abstract so that every subclass has to handle new locations.
	 */
	@Override
	public abstract void onLocationChanged(Location location);

	/**
	 * Deprecated from API 29, where it is never called.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

}
