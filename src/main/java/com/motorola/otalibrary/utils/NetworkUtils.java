/*
 * Picks one networkType name for the current connection from the connectivity and WAN checks
 * inherited from the download library's NetworkUtils; isNetWorkConnected only forwards to
 * hasNetwork.
 */
package com.motorola.otalibrary.utils;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

/**
 * The download library's network checks plus the network class the OTA library reports.
 */
public class NetworkUtils extends com.motorola.downloadservice.download.network.NetworkUtils {

    public enum networkType {WIFI, ROAMING, CELL4G, CELL3G, CELLULAR, UNKNOWN}

    public static boolean isNetWorkConnected(ConnectivityManager cm) {
        return hasNetwork(cm);
    }

    /**
     * Wi-Fi first, then roaming, then the radio generation of the WAN (LTE is 4G; UMTS, HSDPA,
     * HSPA, HSPAPLUS and EHRPD are 3G); no connection or an unknown WAN gives UNKNOWN.
     */
    public static String getCurrentNetworkType(ConnectivityManager cm, TelephonyManager tm) {
        // The WAN type string is read before any branch, so it is fetched even when Wi-Fi wins.
        String wanType = getWanTypeAsString(cm, tm);
        if (isWifi(cm)) {
            return networkType.WIFI.name();
        } else if (!isWan(cm) || "UNKNOWN".equals(wanType)) {
            // This test comes before the roaming one, so a connection that is not WAN, or a WAN
            // whose type reads "UNKNOWN", gives UNKNOWN even while roaming.
            return networkType.UNKNOWN.name();
        } else if (isRoaming(cm)) {
            // A roaming LTE connection reports ROAMING, not CELL4G.
            return networkType.ROAMING.name();
        } else if ("LTE".equals(wanType)) {
            return networkType.CELL4G.name();
        } else if ("EHRPD".equals(wanType) || "HSPA".equals(wanType) || "HSPAPLUS".equals(wanType)
                || "HSDPA".equals(wanType) || "UMTS".equals(wanType)) {
            return networkType.CELL3G.name();
        }
        // A known WAN type outside the 4G and 3G lists falls through to CELLULAR.
        return networkType.CELLULAR.name();
    }
}
