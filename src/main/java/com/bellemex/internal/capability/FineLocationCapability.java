/*
 * Describes the fine location capability, id 2. Besides the ACCESS_FINE_LOCATION grant, it needs
 * GPS hardware and the GPS provider enabled; CapabilityManager also ANDs the result with its
 * publisher GPS flag.
 */
package com.bellemex.internal.capability;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

class FineLocationCapability extends Capability implements HardwareDependent, SettingsDependent {

    public FineLocationCapability()
    {
        setId(2);
        setMapName("ACCESS_FINE_LOCATION");
    }

    @Override
    public boolean isEnabled(Context ctx) {
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
    }

    @Override
    public boolean isAvailable(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public boolean isExtraConditionsSatisfied(Context ctx)
    {
        // Hardware is checked first, so the GPS setting is read only when the feature exists.
        return isAvailable(ctx) && isEnabled(ctx);
    }

}
