/*
 * Describes the coarse location capability, id 1. Besides the ACCESS_COARSE_LOCATION grant, it
 * needs the network location feature on the device and the network provider switched on in
 * settings.
 */
package com.bellemex.internal.capability;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

class CoarseLocationCapability extends Capability implements HardwareDependent, SettingsDependent {

    public CoarseLocationCapability()
    {
        setId(1);
        setMapName("ACCESS_COARSE_LOCATION");
    }

    public boolean isExtraConditionsSatisfied(Context ctx)
    {
        // Short-circuits, so the provider setting is read only on devices that report the feature.
        return isAvailable(ctx) && isEnabled(ctx);
    }

    @Override
    public boolean isEnabled(Context ctx) {
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
    }

    @Override
    public boolean isAvailable(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
    }
}
