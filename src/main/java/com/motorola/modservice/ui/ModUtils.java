/*
 * Static helpers for the mod service UI. They read system properties and vendor settings through
 * reflection, keep per-mod setup, consent and update state in the mod content provider, inspect
 * attached devices through ModManager, check package, intent and network availability, and format
 * values for display. The intent-based helpers read the "vid", "pid" and "uid" extras, using -1
 * for a missing id and ZeroUuidHolder.ZERO_UUID for a missing uid. They then read or write rows
 * selected by "vid=? and pid=? and uid=?", so markModeAsKnown and markModeAsUnknown change what
 * isFirstTimeAttach later reports for the same intent. Download and capability-alert choices
 * persist in the default shared preferences.
 */
package com.motorola.modservice.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.VectorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.motorola.mod.ModContract;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModManager;
import com.motorola.mod.ModProtocol;
import com.motorola.modservice.R;
import com.motorola.modservice.ui.intro.IntroProducts;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Every member is static, so the class is used without an instance and holds no per-object state.
 */
public class ModUtils {
    private static final String TAG = "MODS-" + ModUtils.class.getSimpleName();
    /**
     * Resolved once at class load through getSystemProperty, so it falls back to "user" when the
     * property cannot be read.
     */
    public static final String BUILD_TYPE = getSystemProperty("ro.build.type", "user");

    /**
     * Calls the platform SystemProperties.get(String, String) through reflection. That call
     * returns defaultVal itself when the property is unset. IllegalArgumentException is rethrown
     * to the caller, while any other failure, such as a missing class or a denied access, is
     * logged and yields defaultVal.
     */
    public static String getSystemProperty(String name, String defaultVal) {
        String value = defaultVal;
        try {
            Class sysProperties = Class.forName("android.os.SystemProperties");
            Method getProp = sysProperties.getDeclaredMethod("get", String.class, String.class);
            value = (String) getProp.invoke(sysProperties, name, defaultVal);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            Logger2.error(TAG, "Failed to get system property, " + name);
            value = defaultVal;
        }
        return value;
    }

    public static boolean isUserBuild() {
        // A null build type also counts as a user build, so only an explicit other value such as
        // "userdebug" makes this false.
        return BUILD_TYPE == null || BUILD_TYPE.equals("user");
    }

    public static boolean isDemoModeCharging() {
        // Only the exact string "1" enables it; an unset property reads as the default "0".
        return getSystemProperty("persist.mot.demo_mode_charging", "0").equals("1");
    }

    /**
     * Missing extras become vid -1, pid -1 and the zero UUID, so the lookup only matches a row
     * stored with those same fallback values.
     */
    public static boolean isFirstTimeAttach(Context context, Intent intent) {
        int vid = intent.getIntExtra("vid", -1);
        int pid = intent.getIntExtra("pid", -1);
        Logger2.error(TAG, "Pulling uid");
        ParcelUuid puuid = intent.getParcelableExtra("uid");
        UUID uid = puuid == null ? ZeroUuidHolder.ZERO_UUID : puuid.getUuid();
        return isFirstTimeAttach(context, vid, pid, uid);
    }

    /**
     * Demo mode always returns true without touching the provider. Otherwise the result is true
     * only when a matching row has setup_complete 0: a value of 1 gives false, and no row or a
     * null cursor also gives false. uuid must be non-null because it is dereferenced for logging
     * and for the selection.
     */
    public static boolean isFirstTimeAttach(Context context, int vid, int pid, UUID uuid) {
        boolean isFirstTimeAttach = true;
        Logger2.debug(TAG, "isFirstTimeAttach " + vid + ":" + pid + ":" + uuid.toString());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isDemoModeOn = pref.getBoolean("demo_mode", false);
        // With demo mode on, every attach counts as a first attach, so the setup path runs each
        // time.
        if (isDemoModeOn) {
            return isFirstTimeAttach;
        }

        String selection = "vid=? and pid=? and uid=?";
        // Values are bound as strings, with the UUID in its canonical hyphenated form, so stored
        // uid values must use that same form to match.
        String[] selectionArgs = new String[]{Integer.toString(vid),
                Integer.toString(pid),
                uuid.toString()};
        Logger2.debug(TAG, Arrays.toString(selectionArgs));

        String[] queryCol = new String[]{"setup_complete"};
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(ModContract.CONTENT_URI_MOD, queryCol, selection, selectionArgs,
                null);
        // Only the first row is read when several rows share the same ids.
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();

            // The column is read as an int and parsed back, so any non-zero stored value means
            // setup is complete.
            String columnVals = cursor.getInt(0) + "";
            Logger2.debug(TAG, "firstTimeAttach : " + columnVals);

            /* if value is set to 0 for setup_complete
            * firstTimeAttach is true. for all other values
            * returns false
            */
            isFirstTimeAttach = (Integer.valueOf(columnVals) == 0);

        } else {
            Logger2.debug(TAG, "UID not found in db");
            isFirstTimeAttach = false;
        }

        // The cursor is closed on both the found and not-found paths before returning.
        if (cursor != null) {
            cursor.close();
        }

        Logger2.debug(TAG, "isFirstTimeAttach returning " + isFirstTimeAttach);
        return isFirstTimeAttach;
    }

    /**
     * Used with Vibrator.vibrate(long[], int), which reads alternating off and on durations in
     * milliseconds, starting with an off delay.
     */
    public static final long[] ATTACH_VIBRATION_PATTERN = {0, 0, 113};

    /**
     * The pattern is used only when it is non-null and the device reports the
     * "com.motorola.haptic" feature. Otherwise a single vibration of duration milliseconds plays.
     * A repeat index of -1 plays the pattern once.
     */
    public static void vibrateOnAttach(Context context, long[] pattern, int duration) {
        Logger2.debug(TAG, "starting attach vibration");
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        PackageManager pm = context.getPackageManager();
        if (pattern != null && pm.hasSystemFeature("com.motorola.haptic")) {
            vibrator.vibrate(pattern, -1);
        } else {
            vibrator.vibrate(duration);
        }
    }

    /**
     * Sets setup_complete to true for the intent's mod, after which isFirstTimeAttach returns
     * false for the same vid, pid and uid. It uses the same extra defaults as isFirstTimeAttach so
     * that both build the same key.
     */
    public static void markModeAsKnown(Context context, Intent intent) {
        Logger2.debug(TAG, "markModeAsKnown " + intent.toUri(0));
        ParcelUuid puuid = intent.getParcelableExtra("uid");
        UUID uid = puuid == null ? ZeroUuidHolder.ZERO_UUID : puuid.getUuid();
        int vid = intent.getIntExtra("vid", -1);
        int pid = intent.getIntExtra("pid", -1);

        updateDbSetupComplete(context.getContentResolver(), vid, pid, uid, true);
    }

    /**
     * Sets setup_complete back to false, so the next isFirstTimeAttach for these ids returns true
     * if the row exists.
     */
    public static void markModeAsUnknown(Context context, Intent intent) {
        Logger2.debug(TAG, "markModeAsUnKnown " + intent.toUri(0));
        ParcelUuid puuid = intent.getParcelableExtra("uid");
        UUID uid = puuid == null ? ZeroUuidHolder.ZERO_UUID : puuid.getUuid();
        int vid = intent.getIntExtra("vid", -1);
        int pid = intent.getIntExtra("pid", -1);

        updateDbSetupComplete(context.getContentResolver(), vid, pid, uid, false);
    }

    /**
     * Returns the number of rows the provider updated; this is 0 when no row matches, because
     * nothing is inserted.
     */
    private static int updateDbSetupComplete(ContentResolver cr, int vid, int pid, UUID uuid,
                                             boolean isSetupComplete) {
        Logger2.debug(TAG, "updateDbsetupComplete uid is " + uuid);
        String selection = "vid=? and pid=? and uid=?";
        String[] selectionArgs = new String[]{Integer.toString(vid),
                Integer.toString(pid),
                uuid.toString()};

        ContentValues values = new ContentValues();
        // isFirstTimeAttach later reads this column as an int and treats only 0 as setup not
        // complete.
        values.put("setup_complete", isSetupComplete);
        int ret = cr.update(ModContract.CONTENT_URI_MOD, values, selection,
                selectionArgs);
        Logger2.debug(TAG, "updateDbsetupComplete; Update db returned " + ret);
        return ret;
    }

    /**
     * A null selection targets every row, so afterwards every stored mod is reported as a first
     * attach again.
     */
    public static void resetSetupComplete(Context context) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("setup_complete", false);
        cr.update(ModContract.CONTENT_URI_MOD, values, null, null);
    }

    /**
     * True only when some listed device matches all of the uid, vendor id and product id in args.
     * Missing vid or pid read as 0 here, unlike the -1 used by the intent helpers. A
     * RemoteException from the manager is printed and the method returns false.
     */
    public static boolean isModAttached(ModManager mModManager, Bundle args) {
        if (mModManager == null) {
            return false;
        }
        try {
            List<ModDevice> result = mModManager.getModList(true);
            if (result != null && result.size() > 0) {
                for (ModDevice device : result) {
                    int vid = args.getInt("vid", 0);
                    int pid = args.getInt("pid", 0);
                    ParcelUuid puuid = args.getParcelable("uid");
                    // Without a uid in args, no device can match, so the loop ends with false.
                    if (puuid != null) {
                        UUID uuid = puuid.getUuid();
                        // The UUIDs are compared by their string forms, and a device with a null
                        // unique id never matches.
                        if (uuid != null && device.getUniqueId() != null &&
                                uuid.toString().equals(device.getUniqueId().toString()) &&
                                vid == device.getVendorId() && pid == device.getProductId()) {
                            return true;
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Logger2.debug(TAG, "Mod is not attached");
        return false;
    }

    /**
     * A null intent gives false; otherwise the decision is made on its extras.
     */
    public static boolean isCardock(Intent intent) {
        if (intent != null) {
            return isCardock(intent.getExtras());
        } else {
            return false;
        }
    }

    /**
     * Expects a non-null bundle and reads the ModDevice stored under "mod".
     */
    public static boolean isCardock(Bundle bundle) {
        ModDevice device = bundle.getParcelable("mod");
        return isCardock(device);
    }

    /**
     * Returns true only for a device whose category is DOCK and whose type value equals
     * ModTypeDock.CAR. A null device, category or type gives false.
     */
    public static boolean isCardock(ModDevice device) {
        if (device == null) {
            Logger2.debug(TAG, "isCardock : no device info, returning false");
            return false;
        }

        ModDevice.ModCategory category = device.getCategory();
        if (category == null) {
            Logger2.debug(TAG, "isCardock : no device category info, returning false");
            return false;
        }

        int modAttachedCategory = category.getValue();

        Logger2.debug(TAG, "Mod Attached Category " + modAttachedCategory);
        // if attached mod is not a dock, return false
        if (modAttachedCategory != ModDevice.ModCategory.DOCK.getValue()) {
            return false;
        }

        Enum devType = device.getType();
        if (devType == null) {
            return false;
        }

        // The cast requires getType to return an enum implementing ModDevice.ModType; any other
        // enum would throw ClassCastException here.
        int modAttachedDockType = ((ModDevice.ModType) devType).getValue();

        Logger2.debug(TAG, "Mod Attached Dock Type " + modAttachedDockType);
        // Return true if Attached Mod is car dock mod.
        return modAttachedDockType == ModDevice.ModTypeDock.CAR.getValue();
    }

    /**
     * True as soon as any listed device declares a non-empty protocol list made up only of
     * CONTROL, FIRMWARE and VENDOR. For example, [CONTROL, FIRMWARE] gives true, while adding any
     * other protocol gives false for that device. Devices with a null or empty list are skipped. A
     * RemoteException is printed and the method returns false.
     */
    public static boolean isInBootloaderMode(ModManager mModManager) {
        if (mModManager == null) {
            return false;
        }
        try {
            List<ModDevice> result = mModManager.getModList(false);
            if (result != null && result.size() > 0) {
                for (ModDevice device : result) {
                    List<ModProtocol.Protocol> declaredProtocols = device.getDeclaredProtocols();
                    if (declaredProtocols != null && declaredProtocols.size() > 0) {
                        boolean allBootloaderProtocol = true;
                        for (ModProtocol.Protocol protocol : declaredProtocols) {
                            if (protocol != ModProtocol.Protocol.CONTROL &&
                                    protocol != ModProtocol.Protocol.FIRMWARE &&
                                    protocol != ModProtocol.Protocol.VENDOR) {
                                allBootloaderProtocol = false;
                                break;
                            }
                        }
                        if (allBootloaderProtocol) {
                            Logger2.debug(TAG, "Mod is in Bootloader mode");
                            return true;
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Logger2.debug(TAG, "Mod is not in Bootloader mode");
        return false;
    }

    /**
     * Performs a blocking HTTP GET, so it must not run on the main thread. Returns true only for a
     * 200 response, and false for any other code or for an IOException. The connection is always
     * released in the finally block.
     */
    public static boolean isAvailableForDownload(String packageName) {
        HttpURLConnection conn = null;
        URL url;
        try {
            url = new URL("https://play.google.com/store/apps/details?id=" + packageName);

            // Only the exact region "CN" changes the target; a missing property reads as "US".
            String region = getSystemProperty("ro.product.locale.region", "US");
            if ("CN".equals(region)) {
                if ("com.google.android.projection.gearhead".equals(packageName)) {
                    return false;
                }
                // In that region one package is reported unavailable without any request, and
                // every other package is checked against a different store page.
                url = new URL("http://www.lenovomm.com/appdetail/" + packageName + "/0");
            }

            Logger2.debug(TAG, "isAvailableForDownload url is " + url);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();

            // A 404 or any other non-200 code, including a redirect the connection did not follow,
            // yields false.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            Logger2.error(TAG, "exception inside isAvailableForDownload");
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }

    /**
     * The percent formatter multiplies by 100, so the value is first scaled down. For example, 45
     * becomes 0.45 and formats as "45%" in a US locale, using the default locale.
     */
    public static String formatPercent(int percent) {
        return NumberFormat.getPercentInstance().format(percent / 100.0);
    }

    public static int getBatteryProfile(){
        return 1;
    }

    /**
     * Any plug type except 0 and 8 counts as active, so 1 gives true and 8 gives false.
     * adjustState relies on this split.
     */
    public static boolean isActiveStatus(int plugType) {
        return plugType != 0 && plugType  != 8;
    }

    /**
      * Check if a package is installed or not.
      * @param context - Context instance.
      * @param packageName - Package name to check.
      * @return true if the package is installed, false otherwise.
      */

    public static boolean isPackageInstalled(Context context, String packageName) {
        // A null context returns false rather than throwing.
        if (context == null) {
            Logger2.debug(TAG, "should not be here! Context is null");
            return false;
        }

        boolean found = false;
        PackageManager packMan = context.getPackageManager();
        PackageInfo pkgInfo;
        // A null package name skips the lookup and reports not installed.
        if (packageName != null) {
            try {
                // NameNotFoundException is the normal not-installed path and leaves found false.
                pkgInfo = packMan.getPackageInfo(packageName, 0);
                if (pkgInfo != null && pkgInfo.packageName != null) {
                    Logger2.debug(TAG, packageName + " is found");
                    found = true;
                }
            } catch (PackageManager.NameNotFoundException nnf) {
                Logger2.debug(TAG, packageName + " is NOT found");
            }
        }
        return found;
    }

    /**
     * Check if there is any intent receiver for a particular Intent or not.
     * @param context - Context instance.
     * @param intent - Intent to check.
     * @return true if there is intent receiver, false otherwise.
     */
    public static boolean canHandleIntent(Context context, Intent intent) {
        if (context == null) {
            Logger2.debug(TAG, "should not be here! Context is null");
            return false;
        }

        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which is what an
        // implicit startActivity needs. Broadcast receivers are checked only when no activity
        // matches.
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfoList != null && resolveInfoList.size() > 0) {
            return true;
        }

        resolveInfoList = pm.queryBroadcastReceivers(intent, 0);
        if (resolveInfoList != null && resolveInfoList.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Check if there is any intent receiver for a particular Intent or not.  If
     * an intent receiver is available, send start intent.
     * @param context - Context instance.
     * @param intent - Intent to check.
     * @return true if an activity was started, false otherwise.
     */
    public static boolean launchIntent(Context context, Intent intent) {
        // When only a broadcast receiver matches, the intent is still broadcast but the method
        // returns false, so true means an activity was started. Starting from a non-Activity
        // context requires the caller to have set FLAG_ACTIVITY_NEW_TASK on the intent.
        if (context == null) {
            Logger2.debug(TAG, "should not be here! Context is null");
            return false;
        }

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // Launch into the first activity handling this intent.
        if (resolveInfoList != null && resolveInfoList.size() > 0) {
            Logger2.debug(TAG, "resolveInfoList size " + resolveInfoList.size());
            Logger2.debug(TAG, resolveInfoList.get(0).toString());
            context.startActivity(intent);
            return true;
        }

        resolveInfoList = pm.queryBroadcastReceivers(intent, 0);
        if (resolveInfoList != null && resolveInfoList.size() > 0)
            context.sendBroadcast(intent);

        return false;
    }

    /**
     * The device's own package is used when present; only a null package falls back to the
     * IntroProducts lookup by vendor and product id. modDevice must be non-null.
     */
    public static String getModPackage(ModDevice modDevice) {
        String packageName = modDevice.getPackage();
        if (packageName == null) {
            packageName = IntroProducts.getProductPackage(modDevice.getVendorId(), modDevice.getProductId());
        }
        return packageName;
    }

    /**
     * Applies the same fallback rule to raw values, for callers that have no ModDevice.
     */
    public static String getModPackage(String pkgName, int vendorId, int productId) {
        String packageName = pkgName;
        if (packageName == null) {
            packageName = IntroProducts.getProductPackage(vendorId, productId);
        }
        return packageName;
    }

    /**
     * Status 1 is never valid, whatever the level. Any other status needs a non-negative
     * level.
     */
    public static boolean isValidState(int modStatus, int modLevel) {
        return (modStatus != 1 && modLevel >= 0);
    }

    /**
     * Only the combination modStatus 2, batteryType 2 and an inactive plugType (0 or 8) is
     * rewritten to 4. For example, (2, 2, 8) gives 4 while (2, 2, 5) stays 2.
     */
    public static int adjustState(int modStatus,int batteryType, int plugType) {
        int adjustedState = modStatus;
        if (modStatus == 2 && batteryType == 2 && !isActiveStatus(plugType)) {
            adjustedState = 4;
        }
        return adjustedState;
    }

    /**
     * Battery type 0 never allows an update. Type 2 is blocked when either value is -1, and type
     * 3 only when chargeStartLevel is -1. For example, (3, -1, 0) is allowed but (2, -1, 0) is
     * not.
     */
    public static boolean isUpdateAllowed(int batteryType, int chargeMode, int chargeStartLevel) {
        return batteryType != 0 && ! (batteryType == 2 && chargeMode == -1) &&
                !((batteryType == 2 || batteryType == 3) && chargeStartLevel == -1);
    }

    /**
     * Defaults to false until setWifiOnlyDownload stores a value under the same key.
     */
    public static boolean isWifiOnlyDownload(Context context){
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("wifi_only_dwnload_selection", false);
    }

    public static void setWifiOnlyDownload(Context context, boolean setChecked){
        Logger2.debug(TAG, "Setting DownloadPrefs " + setChecked);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // isWifiOnlyDownload in this process sees the new value immediately.
        pref.edit().putBoolean("wifi_only_dwnload_selection", setChecked).apply();
    }

    /**
     * Joins the ids with semicolons in decimal, so vendor 66, product 5 and uid U give "66;5;U". A
     * null unique id appears as "null".
     */
    public static String getModKey(ModDevice device) {
        return device.getVendorId() + ";" + device.getProductId() + ";" + device.getUniqueId();
    }

    /**
     * Nothing writes the flag yet, so the capability alert is shown unless it is set.
     */
    public static boolean isCapabilityAlertSuppressed(Context context, String modKey) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is the fixed prefix plus getModKey output, for example
        // "capability_alert_suppressed;66;5;U".
        return pref.getBoolean("capability_alert_suppressed;" + modKey, false);
    }

    /**
     * Builds language and country joined by "_", for example "en_US". A locale without a country
     * gives "en_".
     */
    public static String getLocaleString(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String retVal = locale.getLanguage() + "_" + locale.getCountry();
        return retVal;
    }

    /**
     * Matches by uid alone, so every row with that uid gets the new consent flag. The query before
     * the update only logs the product name and does not affect the update. Returns the number of
     * rows updated, which is 0 for an unknown uid.
     */
    public static int updateUserConsent(ContentResolver cr, String uId, boolean uConsent) {
        Logger2.debug(TAG, "updateDbWithConsent consent is " + uConsent);
        Logger2.debug(TAG, "updateDbWithConsent uid is " + uId);
        String selection = "uid=?";
        String[] selectionArgs = new String[]{uId};

        String[] queryCol = new String[]{"product"};
        Cursor cursor = cr.query(ModContract.CONTENT_URI_MOD, queryCol, selection, selectionArgs,
                null);
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();

            Logger2.debug(TAG, "PRODUCT_NAME : " + cursor.getString(0));
        } else {
            Logger2.debug(TAG, "UID not found in db");
        }

        if (cursor != null) {
            cursor.close();
        }

        ContentValues values = new ContentValues();
        values.put("has_user_consent", uConsent);

        int ret = cr.update(ModContract.CONTENT_URI_MOD, values, selection,
                selectionArgs);
        Logger2.debug(TAG, "User Consent; Update db returned " + ret);
        return ret;
    }

    /**
     * The parameter order is uId, productId, vendorId, but the selection binds vendor first, so
     * callers must pass the product id before the vendor id. Returns 0 when no row matches or the
     * cursor is null.
     */
    public static int getUpdateStatus(Context context, String uId, int productId, int vendorId) {
        int updateStatus = 0;
        String[] query = {"update_status"};
        String selection;
        String[] args;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor;

        selection = "vid=? and pid=? and uid=?";
        args = new String[]{String.valueOf(vendorId), String.valueOf(productId), uId};

        cursor = cr.query(ModContract.CONTENT_URI_MOD, query, selection, args, null);

        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            updateStatus = cursor.getInt(cursor.getColumnIndex("update_status"));
        }

        if (cursor != null) {
            cursor.close();
        }

        return updateStatus;
    }

    /**
     * The thresholds are strict. 1536 bytes gives 1 KB by integer division, exactly 1048576 gives
     * 1024 KB, and 1572864 gives 1.5 MB as a float formatted by the resource string. A negative
     * size returns an empty string.
     */
    public static String formatSize(Context context, long size) {
        String retVal = "";
        if (size >= 0) {
            if (size > 1024 * 1024) {
                float sizeInMb = size / (1024f * 1024f);
                retVal = context.getResources().getString(R.string.size_mb, sizeInMb);
            } else if (size > 1024) {
                long sizeInKB = size / 1024;
                retVal = context.getResources().getString(R.string.size_kb, sizeInKB);
            } else {
                retVal = context.getResources().getString(R.string.size_bytes, size);
            }
        }
        return retVal;
    }

    /**
     * Looks the mod up by uid only, and is true only when is_certified equals 1. A missing row or
     * a null cursor gives false.
     */
    public static boolean isCertified(Context context, String uid) {
        boolean isCertified = false;
        String selection = "uid=?";
        String[] certifyCol = new String[] {"is_certified"};
        String[] selectionArgs = new String[] {uid};
        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(ModContract.CONTENT_URI_MOD, certifyCol, selection,
                selectionArgs, null);
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            isCertified = cursor.getInt(cursor.getColumnIndex(
                    "is_certified")) == 1;
        }

        if (cursor != null) {
            cursor.close();
        }

        return isCertified;
    }

    /**
     * Finds the app task whose id equals the activity's task id and applies the flag to it. A
     * RuntimeException from setExcludeFromRecents is logged rather than rethrown.
     */
    public static void setExcludeFromRecents(Activity activity, boolean excludeFromRecents) {
        ActivityManager activityManager = (ActivityManager)
                activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
        int activityTaskId = activity.getTaskId();
        int tasksSize = tasks.size();
        for (int i = 0; i < tasksSize; i++) {
            ActivityManager.AppTask task = tasks.get(i);
            if (task.getTaskInfo().id == activityTaskId) {
                try {
                    task.setExcludeFromRecents(excludeFromRecents);
                } catch (RuntimeException r) {
                    Logger2.errorWithCause(TAG, "RuntimeException when excluding " +
                            "task from recents.", r);
                }
            }
        }
    }

    /**
     * Fills the store URL resource with the package name, the mod platform SDK level, the SIM
     * operator code, the carrier, Build.DEVICE and the build customer id, in that argument order.
     * Null or empty values are replaced by "" so that "null" never appears in the URL.
     * FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-Activity context.
     */
    public static Intent buildStoreIntent(final Context context) {
        final int level = ModManager.getModPlatformSDKVersion();

        final String mcc;
        String mccTmp = getSimOperator(context);
        if(TextUtils.isEmpty(mccTmp)){
            mccTmp = "";
        }
        mcc = mccTmp;

        final String carrier;
        String carrierTmp = ModUtils.getCarrier(context);
        if(TextUtils.isEmpty(carrierTmp)){
            carrierTmp = "";
        }
        carrier = carrierTmp;

        final String model;
        String modelTmp = Build.DEVICE;
        if(TextUtils.isEmpty(modelTmp)){
            modelTmp = "";
        }
        model = modelTmp;
        // An unset customer id becomes "".
        final String rom_customer_id = ModUtils.getSystemProperty("ro.mot.build.customerid","")
;
        final String uriStr = context.getResources()
                .getString(R.string.mods_store_url, context.getPackageName(),
                           level, mcc, carrier, model, rom_customer_id);


        Logger2.debug(TAG, "uri=" + uriStr);

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The build property wins unless it is empty or "unknown". In that case the vendor global
     * setting "channel_id" is used, and it yields "unknown" if it is null or cannot be read.
     */
    public static String getCarrier(final Context context) {
        String carrier = getSystemProperty("ro.carrier", "unknown");
        if (TextUtils.isEmpty(carrier) || "unknown".equals(carrier)) {
            carrier = getMotorolaSetting(context, "channel_id");
        }
        return carrier;
    }

    /**
     * Returns an empty string when the release property cannot be read.
     */
    public static String getAndroidVersion(final Context context) {
        return getSystemProperty("ro.build.version.release", "");
    }

    /**
     * Calls the static MotorolaSettings.Global.getString(ContentResolver, String) through
     * reflection, so builds without that class fall into the catch. Both a null value and any
     * exception become "unknown".
     */
    private static String getMotorolaSetting(final Context context, final String key) {
        String value;
        try {
            Class<?> moto_settings_global_class =
                    Class.forName("com.motorola.android.provider.MotorolaSettings$Global");
            Method get_method = moto_settings_global_class.getMethod(
                    "getString", ContentResolver.class, String.class);
            value = (String) get_method.invoke(null, context.getContentResolver(), key);
            if (value == null) {
                value = "unknown";
            }
        } catch (Exception ex) {
            Logger2.error(TAG, "get " + key + " from MotorolaSettings failed - " +
                          "exception : " + ex.toString());
            value = "unknown";
        }
        return value;
    }

    /**
     * TelephonyManager returns the SIM's MCC and MNC digits, which can be empty when no SIM is
     * ready; buildStoreIntent handles the empty case.
     */
    public static String getSimOperator(final Context context) {
        return  ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE))
                        .getSimOperator();
    }

    /**
     * Checks Wi-Fi first, then mobile. Any other transport, such as ethernet, is not considered
     * and yields false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nf_WiFi = cn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo nf_Mobile = cn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (nf_WiFi != null && nf_WiFi.isConnected()) {
            return true;
        } else if (nf_Mobile != null && nf_Mobile.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * The hundreds become the major number and the remainder the minor, without zero padding. So
     * 305 gives "3.5" and 1012 gives "10.12", while 310 gives "3.10" and 301 gives "3.1".
     */
    public static String formatVersion(int version) {
        int major = version / 100;
        int minor = version % 100;
        return String.format("%d.%d", major, minor);
    }

    /**
     * Blocked when the device disallows vendor updates, except that vendor id 0x42 is never
     * blocked by this check.
     */
    public static boolean isVendorUpdateBlocked(ModDevice current){
        return !current.getAllowVendorUpdate() && (current.getVendorId() != 0x42);
    }

    /**
     * Parses a hex string with an optional lowercase "0x" prefix and splits it into 16-bit halves:
     * "0x00020005" gives "2.5". An uppercase "0X" prefix is not stripped, so it fails to parse.
     * Null, unparsable or empty input logs an error and returns "".
     */
    public static String parseFirmwareVersion(String s) {
        Logger2.debug(TAG, "getFirmwareVersionString " + s);
        if (s != null) {
            int major, minor;
            long fwVersion = 0;
            try {
                int startIndex = 0;
                if (s.startsWith("0x")) {
                    startIndex = 2;
                }
                fwVersion = Long.parseLong(s.substring(startIndex), 16);
                // The int mask 0xFFFF0000 is sign-extended when ANDed with the long, so only the
                // low 16 bits are cleared before the shift.
                major = (int) ((fwVersion & 0xFFFF0000) >> 16);
                minor = (int) (fwVersion & 0xffff);
                return String.format("%d.%d", major, minor);
            } catch (NumberFormatException e) {
                Logger2.error(TAG, "Cannot parse firmwareversion " + s);
            }
        }
        Logger2.error(TAG, " FirmwareVersion not found ");
        return "";
    }

    /**
     * Only indices 0 to 5 are accepted, each read from the eb_defaults resource array, so that
     * array needs at least six entries. Any other index throws IllegalArgumentException.
     */
    public static int getEbDefault(Context context, int index) {
        final int[] ebDefaults = context.getResources().getIntArray(R.array.eb_defaults);
        int ebDefaultProp = 0;
        switch (index) {
            case 0:
                ebDefaultProp = ebDefaults[index];
                break;
            case 1:
                ebDefaultProp = ebDefaults[index];
                break;
            case 2:
                ebDefaultProp = ebDefaults[index];
                break;
            case 3:
                ebDefaultProp = ebDefaults[index];
                break;
            case 4:
                ebDefaultProp = ebDefaults[index];
                break;
            case 5:
                ebDefaultProp = ebDefaults[index];
                break;
            default:
                throw new IllegalArgumentException("Not supported");
        }
        return ebDefaultProp;
    }

    /**
     * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap. createBitmap requires
     * both intrinsic dimensions to be positive. Setting the bounds to the full canvas makes the
     * drawing fill the bitmap, and it also overwrites the bounds of the drawable passed in.
     */
    public static Bitmap toBitmap(final VectorDrawable vectorDrawable) {
        final Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);

        return bitmap;
    }

    /**
     * Wrapped in ArrayList so that the list can be modified, unlike the fixed-size view that
     * Arrays.asList returns.
     */
    private static List<String> MODEL_LIST_A = new ArrayList<>(Arrays.asList("NVTV2D0601", "NVTV2D0416", "NVTV2D0595", "NVTV2D0593",
                                                                "NV1Z2B0030", "NVTV2D0475", "NVTV2B0802", "NVTV2D0369",
                                                                "NVTV2D0695", "NVTV2D0558", "NV1Z2E0050", "NV1Z2B0132", "NV1Z2B0053"));
    private static List<String> MODEL_LIST_B = new ArrayList<>(Arrays.asList("NVTV2D0573", "NVTV2D0512", "NVTV2D0532", "NVTV2D0582",
                                                  "NVTV2D0528", "NVTV2D0456", "NVTV2D0694", "NVTV2D0547", "NVTV2B0557",
                                                   "NVTV2D0515", "NV1Z2B0324", "NV1Z2E0070", "NV1Z2B0048"));
}
