/*
 * Calls ConnectivityManager.requestRouteToHostAddress through reflection, so the class compiles
 * even when that method is not part of the visible API, and exposes related connectivity
 * constants.
 */
package com.motorola.downloadservice.utils;

import android.net.ConnectivityManager;

import java.lang.reflect.Method;
import java.net.InetAddress;

public final class DownloadFrameworkDeps {

    // Class name of the connectivity manager, looked up by reflection.
    private static final String CONN_MGR_CLASS = "android.net.ConnectivityManager";

    //
    // -- ConnectivityManager constants.
    //

    public static final String FEATURE_ENABLE_FOTA="enableFOTA";

    public static final int TYPE_MOBILE_FOTA = 10;

    public static final int APN_ALREADY_ACTIVE     = 0;

    private static final String REQUEST_ROUTE_TO_HOST_ADDRESS_METHOD_NAME = "requestRouteToHostAddress";

    /**
     * Returns the framework's boolean result, or false if the lookup or call fails.
     */
    public static boolean requestRouteToHostAddress(ConnectivityManager connectivityManager, int networkType, InetAddress address) {
        Class<?> clazz;
        boolean result = false;
        try {
            // The method is resolved by name with an (int, InetAddress) signature on every call,
            // and nothing is cached.
            clazz = Class.forName(CONN_MGR_CLASS);
            Method method = clazz.getMethod(REQUEST_ROUTE_TO_HOST_ADDRESS_METHOD_NAME, new Class[]{int.class, InetAddress.class});
            Object obj = method.invoke(connectivityManager, new Object[]{networkType, address});
            result = ((Boolean)obj).booleanValue();
        } catch (Exception e) {
            DownloadServiceLogger.e("DownloadLibraryService", "DownloadFrameworkDeps::" + REQUEST_ROUTE_TO_HOST_ADDRESS_METHOD_NAME + " not found in Connectivity Manager" + e);
        }
        return result;
    }

}
