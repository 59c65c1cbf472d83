package com.motorola.otalibrary.utils;

import android.net.ConnectivityManager;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;

/**
 * This class provides access to dependencies on author-time interfaces/classes/fields that exist in
 * the frameworks code, but are not available to modules in author-time.
 */
public final class FrameworkDeps {

    private static final String REQUEST_ROUTE_TO_HOST_ADDRESS_METHOD_NAME =
            "requestRouteToHostAddress";
    private static final String CONN_MGR_CLASS = "android.net.ConnectivityManager";

    public static final int APN_ALREADY_ACTIVE = 0;

    /**
     * Mobile APN FOTA connection type
     */
    public static final int TYPE_MOBILE_FOTA = 10;

    /**
     * FOTA feature.
     */
    public static final String FEATURE_ENABLE_FOTA = "enableFOTA";

    /**
     * a proxy for android.net.ConnectivityManager.requestRouteToHostAddress()
     * @param cm - the connection manager to invoke the method on
     * @param connectionType - the connection type
     * @param ipAddr - the address to use when requesting the route
     * @return true on success, false otherwise
     */
    public static boolean requestRouteToHostAddress(ConnectivityManager cm, int connectionType,
            InetAddress ipAddr) {
        boolean result = false;
        try {
            // The method is looked up by name at run time, so this compiles without the framework
            // API. Reflection is repeated on every call.
            Class cls = Class.forName(CONN_MGR_CLASS);
            Method method = cls.getMethod(REQUEST_ROUTE_TO_HOST_ADDRESS_METHOD_NAME, new Class[] {
                    int.class, InetAddress.class
            });
            // The int is boxed for invoke. A null return would fail unboxing and land in the catch
            // below.
            result = ((Boolean)method.invoke(cm, new Object[] {
                    connectionType, ipAddr
            })).booleanValue();
        } catch (Exception e) {
            Logger.error(Logger.TAG,
                    "DownloadFrameworkDeps::requestRouteToHostAddress not found in Connectivity Manager"
                    + e);
            result = false;
        }
        return result;
    }

     /**
      * a proxy for android.os.FileUtils.readTextFile()
      */
    private static final String READ_TEXT_FILE_METHOD_NAME = "readTextFile";
    private static final String FILE_UTILS_CLASS = "android.os.FileUtils";

     public static String readTextFile(File file, int max, String ellipsis) {
        String text;
        try {
            Class cls = Class.forName(FILE_UTILS_CLASS);
            Method method = cls.getMethod(READ_TEXT_FILE_METHOD_NAME, new Class[] {
                    File.class, int.class, String.class
            });
            // The target is a static method, so the receiver passed to invoke is null.
            text = (String)method.invoke(null, new Object[] {
                    file, max, ellipsis
            });
        } catch (Exception e) {
            Logger.error(Logger.TAG, "failed to read text file " + e);
            // Every failure returns null, so callers must check for null before using the text.
            text = null;
        }
        return text;
    }
}
