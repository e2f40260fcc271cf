/*
 * Reads device, network and app details from Android system services, and each call stands alone
 * with no shared state. When a service or its data is absent, the network helpers return an
 * "Unknown" or "None" label or null entries instead of throwing. replaceNull maps null to an empty
 * string, and isNumber checks a string such as a dBm reading.
 */
package com.pili.pldroid.player.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * 设备、网络与应用信息
 */
public class Util {

    /**
     * "None" with no connected network, "WIFI" on Wi-Fi, the mobile network's kind (such as
     * "LTE") on a mobile network, and "Unknown" where the type can't be told.
     */
    public static String netType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();

        // No active network and a known but disconnected one both read as None.
        if (info == null || !info.isConnected()) {
            return "None";
        }

        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }

        String subtype = info.getSubtypeName();

        // A network that is neither Wi-Fi nor mobile, or a mobile one with an empty subtype name,
        // reads as Unknown instead of an empty label.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE || subtype == null || subtype.isEmpty()) {
            return "Unknown";
        }

        return subtype;
    }

    /**
     * {SSID, signal (RSSI)}
     */
    public static String[] getWifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();

        if (info == null) {
            return new String[] {null, null};
        }

        // getSSID gives the name wrapped in double quotes, so the tests expect "home" with its
        // quotes; the RSSI becomes a decimal string such as -55.
        return new String[] {info.getSSID(), String.valueOf(info.getRssi())};
    }

    /**
     * {carrier name, signal in dBm}
     */
    public static String[] getPhoneInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null) {
            return new String[] {null, null};
        }

        String dbm = null;
        SignalStrength strength = tm.getSignalStrength();

        // Only the first cell reading is used. With none, the dBm entry stays null while the
        // carrier name is still returned.
        if (strength != null && !strength.getCellSignalStrengths().isEmpty()) {
            CellSignalStrength cell = strength.getCellSignalStrengths().get(0);
            dbm = String.valueOf(cell.getDbm());
        }

        return new String[] {tm.getNetworkOperatorName(), dbm};
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String appName(Context context) {
        PackageManager pm = context.getPackageManager();
        CharSequence label = pm.getApplicationLabel(context.getApplicationInfo());

        return label == null ? null : label.toString();
    }

    public static String appVersion(Context context) {
        try {
            // An unknown package name yields null instead of an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String replaceNull(String str) {
        return str == null ? "" : str;
    }

    /**
     * An optionally signed whole number, such as a dBm figure "-85".
     */
    public static boolean isNumber(String str) {
        // At least one digit is required, so a lone sign or 4.5 fails, and null gives false
        // instead of throwing.
        return str != null && str.matches("[-+]?\\d+");
    }
}
