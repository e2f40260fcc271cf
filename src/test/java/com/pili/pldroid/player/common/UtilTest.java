/*
 * Checks Util's network and number helpers and Logger's level filter under Robolectric. Its shadow
 * services let each test set the active network, Wi-Fi connection and carrier name that Util then
 * reads back.
 */
package com.pili.pldroid.player.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Makes a connected network of the given type the active one. ShadowNetworkInfo.newInstance
     * takes no subtype name, so the name is set through NetworkInfo's setSubtype by reflection.
     */
    private void connect(int type, int subtype, String subtypeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype,
                true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.callInstanceMethod(info, "setSubtype",
                ClassParameter.from(int.class, subtype), ClassParameter.from(String.class, subtypeName));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @Test
    public void wifiNetworkGivesItsNameAndSignal() {
        connect(ConnectivityManager.TYPE_WIFI, 0, "");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");
        shadowOf(wifi).setRssi(-55);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        assertEquals("WIFI", Util.netType(context));
        // The SSID comes back inside double quotes, as WifiInfo.getSSID returns it, and the RSSI
        // as its decimal string.
        assertArrayEquals(new String[] {"\"home\"", "-55"}, Util.getWifiInfo(context));
    }

    @Test
    public void mobileNetworkGivesItsKindAndCarrier() {
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "LTE");
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");

        assertEquals("LTE", Util.netType(context));
        assertEquals("Carrier", Util.getPhoneInfo(context)[0]);

        // A mobile network with an empty subtype name reads as Unknown, not as an empty string.
        connect(ConnectivityManager.TYPE_MOBILE, 0, "");
        assertEquals("Unknown", Util.netType(context));

        // With no active network at all, the result is None.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("None", Util.netType(context));
    }

    @Test
    public void isNumberTakesSignedWholeNumbers() {
        assertTrue(Util.isNumber("-85"));
        assertFalse(Util.isNumber("-"));
        assertFalse(Util.isNumber("4.5"));
        assertFalse(Util.isNumber(null));
    }

    @Test
    public void logPrintsOnlyFromTheSetLevelUp() {
        // Logger's level is static and outlives this test, so it is set back to VERBOSE before the
        // debug call. Of the three calls, only the info one is filtered, which leaves error and
        // then debug.
        Logger.setLevel(Log.ERROR);
        Logger.i("LevelTest", "info");
        Logger.e("LevelTest", "error");
        Logger.setLevel(Log.VERBOSE);
        Logger.d("LevelTest", "debug");

        assertEquals(2, ShadowLog.getLogsForTag("LevelTest").size());
        assertEquals("error", ShadowLog.getLogsForTag("LevelTest").get(0).msg);
    }
}
