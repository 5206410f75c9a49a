/*
 * Describes the Wi-Fi state capability, id 7. Besides the ACCESS_WIFI_STATE grant, it needs Wi-Fi
 * hardware and Wi-Fi currently switched on.
 */
package com.bellemex.internal.capability;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

class WifiCapability extends Capability implements HardwareDependent, SettingsDependent {
    public WifiCapability()
    {
        setId(7);
        setMapName("ACCESS_WIFI_STATE");
    }

    @Override
    public boolean isExtraConditionsSatisfied(Context ctx) {
        // Availability comes first, so WifiManager is asked for the on/off state only on devices
        // that have Wi-Fi.
        return isAvailable(ctx) && isEnabled(ctx);
    }

    @Override
    public boolean isEnabled(Context ctx) {
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    @Override
    public boolean isAvailable(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature( PackageManager.FEATURE_WIFI );
    }
}
