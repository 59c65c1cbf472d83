/*
 * Answers NetworkTracker.hasNetwork by scanning every network the ConnectivityManager reports, not
 * just the active one, for a connected admin APN, Wi-Fi, mobile or Bluetooth link.
 */
package com.motorola.downloadservice.download.network;

import android.net.ConnectivityManager;

import com.motorola.downloadservice.utils.DownloadFrameworkDeps;

public class NetworkInfo implements NetworkTracker {

  private final ConnectivityManager cm;

  public NetworkInfo(ConnectivityManager cm) {
    this.cm = cm;
  }

  @Override
  public boolean hasNetwork() {
    // Stays false when the manager or its network list is null, so a missing ConnectivityManager
    // reads as no network.
    boolean hasNetwork = false;
    if (cm != null) {
      android.net.NetworkInfo[] netInfo = cm.getAllNetworkInfo();
      if (netInfo != null) {
        for (int i = 0; i < netInfo.length; i++) {
          // 10 is the admin APN network type
          if ((netInfo[i].getType() == DownloadFrameworkDeps.TYPE_MOBILE_FOTA
              || netInfo[i].getType() == ConnectivityManager.TYPE_WIFI
              || netInfo[i].getType() == ConnectivityManager.TYPE_MOBILE
              || netInfo[i].getType() == ConnectivityManager.TYPE_BLUETOOTH)
              && netInfo[i].isConnected()) {
            hasNetwork = true;
            // The first connected match settles the result.
            break;
          }
        }
      }
    }
    return hasNetwork;
  }
}
