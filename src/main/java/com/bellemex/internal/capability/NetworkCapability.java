package com.bellemex.internal.capability;

import android.content.Context;

/**
 * Mandatory, so it has no ID: without it the SDK does not run at all.
 */
class NetworkCapability extends Capability {

    public NetworkCapability() {
        setMapName("ACCESS_NETWORK_STATE");
    }

    @Override
    public boolean isExtraConditionsSatisfied(Context ctx) {
        // Holding the permission is enough; there is nothing further to check.
        return true;
    }
}
