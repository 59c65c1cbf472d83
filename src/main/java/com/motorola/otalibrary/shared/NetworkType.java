/*
 * Network choices a DownloadPreference can name; that class defaults to ANY.
 */
package com.motorola.otalibrary.shared;

public enum NetworkType {ANY,MOBILE_ONLY,MOBILE_OR_WIFI,MOBILE_ZERO_RATED,MOBILE_ZERO_RATED_OR_WIFI,PROXY,WIFI_ONLY}
