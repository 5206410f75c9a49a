package com.bellemex.internal.capability;

import android.content.Context;

import java.util.ArrayList;

public class CapabilityManager {

    /**
     * These two are checked only by hasMandatoryCapabilities, and they never appear in the
     * disabled-capability ID list.
     */
    public static enum MandatoryCapability {
        ACCESS_NETWORK_STATE,
        INTERNET
    }

    public static enum OptionalCapability {
        READ_PHONE_STATE,
        WRITE_CALENDAR,
        WRITE_EXTERNAL_STORAGE,
        ACCESS_FINE_LOCATION,
        ACCESS_COARSE_LOCATION,
        ACCESS_WIFI_STATE,
        RECORD_AUDIO,
    }

    /**
     * This list fixes the order of IDs in getDisabledDeviceCapabilities. It is filled once when
     * the class loads and shared by all callers.
     */
    private static ArrayList<Capability> mCapabilities = new ArrayList<Capability>();
    /**
     * This field is static although its setter is an instance method, so any instance changes the
     * flag for every caller. It starts false, so fine location counts as not permitted until the
     * flag is set.
     */
    private static boolean isGPSEnabledByPublisher = false;

    static {
        mCapabilities.add(new PhoneStateCapability());
        mCapabilities.add(new CalendarCapability());
        mCapabilities.add(new StorageCapability());
        mCapabilities.add(new FineLocationCapability());
        mCapabilities.add(new CoarseLocationCapability());
        mCapabilities.add(new WifiCapability());
        mCapabilities.add(new RecordAudioCapability());
    }

    /**
     * Set whether GPS is enabled by the Publisher
     * @param gpsIsEnabled
     */
    public void setGPSEnabledByPublisher(boolean gpsIsEnabled)
    {
        isGPSEnabledByPublisher = gpsIsEnabled;
    }

    /**
     * Checks if mandatory capabilities (INTERNET, ACCESS_NETWORK_STATE) are satisfied
     *
     * @param ctx - android context
     * @return true, if both capabilities are satisfied, false otherwise
     */

    public static boolean hasMandatoryCapabilities(Context ctx)
    {
        Capability networkCap = new NetworkCapability();
        Capability internetCap = new InternetCapability();
        // Both NETWORK_STATE and INTERNET permissions are required. The internet check is skipped
        // when the network check fails.
        return networkCap.isPermitted(ctx) && internetCap.isPermitted(ctx);
    }

    public static boolean isPhoneStateCapabilityPermitted(Context ctx)
    {
        Capability psc = new PhoneStateCapability();
        return psc.isPermitted(ctx);
    }

    public static boolean isCalendarCapabilityPermitted(Context ctx)
    {
        Capability ccp = new CalendarCapability();
        return ccp.isPermitted(ctx);
    }

    public static boolean isStorageCapabilityPermitted(Context ctx)
    {
        Capability scp = new StorageCapability();
        return scp.isPermitted(ctx);
    }

    public static boolean isFineLocationCapabilityPermitted(Context ctx)
    {
        // we should also check isGPSEnabledByPublisher
        Capability ccp = new FineLocationCapability();
        // Fine location also needs the publisher flag. Without it the result is false even when
        // the permission, GPS hardware and GPS provider are all present.
        return ccp.isPermitted(ctx) && isGPSEnabledByPublisher;
    }

    public static boolean isWifiCapabilityPermitted(Context ctx)
    {
        Capability scp = new WifiCapability();
        return scp.isPermitted(ctx);
    }

    public static boolean isRecordAudioCapabilityPermitted(Context ctx)
    {
        Capability rcp = new RecordAudioCapability();
        return rcp.isPermitted(ctx);
    }

    /**
     * Returns a comma separated string of IDs of the capabilities which are not permitted on the Device
     *
     * @param ctx - android context
     * @return comma separated string of IDs of the capabilities not permitted on the Device
     */
    public static String getDisabledDeviceCapabilities(Context ctx) {
        // An empty result means every listed capability is permitted. Otherwise the IDs are joined
        // without spaces in list order, e.g. "3,2,4" when calendar, fine location and audio are
        // off.
        StringBuilder deviceCapabilities = new StringBuilder();

        for (Capability cap : mCapabilities)
        {
            boolean permitted = cap.isPermitted(ctx);

            if (cap instanceof FineLocationCapability)
            {
                // This applies the same publisher-flag rule as isFineLocationCapabilityPermitted,
                // so both paths agree.
                permitted = isGPSEnabledByPublisher && permitted;
            }

            if (!permitted)
            {
                if (deviceCapabilities.length() == 0) {
                    deviceCapabilities.append("" + cap.getId());
                } else {
                    deviceCapabilities.append("," + cap.getId());
                }
            }
        }

        return deviceCapabilities.toString();
    }


}
