package com.motorola.downloadservice.download.network;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.motorola.downloadservice.utils.DownloadFrameworkDeps;
import com.motorola.downloadservice.utils.DownloadServiceLogger;

public class NetworkUtils {

  /**
   * Check if the phone is connected to the internet
   */
  public static boolean hasNetwork(ConnectivityManager connectivityManager) {
    android.net.NetworkInfo activeNetwork = connectivityManager
        .getActiveNetworkInfo();
    return activeNetwork != null && activeNetwork.isConnected();
  }

  /**
   * Get the type of connection the phone is currently using.
   */
  public static int getWanType(ConnectivityManager connectivityManager,
                               TelephonyManager telephonyManager) {
    // Returns -1 when the active network is not connected. Otherwise it returns the mapped
    // telephony type, even when the active network is Wi-Fi.
    return (!hasNetwork(connectivityManager)) ? -1 :
        NetworkType.fromCode(telephonyManager.getNetworkType()).getNetworkTypeInt();
  }

  /**
   * Get the type of connection the phone is currently using.
   */
  public static String getWanTypeAsString(ConnectivityManager connectivityManager,
                                          TelephonyManager telephonyManager) {
    // Follows the getWanType rule but returns null instead of -1, and the enum constant name
    // instead of its code.
    return (!hasNetwork(connectivityManager)) ? null :
        NetworkType.fromCode(telephonyManager.getNetworkType()).name();
  }

  /**
   * Check if the connection is a WIFI or not.
   */
  public static boolean isWifi(ConnectivityManager connectivityManager) {
    android.net.NetworkInfo activeNetwork = connectivityManager
        .getActiveNetworkInfo();
    // The type is checked only after hasNetwork reports a connected active network; otherwise the
    // result is false.
    return hasNetwork(connectivityManager) ?
        activeNetwork.getType() == ConnectivityManager.TYPE_WIFI : false;
  }

  /**
   * Check if the connection is WAN
   */
  public static boolean isWan(ConnectivityManager connectivityManager) {
    android.net.NetworkInfo activeNetwork = connectivityManager
        .getActiveNetworkInfo();
    return hasNetwork(connectivityManager) &&
        activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
  }

  /**
   * Check if the phone has a PROXY network established and running
   */
  public static boolean isProxy(ConnectivityManager connectivityManager) {
    boolean isProxy = false;
    android.net.NetworkInfo activeNetwork = connectivityManager
        .getActiveNetworkInfo();
    if (hasNetwork(connectivityManager)) {
      DownloadServiceLogger.d("DownloadLibraryService", "network type: " + activeNetwork.getType());
      // Proxy means the active network is Bluetooth.
      isProxy = activeNetwork.getType() == ConnectivityManager.TYPE_BLUETOOTH;
    }
    return isProxy;
  }

  /**
   * Check if the phone has an admin APN established and running
   */
  public static boolean isAdminApn(ConnectivityManager connectivityManager) {
    boolean isAdmin = false;
    // Scans every interface, not only the active one, so an admin APN is found even while another
    // network is active.
    android.net.NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
    if (netInfo != null) {
      for (int i = 0; i < netInfo.length; i++) {
        if ((netInfo[i].getType() == DownloadFrameworkDeps.TYPE_MOBILE_FOTA) &&
            netInfo[i].isConnected()) {
          isAdmin = true;
          break;
        }
      }
    }
    return isAdmin;
  }

  /**
   * Check if the phone is roaming
   */
  public static boolean isRoaming(ConnectivityManager connectivityManager) {
    android.net.NetworkInfo activeNetwork = connectivityManager
        .getActiveNetworkInfo();
    // No connected network counts as not roaming.
    return !hasNetwork(connectivityManager) ? false : activeNetwork.isRoaming();
  }
}
