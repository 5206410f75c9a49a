/*
 * Gathers device, display, app, network and advertising facts for the ad requests. Most values are
 * read from the Context or the platform afresh on each call. The Wi-Fi and cell lists are the
 * exception: each is read once, kept per instance under the object's lock, and read again only
 * after it is cleared.
 */
package com.bellemex.internal.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import com.bellemex.internal.capability.CapabilityManager;
import com.bellemex.internal.util.OpenUDIDUtil;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facts about the device and the app that go into the ad requests. It builds no views, so it may
 * be created off the main thread. Sizes are in device pixels; width and height come as strings
 * holding an int.
 */
public class DeviceInfo {

    private static final String OS_PLATFORM = "android";

    private Context context;
    /**
     * False by default, so the OpenUDID is given unhashed unless setRegulatedMode(true) is called
     * before getDeviceOpenUUID.
     */
    private boolean isRegulatedModeEnabled = false;
    /**
     * Null means the list has not been read yet. An empty string means it was read and nothing was
     * found, so it is not read again.
     */
    private String availableWifiInfo;
    private String availableCellInfo;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    /**
     * In regulated mode the OpenUDID is given as its SHA-1.
     */
    public void setRegulatedMode(boolean isRegulatedModeEnabled) {
        this.isRegulatedModeEnabled = isRegulatedModeEnabled;
    }

    public String getDeviceOpenUUID() {
        // A new OpenUDIDUtil is built on each call with the current flag, so a later
        // setRegulatedMode changes the next result.
        return new OpenUDIDUtil(context, isRegulatedModeEnabled).getOpenUDIDInContext();
    }

    public String getDeviceUserAgent() {
        return WebSettings.getDefaultUserAgent(context);
    }

    public String getDeviceWidth() {
        return String.valueOf(getDisplayMetrics().widthPixels);
    }

    public String getDeviceHeight() {
        return String.valueOf(getDisplayMetrics().heightPixels);
    }

    public int getContentDisplayWidth() {
        return getDisplayMetrics().widthPixels;
    }

    /**
     * The display height less the status bar.
     */
    public int getContentDisplayHeight() {
        // For example, a 1920 px display with a 72 px status bar gives 1848. When the status bar
        // dimension is not found, the full height is returned.
        return getDisplayMetrics().heightPixels - getStatusBarHeight();
    }

    public int getStatusBarHeight() {
        // The platform's "status_bar_height" dimension is looked up by name. An id of 0 means
        // there is none, and the height is then taken as 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public float getDeviceScalingFactorForDIP() {
        // This is display dpi divided by 160, so a 320 dpi screen gives 2.0.
        return getDisplayMetrics().density;
    }

    public String getDeviceAppId() {
        return context.getPackageName();
    }

    public String getDeviceAppVersion() {
        try {
            // Flag 0 asks for no extra package data. Only versionName is used, and an unknown
            // package yields an empty string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getDeviceOSPlatfrom() {
        return OS_PLATFORM;
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceLocale() {
        return Locale.getDefault().toString();
    }

    public String getDeviceOperator() {
        return getTelephonyManager().getNetworkOperatorName();
    }

    public String getDeviceCountryCode() {
        return getTelephonyManager().getNetworkCountryIso();
    }

    public String getDeviceConnectionType() {
        return ConnectionType.getConnectionTypeName(context);
    }

    public String getDevicePlatformID() {
        // Read from the secure settings on each call.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Where Play services are available, the requests send its advertising id in place of the
     * Android id.
     */
    public boolean isGooglePlayAvailable() {
        // Any result other than SUCCESS, such as missing, disabled or needing an update, yields
        // false.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public String getAdvertisingId() {
        try {
            // getAdvertisingIdInfo blocks on Play services and may not be called on the main
            // thread. An IOException yields null, so callers must handle a missing id.
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (IOException e) {
            return null;
        }
    }

    public boolean isLimitAdTrackingEnabled() {
        try {
            // The info is fetched again here instead of being shared with getAdvertisingId. On an
            // IOException, tracking is reported as not limited.
            return AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The Wi-Fi networks of the last scan as a JSON array of {"bssid","ssid"}, read once and kept
     * until cleared; empty without the Wi-Fi capability.
     */
    public synchronized String getAvailableWifiInfo() {
        // The first call under the lock does the read. Later calls return the kept string,
        // including an empty one.
        if (availableWifiInfo == null) {
            availableWifiInfo = readWifiInfo();
        }
        return availableWifiInfo;
    }

    public synchronized void clearAvailableWifiInfo() {
        // Makes the next getAvailableWifiInfo read the scan results again.
        availableWifiInfo = null;
    }

    /**
     * The GSM and WCDMA cells around as a JSON array of {"cellid","celllac","cellpsc"}, read once
     * and kept until cleared; empty when the cells can't be read.
     */
    public synchronized String getAvailableCellInfo() {
        if (availableCellInfo == null) {
            availableCellInfo = readCellInfo();
        }
        return availableCellInfo;
    }

    public synchronized void clearAvailableCellInfo() {
        availableCellInfo = null;
    }

    private String readWifiInfo() {
        JSONArray wifis = new JSONArray();
        try {
            // Without the Wi-Fi capability, the array stays empty and "" is returned.
            if (CapabilityManager.isWifiCapabilityPermitted(context)) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> scanResults = wifiManager.getScanResults();
                if (scanResults != null) {
                    for (ScanResult scanResult : scanResults) {
                        // Each scan result becomes one object, so two networks give a two-element
                        // array.
                        wifis.put(new JSONObject().put("bssid", scanResult.BSSID).put("ssid", scanResult.SSID));
                    }
                }
            }
        } catch (SecurityException e) {
            // scan results also need a location permission on newer platforms
        } catch (JSONException e) {
        }
        // An empty array becomes "" rather than "[]". Entries added before a JSONException stopped
        // the loop are still returned.
        return wifis.length() > 0 ? wifis.toString() : "";
    }

    private String readCellInfo() {
        JSONArray cells = new JSONArray();
        // CellInfoWcdma exists only from API 18, so earlier platforms return "" without reading
        // any cells.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return "";
        }
        try {
            List<CellInfo> cellInfos = getTelephonyManager().getAllCellInfo();
            if (cellInfos != null) {
                for (CellInfo cellInfo : cellInfos) {
                    // Only GSM and WCDMA cells are kept. Other cell types are skipped, and only
                    // WCDMA cells carry "cellpsc".
                    if (cellInfo instanceof CellInfoGsm) {
                        CellIdentityGsm identity = ((CellInfoGsm) cellInfo).getCellIdentity();
                        cells.put(new JSONObject().put("cellid", identity.getCid()).put("celllac", identity.getLac()));
                    } else if (cellInfo instanceof CellInfoWcdma) {
                        CellIdentityWcdma identity = ((CellInfoWcdma) cellInfo).getCellIdentity();
                        cells.put(new JSONObject().put("cellid", identity.getCid()).put("celllac", identity.getLac())
                                .put("cellpsc", identity.getPsc()));
                    }
                }
            }
        } catch (SecurityException e) {
            // reading cells needs a location permission
        } catch (JSONException e) {
        }
        // As with Wi-Fi, no cells gives "" rather than an empty JSON array.
        return cells.length() > 0 ? cells.toString() : "";
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private DisplayMetrics getDisplayMetrics() {
        return context.getResources().getDisplayMetrics();
    }
}
