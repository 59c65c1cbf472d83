/*
 * Static helpers for the service client: reflective reads of a partition block and of system
 * properties, build checks, and reshaping of a check response. convertJsonArraytoJsonObject parses
 * the response's contentResources with Gson and uses isNetworkTagValid to filter tags before
 * mapping each tag to fixed URL and header keys. Each reflective reader catches every exception,
 * logs it and returns null, so callers must handle a null result.
 */
package com.motorola.cds.cdsservice.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.motorola.cds.cdsservice.responsedataobjects.ContentResource;
import com.motorola.cds.cdsservice.responsedataobjects.NetworkTags;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class CDSUtils {
    private static final String DATA_BLOCK_PARTITION_CID = "DATA_BLOCK_PARTITION_CID";
    private static final String MOTO_PERS_DATA_BLOCK_SERVICE = "MOTO_PERS_DATA_BLOCK_SERVICE";
    private static final String MOT_PERS_DATABLOCK_MANAGER = "com.motorola.persistentdata.MotoPersDataBlockManager";

    public static final String SERVER_URL = "update-service.example";

    public static final String REQUEST_TAG = "OTALIBRARY";

    /**
     * The three request paths share one prefix and differ only in the last segment.
     */
    public static final String CHECK_BASE_URL = "cds/upgrade/1/check";
    public static final String STATE_BASE_URL = "cds/upgrade/1/state";
    public static final String RESOURCES_BASE_URL = "cds/upgrade/1/resources";
    public static final String BLUR_VERSION_PROP = "ro.build.version.full";
    public static final String RO_CARRIER = "ro.carrier";
    private static final String SERIAL_NUMBER_NOT_AVAILABLE = "SERIAL_NUMBER_NOT_AVAILABLE";

    /**
     * Returns the block Base64-encoded with NO_WRAP, so the value stays on one line, or null when
     * any reflective step fails.
     */
    public static String readCIDFromPartition(Context context) {
        String cid = null;

        try {
            // The manager class, the service-name constant on Context and the int field passed to
            // read are all resolved by reflection, so this compiles without them and fails at run
            // time only on builds that lack them.
            Class<?> managerClass = Class.forName(MOT_PERS_DATABLOCK_MANAGER);
            Class<?> contextClass = Class.forName("android.content.Context");
            Field cidBlockField = contextClass.getDeclaredField(MOTO_PERS_DATA_BLOCK_SERVICE);
            Method getSystemService = contextClass.getMethod("getSystemService", String.class);
            Method read = managerClass.getMethod("read", int.class);
            Field cidField = managerClass.getDeclaredField(DATA_BLOCK_PARTITION_CID);
            // getSystemService is called with the value of the Context constant, then read on the
            // returned manager with the int constant; a null byte array makes the encode throw
            // into the catch, which also yields null.
            byte[] cidBytes = (byte[])read.invoke(getSystemService.invoke(context, cidBlockField.get(null)), cidField.get(null));
            
            cid = Base64.encodeToString(cidBytes, Base64.NO_WRAP);
            
        } catch (Exception e) {
            CDSLogger.i("CdsLibraryService", "Failed to read CID block " + e);
        }
        
        return cid;
    }
    public static String getId() {
        String serial = Build.SERIAL;
        return TextUtils.isEmpty(serial) ? SERIAL_NUMBER_NOT_AVAILABLE : serial;
    }

    /**
     * Parse failures, including a null string, are logged and give 0, so "abc" and "0" both return
     * 0.
     */
    private static long getLongValue(String value) {
        
        long longValue = 0;
        try {
            longValue = Long.parseLong(value);
        } catch (Exception e) {
           CDSLogger.e("CdsLibraryService", "Failed to parse long value from string " + value + " exception :" + e);
        }
        return longValue;
    }

    /**
     * Requires a boolean proceed field, and a missing one sends control to the catch, which
     * returns null. Without a contentResources array the result holds only proceed, but an empty
     * array returns null.
     */
    public static JSONObject convertJsonArraytoJsonObject(JSONObject jsonObj) {
        JSONObject downloadUrlJObj = null;
        if (jsonObj == null) {
            return downloadUrlJObj;
          }
          try {
              downloadUrlJObj = new JSONObject();
              downloadUrlJObj.put("proceed",
                      jsonObj.getBoolean("proceed"));
              
              if(jsonObj.optJSONArray("contentResources") == null) {
                  CDSLogger.i("CdsLibraryService", "convertJsonArraytoJsonObject, contentResources is null");
                  return downloadUrlJObj;
              }
              ContentResource[] contentResources = new Gson().fromJson(jsonObj.optJSONArray(
                        "contentResources").toString(), ContentResource[].class);
            if (contentResources != null && contentResources.length > 0) {
                for (ContentResource contentResource : contentResources) {
                    String[] tags = contentResource.getTags();
                    if (tags == null) {
                        continue;
                    }
                    for (String tag : tags) {
                        // Checking against NETWORK_TAG_LIST first keeps valueOf from throwing on
                        // unknown or lowercase tags, which are simply ignored.
                        if (tag != null && isNetworkTagValid(tag)) {
                                NetworkTags networkTag = NetworkTags.valueOf(tag);
                                // A later resource with the same tag overwrites earlier URL and
                                // headers; one resource tagged both WIFI and CELL fills the wifi
                                // and cell keys with the same URL.
                                switch (networkTag) {
                                    case WIFI: {
                                        downloadUrlJObj.put("wifiUrl",
                                                contentResource.getDownloadURL());
                                        downloadUrlJObj.put("wifiHeaders",
                                                contentResource.getHeaders());
                                        break;
                                    }
                                    case CELL: {
                                        downloadUrlJObj.put("cellUrl",
                                                contentResource.getDownloadURL());
                                        downloadUrlJObj.put("cellHeaders",
                                                contentResource.getHeaders());
                                        break;
                                    }
                                    case USEADMINAPN: {
                                        downloadUrlJObj.put("adminApnUrl",
                                                contentResource.getDownloadURL());
                                        downloadUrlJObj.put("adminApnHeaders",
                                                contentResource.getHeaders());
                                        break;
                                    }
                                }
                        }
                    }
                }
            } else {
                return null;
            }

            CDSLogger.d("CdsLibraryService", "downloadContent: " + downloadUrlJObj.toString());
        } catch (Exception e) {
            CDSLogger.e("CdsLibraryService", "Error in parsing contentResources response " + e);
            // Any parse or put failure discards the partial output.
            downloadUrlJObj = null;
        }

        return downloadUrlJObj;
    }
    
    private static String[] NETWORK_TAG_LIST = {"WIFI", "CELL", "USEADMINAPN"};
    /**
     * Exact, case-sensitive match against the three tags the switch handles.
     */
    private static boolean isNetworkTagValid(String argNetworkTag) {
        boolean isNetworkTag = false;
        for (String networkTag : NETWORK_TAG_LIST) {
            if (networkTag.equals(argNetworkTag)) {
                isNetworkTag = true;
                break;
            }
        }
        return isNetworkTag;
    }

    /**
     * Calls the static SystemProperties.get(String) by reflection; the class object passed as
     * receiver is ignored for a static method. Returns null when the lookup fails.
     */
    public static String getSystemStringProperty(String key) {

        String strValue = null;
        try {
            Class<?> systemPropertiesClazz = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClazz.getMethod("get",
                    new Class[] {
                        String.class
                    });
            Object args[] = new Object[1];
            args[0] = key;
            strValue = (String) m.invoke(systemPropertiesClazz, args);
        } catch (Exception e) {
            CDSLogger.e("CdsLibraryService", "get " + key + " from SystemProperties failed - exception : " + e.toString());
        }
        return strValue;
    }


    /**
     * True only when the build fingerprint contains release-keys.
     */
    public static boolean isSecure() {
        // Checking for key to be a release key
        if(Build.FINGERPRINT != null && Build.FINGERPRINT.contains("release-keys"))
             return true;
        return false;
    }

    /**
     * True when either system property equals its expected value exactly; a property that is
     * unreadable gives null and one that is empty gives empty text, and both count as no match.
     */
    public static boolean isChinaDevice() {
        String propCustomerid = getSystemStringProperty("ro.mot.build.customerid");
        String propRegion = getSystemStringProperty("ro.lenovo.region");
        
        if ((!TextUtils.isEmpty(propCustomerid) && "retcn".equals(propCustomerid)) ||
                (!TextUtils.isEmpty(propRegion) && "prc".equals(propRegion))) {
            return true;
        }
        return false;
    }
    
}
