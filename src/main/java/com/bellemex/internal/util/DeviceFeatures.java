package com.bellemex.internal.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bellemex.internal.capability.CapabilityManager;
import com.bellemex.internal.entity.WSMraid;

/**
 * Tells an MRAID ad which of its optional features this device offers.
 */
public class DeviceFeatures {

    private Context context;

    public DeviceFeatures(Context context) {
        this.context = context;
    }

    /**
     * SMS and phone need telephony; calendar needs the calendar permissions; storing pictures
     * needs writable storage and its permission; inline video needs a TextureView (API 14).
     */
    public boolean isFeatureSupported(WSMraid.FEATURES feature) {
        // Switching on a null feature throws NullPointerException.
        switch (feature) {
            case SMS :
            case PHONE :
                // SMS and phone share one check, so a device without telephony reports neither.
                return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            case CALENDAR :
                return CapabilityManager.isCalendarCapabilityPermitted(context);
            case STORE_PICTURE :
                return IOUtils.isLocalStorageAccessible(context);
            case INLINE_VIDEO :
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
            // Any feature without its own case is reported unsupported.
            default :
                return false;
        }
    }
}
