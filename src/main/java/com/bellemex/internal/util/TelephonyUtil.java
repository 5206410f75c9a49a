/*
 * Maps the device's current mobile network type, read from the telephony service, to a short
 * readable label such as "LTE" or "HSPA+". A type with no matching case keeps the default
 * "Unknown", and so does any exception while reaching the service. Because every path leaves a
 * label in place, the method never returns null, and callers can use the result directly in text
 * or reports.
 */
package com.bellemex.internal.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * TelephonyUtil has utility methods that gather information about the current state of the device and the current
 * telephone network the device has connection to
 */
public class TelephonyUtil {

    /**
     * The purpose of this constructor is to prevent instantiation.
     */
    private TelephonyUtil() {
    }

    /**
     * Gets the type of telephone connection the device has
     *
     * @param context the context used to reach the telephony service
     * @return a String representation of the telephone connection
     */
    public static String getTelephoneNetworkConnectionString(Context context) {

        // The default label, kept for network types with no case and for any exception thrown
        // below.
        String connectionDescription = "Unknown";

        try {

            // Exceptions here or in the next call, such as a SecurityException when phone-state
            // permission is missing or a null manager, are swallowed by the catch below.
            TelephonyManager telManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            // An int constant defined by TelephonyManager; NETWORK_TYPE_LTE, for example, leads to
            // the "LTE" label.
            int networkType = telManager.getNetworkType();

            // Each case only sets a label and breaks. Types not listed, such as NETWORK_TYPE_NR,
            // match no case and keep "Unknown".
            switch (networkType) {
                // Listed explicitly even though the result equals the default.
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    connectionDescription = "Unknown";
                    break;

                case TelephonyManager.NETWORK_TYPE_GPRS:
                    connectionDescription = "GPRS";
                    break;

                case TelephonyManager.NETWORK_TYPE_EDGE:
                    connectionDescription = "EDGE";
                    break;

                case TelephonyManager.NETWORK_TYPE_UMTS:
                    connectionDescription = "UMTS";
                    break;

                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    connectionDescription = "HSDPA";
                    break;

                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    connectionDescription = "HSUPA";
                    break;

                case TelephonyManager.NETWORK_TYPE_HSPA:
                    connectionDescription = "HSPA";
                    break;

                case TelephonyManager.NETWORK_TYPE_CDMA:
                    connectionDescription = "CDMA";
                    break;

                // The three EVDO revisions get separate labels: rev. 0, rev. A and rev. B.
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    connectionDescription = "EVDO rev. 0";
                    break;

                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    connectionDescription = "EVDO rev. A";
                    break;

                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    connectionDescription = "EVDO rev. B";
                    break;

                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    connectionDescription = "1xRTT";
                    break;

                case TelephonyManager.NETWORK_TYPE_LTE:
                    connectionDescription = "LTE";
                    break;

                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    connectionDescription = "eHRPD";
                    break;

                case TelephonyManager.NETWORK_TYPE_IDEN:
                    connectionDescription = "iDen";
                    break;

                // HSPAP is reported under its common name, "HSPA+".
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    connectionDescription = "HSPA+";
                    break;
            }

        } catch (Exception e) {
        }

        // Either a label chosen by the switch or "Unknown".
        return connectionDescription;
    }

}
