package com.bellemex.internal.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * openUdid is static, so every instance shares one id, and the last constructor to run sets it.
 */
public class OpenUDIDUtil {
    private static final String PREF_KEY = "openudid";
    private static final String PREFS_NAME = "openudid_prefs";
    private static final boolean USE_BLUETOOH_FAIL_BACK = true;
    private static final boolean USE_IMEI_FAIL_BACK = true;

    private boolean isRegulatedModeEnabled = false;

    private static String openUdid;

    public OpenUDIDUtil(final Context iContext, boolean isRegulatedModeEnabled) {
        this.isRegulatedModeEnabled = isRegulatedModeEnabled;

        Context mContext = iContext;
        try {
            // Uses the preferences of package "net.openudid.android" when that package exists, so
            // the id is shared with it; otherwise this app's own context stays in use.
            mContext = iContext.createPackageContext("net.openudid.android", Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        final SharedPreferences mPreferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final String keyInPref = mPreferences.getString(PREF_KEY, null);
        if (keyInPref == null) {
            // Pref is empty, so we need to generate and store data in it
            saveKeysInPreferences(mContext, mPreferences);
        } else {
            openUdid = keyInPref;
        }
    }

    /**
     * Generates the OpenUDID and stores it in preferences.
     *
     * @param iContext Application/Activity context
     * @param iPrefs   preferences to store the id in
     */
    private void saveKeysInPreferences(final Context iContext, final SharedPreferences iPrefs) {
        generateOpenUDIDInContext(iContext);

        final SharedPreferences.Editor mEditor = iPrefs.edit();
        mEditor.putString(PREF_KEY, openUdid);
        // commit writes synchronously, so the id is stored before the constructor returns.
        mEditor.commit();
    }

    public String getOpenUDIDInContext() {
        // In regulated mode callers get only the uppercase SHA-1 hex; the stored value stays raw.
        return isRegulatedModeEnabled ? EncryptionUtil.convertToSha1(openUdid) : openUdid;
    }

    /**
     * Creates the OpenUDID from the WiFi MAC address, or else from Secure.ANDROID_ID, or
     * else from the IMEI, the bluetooth MAC address or a random UUID.
     *
     * @param iContext Application/Activity context
     */
    private void generateOpenUDIDInContext(final Context iContext) {
        // Try to get the openudid from the WiFi MAC address first
        generateWifiId(iContext);
        // Sources are tried in order: WiFi MAC, ANDROID_ID, IMEI, bluetooth MAC, random UUID. Each
        // runs only while openUdid is still null, and the prefix shows which source won; the UUID
        // has none.
        if (openUdid == null) {
            String androidId = Settings.Secure.getString(iContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null)
                androidId = androidId.toLowerCase();

            // Skip missing, too short, or the known shared ANDROID_ID
            if (androidId == null || androidId.length() <= 14 || androidId.equals("9774d56d682e549c")) {
                openUdid = null;

                // if ANDROID_ID is not usable, try to get the IMEI ID
                if (USE_IMEI_FAIL_BACK) {
                    generateImeiId(iContext);
                }

                if (openUdid == null) {
                    // If we still couldn't generate it, try the bluetooth MAC address
                    final int ECLAIR_VERSION = 7;
                    openUdid = null;
                    if (Build.VERSION.SDK_INT >= ECLAIR_VERSION && USE_BLUETOOH_FAIL_BACK) {
                        generateBluetoothId();
                    }

                    if (openUdid == null) {
                        // If even the bluetooth MAC is unavailable
                        // then randomly generate an id
                        generateRandomNumber();
                    }
                }
            } else {
                // Lowercased above, so the same ANDROID_ID always yields the same id.
                openUdid = "ANDROID:" + androidId;
            }
        }
    }

    /**
     * Generates a OpenUdid based on the IMEI ID. Works only if the device has a working telephony system
     *
     * @param iContext Application/Activity context
     */
    private void generateImeiId(final Context iContext) {
        try {
            final TelephonyManager mTelephonyMgr =
                    (TelephonyManager) iContext.getSystemService(Context.TELEPHONY_SERVICE);
            final String szImei = mTelephonyMgr.getDeviceId();
            // An id shorter than three characters makes substring throw; the catch then leaves
            // openUdid unset.
            if (szImei != null && !(szImei.substring(0, 3).equals("000"))) {
                openUdid = "IMEI:" + szImei;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Generates a OpenUdid based on the bluetooth MAC-adress.
     */
    private void generateBluetoothId() {
        try {
            // With no bluetooth adapter the call chain throws; the catch leaves openUdid null so
            // the UUID fallback runs.
            final String szBTMAC = BluetoothAdapter.getDefaultAdapter().getAddress();
            if (szBTMAC != null) {
                openUdid = "BTMAC:" + szBTMAC;
            }
        } catch (Exception ignored) {
        }
    }

    private void generateWifiId(final Context iContext) {
        try {
            final WifiManager wifiMan = (WifiManager) iContext.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo wifiInf = wifiMan.getConnectionInfo();
            final String macAddr = wifiInf.getMacAddress();
            if (macAddr != null && !"02:00:00:00:00:00".equals(macAddr)) {
                openUdid = "WIFIMAC:" + macAddr;
            }
        } catch (Exception ignored) {
        }
    }

    private void generateRandomNumber() {
        // The UUID stays stable across launches only while the stored preference survives.
        openUdid = java.util.UUID.randomUUID().toString();
    }
}
