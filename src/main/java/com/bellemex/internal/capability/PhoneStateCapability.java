/*
 * Grants the phone-state capability only on devices with telephony hardware, which the package
 * manager reports anew on each call.
 */
package com.bellemex.internal.capability;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reported as disabled under ID 5. It needs telephony hardware.
 */
class PhoneStateCapability extends Capability implements HardwareDependent {

    public PhoneStateCapability() {
        setId(5);
        setMapName("READ_PHONE_STATE");
    }

    @Override
    public boolean isExtraConditionsSatisfied(Context ctx) {
        // The extra condition is only the hardware check, so a device without telephony never
        // meets it.
        return isAvailable(ctx);
    }

    @Override
    public boolean isAvailable(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
