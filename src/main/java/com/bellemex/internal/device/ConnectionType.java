/*
 * Turns the device's active network into a short lowercase label. getConnectionTypeName asks
 * ConnectivityManager for the active network and maps its type to a constant. For any mobile type
 * it passes the subtype to getMobileNetworkSubTypeName, which names the cellular technology. Both
 * steps yield "undetermined" when there is no active network or the type or subtype is not listed.
 * No state is kept between calls.
 */
package com.bellemex.internal.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class ConnectionType {


    /**
     * Labels returned to callers; the mobile labels name the cellular technology rather than just
     * "mobile".
     */
    public static final String CONNECTION_TYPE_BLUETOOTH = "bluetooth";
    public static final String CONNECTION_TYPE_ETHERNET = "ethernet";
    public static final String CONNECTION_TYPE_WIMAX = "wimax";
    public static final String CONNECTION_TYPE_WIFI = "wifi";
    public static final String CONNECTION_TYPE_MOBILE_CDMA = "cdma";
    public static final String CONNECTION_TYPE_MOBILE_1xRTT = "cdma1xrtt";
    public static final String CONNECTION_TYPE_MOBILE_EDGE = "edge";
    public static final String CONNECTION_TYPE_MOBILE_EHRPD = "ehrpd";
    public static final String CONNECTION_TYPE_MOBILE_EVDO_0 = "cdmaevdorev0";
    public static final String CONNECTION_TYPE_MOBILE_EVDO_A = "cdmaevdoreva";
    public static final String CONNECTION_TYPE_MOBILE_EVDO_B = "cdmaevdorevb";
    public static final String CONNECTION_TYPE_MOBILE_GPRS = "gprs";
    public static final String CONNECTION_TYPE_MOBILE_HSDPA = "hsdpa";
    public static final String CONNECTION_TYPE_MOBILE_HSPA = "hspa";
    public static final String CONNECTION_TYPE_MOBILE_HSPAP = "hspap";
    public static final String CONNECTION_TYPE_MOBILE_HSUPA = "hsupa";
    public static final String CONNECTION_TYPE_MOBILE_IDEN = "iden";
    public static final String CONNECTION_TYPE_MOBILE_LTE = "lte";
    public static final String CONNECTION_TYPE_MOBILE_UMTS = "umts";


    /**
     * Returns one of the constants above or "undetermined", never null.
     */
    public static String getConnectionTypeName(Context ctx) {

        // Kept when there is no active network, or when its type has no case below, since the
        // switch has no default branch.
        String connectionTypeName = "undetermined";

        // The network is looked up afresh on each call, so the label reflects the connection at
        // that moment.
        NetworkInfo activeNetwork = getNetworkInfo(ctx);

        // getActiveNetworkInfo returns null when no network is active, and the label then stays
        // undetermined.
        if (activeNetwork!=null)
        {
            // Bluetooth, Ethernet, Wi-Fi and WiMAX map straight to fixed labels; only mobile types
            // consult the subtype.
            switch(activeNetwork.getType())
            {
                case ConnectivityManager.TYPE_BLUETOOTH:
                    connectionTypeName = CONNECTION_TYPE_BLUETOOTH;
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    connectionTypeName = CONNECTION_TYPE_ETHERNET;
                    break;
                // All five mobile type constants fall through to one branch, so each is labelled
                // by its cellular subtype.
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE:
                    // Example: a mobile network with subtype NETWORK_TYPE_LTE yields "lte", and an
                    // unlisted subtype yields "undetermined".
                    connectionTypeName = getMobileNetworkSubTypeName(activeNetwork.getSubtype());
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    connectionTypeName = CONNECTION_TYPE_WIFI;
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    connectionTypeName = CONNECTION_TYPE_WIMAX;
                    break;
            }
        }

        return connectionTypeName;
    }

    /**
     * Reads the current default network from the system connectivity service; callers must handle
     * a null result.
     */
    private static NetworkInfo getNetworkInfo(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission, which CapabilityManager
        // checks as a mandatory capability.
        return cm.getActiveNetworkInfo();
    }

    /**
     * Maps a TelephonyManager network type code to its label; any code without a case falls to the
     * default branch.
     */
    private static String getMobileNetworkSubTypeName(int networkType) {
        String cellularNetworkType = "undetermined";

        switch (networkType) {

            case TelephonyManager.NETWORK_TYPE_1xRTT:
                cellularNetworkType = CONNECTION_TYPE_MOBILE_1xRTT;
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                cellularNetworkType = CONNECTION_TYPE_MOBILE_CDMA;
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                cellularNetworkType = CONNECTION_TYPE_MOBILE_EDGE;
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                cellularNetworkType = CONNECTION_TYPE_MOBILE_EHRPD;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                cellularNetworkType = CONNECTION_TYPE_MOBILE_EVDO_0;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                cellularNetworkType = CONNECTION_TYPE_MOBILE_EVDO_A;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                cellularNetworkType = CONNECTION_TYPE_MOBILE_EVDO_B;
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                cellularNetworkType = CONNECTION_TYPE_MOBILE_GPRS;
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                cellularNetworkType = CONNECTION_TYPE_MOBILE_HSDPA;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                cellularNetworkType = CONNECTION_TYPE_MOBILE_HSPA;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                cellularNetworkType = CONNECTION_TYPE_MOBILE_HSPAP;
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                cellularNetworkType = CONNECTION_TYPE_MOBILE_HSUPA;
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                cellularNetworkType = CONNECTION_TYPE_MOBILE_IDEN;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                cellularNetworkType = CONNECTION_TYPE_MOBILE_LTE;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                cellularNetworkType = CONNECTION_TYPE_MOBILE_UMTS;
                break;
            // Restates the initial value, so a code such as NETWORK_TYPE_UNKNOWN returns
            // undetermined.
            default:
                cellularNetworkType = "undetermined";

        }

        return cellularNetworkType;

    }
}
