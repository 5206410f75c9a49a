package com.bellemex.internal.capability;

import android.content.Context;

/**
 * Mandatory, so it has no ID: without it the SDK does not run at all.
 */
class InternetCapability extends Capability {

    public InternetCapability() {
        setMapName("INTERNET");
    }

    @Override
    public boolean isExtraConditionsSatisfied(Context ctx) {
        // No condition beyond the permission itself.
        return true;
    }
}
