/*
 * Records mod usage in the ModContract provider. recordAttach creates or updates a mod row with
 * total and per-day attach counts and deletes its protocol rows; updateModDevice and
 * insertProtocol then refresh the descriptive columns and add the protocols back. recordDetach
 * maintains the per-day detach count. Every lookup queries the provider directly and never uses
 * the cached id. syncCachedId derives the attached mod's id from the newest attach and detach
 * times.
 */
package com.motorola.modservice;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.motorola.mod.ModConnection;
import com.motorola.mod.ModContract;
import com.motorola.mod.ModDevice;

import java.util.TimeZone;
import java.util.UUID;

/**
 * Persists per-mod attach/detach statistics and protocol lists in the ModContract provider. Rows
 * are keyed by (vid, pid, uid), and one row id is cached in memory and mirrored in the "lmod"
 * preferences.
 */
public class ModDbManager{
    /**
     * Read once, when the class initializes.
     */
    private static final boolean DEBUG = ModManagerService.adbInsecure;
    /**
     * -1 means no cached row; only syncCachedId and clearCachedId change it.
     */
    private int modDbId = -1;
    private static ModDbManager sInstance = null;

    private ModDbManager() {
        // Empty constructor
    }

    /**
     * Creates the single instance lazily under the class lock. The cached row id lives on this
     * instance, so every caller shares it.
     */
    static ModDbManager getInstance() {
        synchronized(ModDbManager.class) {
            if (sInstance == null) {
                sInstance = new ModDbManager();
            }
        }
        return sInstance;
    }

    /**
     * Update the device information and protocol list in the database
     *
     * @param device Newly connected ModDevice
     * @return Mod DB ID of the record
     **/
    int updateModDevice(Context context, ModDevice device) {
        ContentValues cv = new ContentValues();
        // findModDbId already returns -1 for a null device, so a null or unrecorded device returns
        // -1 without touching the provider.
        int modDbId = findModDbId(context, device);
        if (modDbId == -1 || device == null) {
            return modDbId;
        }

        // Update the device information
        cv.put("product", device.getProductString());
        cv.put("vendor", device.getVendorString());
        cv.put("fw_version", device.getFirmwareVersion());
        context.getContentResolver().update(ModContract.CONTENT_URI_MOD, cv,
                "_ID=?", new String[]{"" + modDbId});

        // Clear the old protocols info in db
        context.getContentResolver().delete(ModContract.CONTENT_URI_PROTOCOLS,
                "mod=?", new String[]{"" + modDbId});

        // This mod now has no protocol rows until insertProtocol adds them again.
        return modDbId;
    }

    /**
     * Add a protocol entry to database
     *
     * @param device Attaching ModDevice
     * @param connection Connections related to this protocol
     * @return Row ID of the protocol entry
     **/
    int insertProtocol(Context context, ModDevice device, ModConnection connection) {
        int protoDbId = -1;
        // Returns -1 when the mod has no row, when the connection has no protocol, or when the
        // insert yields no URI. The connection itself must be non-null.
        int modDbId = findModDbId(context, device);
        if (modDbId == -1) {
            return protoDbId;
        }

        ContentValues cv = new ContentValues();

        if (connection.getProtocol() != null) {
            // The raw id is stored, not the enum, so ids with no known Protocol are still
            // recorded.
            cv.put("protocol", connection.getProtocol().getRawProtocolId());
            cv.put("major_version", connection.getProtocol().getVersionMajor());
            cv.put("minor_version", connection.getProtocol().getVersionMinor());
            // Links the protocol row to its mod row, which is what the "mod=?" deletes match.
            cv.put("mod", modDbId);

            Uri uri = context.getContentResolver()
                .insert(ModContract.CONTENT_URI_PROTOCOLS, cv);
            if (uri != null) {
                // ContentUris.parseId reads the new row id from the last path segment of the
                // returned URI.
                protoDbId = (int) ContentUris.parseId(uri);
            }
        }
        return protoDbId;
    }

    /**
     * Records the attach event in database, creating an entry if required.
     *
     * @param vid Mod vendor ID
     * @param pid Mod product ID
     * @param uid Mod unique ID
     * @param isCertified flag to certify whether the attached mod is certified
     * @param consent User consent value
     * @param isModDeviceAuth flag to certify whether the device is authorized or not
     *
     * @return the modID
     */
    int recordAttach(Context context, int vid, int pid, UUID uid,
             boolean isCertified,int consent, boolean isModDeviceAuth) {
        // uid must be non-null because its string form is the third lookup key.
        int modID = queryModDbId(context, vid, pid, uid);
        ContentValues cv = new ContentValues();
        // One timestamp is used both for last_attach_time and for the start-of-day comparison.
        long attachTime = System.currentTimeMillis();
        ContentResolver cr = context.getContentResolver();
        if (modID == -1) {
            // This is a new record set some of the fields in the db
            cv.put("vid", vid);
            cv.put("pid", pid);
            cv.put("uid", uid.toString());
            cv.put("last_attach_time", attachTime);
            cv.put("last_detach_time", 0);
            // An unauthorized first attach still creates the row, but both attach counters start
            // at 0.
            cv.put("num_attach", isModDeviceAuth ? 1 : 0);
            cv.put("num_attach_today", isModDeviceAuth ? 1 : 0);
            cv.put("num_detach_today", 0);
            cv.put("is_certified", isCertified);
            cv.put("has_user_consent", consent);
            // setup_complete starts true only when sys.mod.factory reads exactly "1". A missing
            // property (default "0") or any other value gives false.
            String factoryModeStr = com.motorola.modservice.util.SystemPropertyReader.get("sys.mod.factory","0");
            boolean factoryModeEn = false;
            if ("1".equals(factoryModeStr)){
                factoryModeEn=true;
            }
            // A new row gets setup_complete only here; later attaches never change it.
            cv.put("setup_complete", factoryModeEn);
            Uri insertedItemUri = cr.insert(ModContract.CONTENT_URI_MOD, cv);
            if (insertedItemUri != null) {
                 // If the insert returns no URI, modID stays -1 and that is returned.
                 modID = (int)ContentUris.parseId(insertedItemUri);
                 if (DEBUG) Log.d("ModDbManager", "modDbId after insert " + modID);
            }
        } else { // modID present
                // An unauthorized attach refreshes the timestamps and flags but leaves num_attach
                // unchanged.
                int attachCount = (int) getLongColumn(
                    context, vid, pid, uid, "num_attach");
                if (isModDeviceAuth){
                    ++attachCount;
                }
                long lastAttachTime = getLongColumn(
                    context, vid, pid, uid, "last_attach_time");
                // now is local midnight of the current day. A last attach older than it means
                // nothing attached yet today, so the daily counters restart.
                long now = getStartOfDay(attachTime);
                int attachCountToday = (int) getLongColumn(
                    context, vid, pid, uid, "num_attach_today");
                // Example: the last attach was yesterday at 23:00 and the attach now is today at
                // 08:00; midnight today is later than 23:00, so an authorized attach sets the
                // daily count to 1. A second authorized attach later today raises it to 2.
                if (now > lastAttachTime) {
                    // This is the first attach of today
                    if (isModDeviceAuth){
                        attachCountToday = 1;
                    }
                    else {
                        // Even an unauthorized first attach of the day resets the daily count, to
                        // 0 here, discarding the previous day's value.
                        attachCountToday = 0;
                    }
                } else {
                    if (isModDeviceAuth){
                        ++attachCountToday;
                    }
                }
                cv.put("num_attach_today", attachCountToday);
                // The detach counter restarts on the day's first attach too, so both daily counts
                // cover the same day.
                if (now > lastAttachTime) {
                    cv.put("num_detach_today", 0);
                }
                // last_detach_time is not touched here, so syncCachedId will see this attach as
                // newer than the last detach.
                cv.put("last_attach_time", attachTime);
                cv.put("num_attach", attachCount);
                cv.put("is_certified", isCertified);
                cv.put("has_user_consent", consent);
                cr.update(ModContract.CONTENT_URI_MOD, cv, "_ID=?",
                        new String[]{"" + modID});

                // Clear the old protocols info in db
                cr.delete(ModContract.CONTENT_URI_PROTOCOLS,
                        "mod = ?", new String[]{Integer.toString(modID)});
        }

        return modID;
    }

    /**
     * Records the detach event in database
     *
     * @param device the attached ModDevice
     *
     * @return the modID
     */
    int recordDetach(Context context, ModDevice device) {
        // device must be non-null; its ids form the lookup key.
        int vid = device.getVendorId();
        int pid = device.getProductId();
        UUID uid = device.getUniqueId();

        // An unrecorded mod returns -1 without writing anything.
        int modID = queryModDbId(context, vid, pid, uid);

        if (modID == -1) {
            return modID;
        }
        ContentValues cv = new ContentValues();
        long detachTime = System.currentTimeMillis();
        // A row that has never detached holds 0 from recordAttach, so its first detach always
        // counts as 1.
        long lastDetachTime = getLongColumn(
                context, vid, pid, uid, "last_detach_time");
        long now = getStartOfDay(detachTime);

        int detachCountToday = (int) getLongColumn(
                context, vid, pid, uid, "num_detach_today");
        // Same day rule as recordAttach: the first detach after local midnight counts as 1.
        if (now > lastDetachTime) {
            // This is the first detach of today
            detachCountToday = 1;
        } else {
            ++detachCountToday;
        }
        cv.put("num_detach_today", detachCountToday);
        // Only the detach columns change; the attach counters stay as they are.
        cv.put("last_detach_time", detachTime);

        context.getContentResolver().update(ModContract.CONTENT_URI_MOD, cv,
                "_ID=?", new String[]{"" + modID});

        return modID;
    }

    private long getLongColumn(Context context,
        int vid, int pid, UUID uid, String colName) {
        // Returns 0 when the cursor is null or no row matches. With several matching rows only the
        // first is read.
        long colValue = 0;
        String selection = "vid = ? "
                + "AND pid = ? " + "AND uid = ? ";
        // uid must be non-null because its string form is the third argument.
        String[] selectionArgs = {
                "" + vid, "" + pid, uid.toString()
        };
        Cursor rs = context.getContentResolver().query(ModContract.CONTENT_URI_MOD,
                new String[]{colName}, selection, selectionArgs, null);
        if (rs != null && rs.getCount() > 0) {
            rs.moveToFirst();
            colValue = rs.getLong(0);
        }

        if (rs != null) {
            rs.close();
        }
        return colValue;
    }

    /**
     * Returns the row ID for the ModDevice. Does not do a cache lookup.
     *
     * @param device the connected ModDevice
     *
     * @return the modID Or -1 if the device is null
     */
    int findModDbId(Context context, ModDevice device) {
        if (device == null) {
            return -1;
        }
        int vid = device.getVendorId();
        int pid = device.getProductId();
        UUID uid = device.getUniqueId();

        return queryModDbId(context, vid, pid, uid);
    }

    /**
     * Queries the database for the Mod ID.
     * Does not do a cache lookup.
     *
     * @param vid Mod vendor ID
     * @param pid Mod product ID
     * @param uid Mod unique ID
     *
     * @return the modID
     */
    int queryModDbId (Context context, int vid, int pid, UUID uid) {
        // Returns -1 when the cursor is null or no row matches. With duplicate keys the first row
        // returned wins.
        int modID = -1;
        String selection = "vid = ? "
                + "AND pid = ? " + "AND uid = ? ";
        String[] selectionArgs = {
                "" + vid, "" + pid, uid.toString()
        };
        // Only the row id is fetched.
        String[] projection = {
                "_id"
        };

        // query
        Cursor rs = context.getContentResolver().query(ModContract.CONTENT_URI_MOD,
                projection, selection, selectionArgs, null);
        if (rs != null && rs.getCount() > 0) {
            rs.moveToFirst();
            modID = (int) rs.getInt(0);
        }
        if (rs != null) {
            rs.close();
        }

        return modID;
    }

    /**
     * Return the timeStamp of the beginning of the date (day) of the parameter
     *
     * @param timeStamp
     *
     * @return the timeStamp of the beginning of the date (day) of the
     *         parameter
     */
    static long getStartOfDay(long timeStamp) {
        // Example at UTC+2 (offset 7,200,000): timeStamp األ 90,000,000 becomes 97,200,000, is
        // truncated to 86,400,000, and yields 79,200,000, which is local midnight. The offset used
        // is the one in effect at timeStamp.
        long now = timeStamp;
        // The default zone is read on every call, so a zone change affects the next call.
        int timeZoneOffset = TimeZone.getDefault().getOffset(now);
        now += timeZoneOffset;
        // 86,400,000 ms per day.
        now -= now % (1000 * 60 * 60 * 24); // start of day UTC time
        return now - timeZoneOffset;
    }

    /**
     * Cache the mod DB ID from database
     **/
    void syncCachedId(Context context, boolean sync) {
        // sync=true recomputes the id from the provider and persists it. sync=false only restores
        // the persisted id, defaulting to -1.
        SharedPreferences sp = context.getSharedPreferences("lmod",
                Context.MODE_PRIVATE);
        int id = -1;
        if (sync) {
            ContentResolver cr = context.getContentResolver();
            // Find a valid and unique id from table
            Cursor rs = cr.query(ModContract.CONTENT_URI_MOD, new String[] {
                    "MAX(last_attach_time) AS lat", "MAX(last_detach_time) AS ldt"
            }, null, null, null);
            if (rs != null) {
                if (rs.moveToNext()) {
                    long lastAttach = rs.getLong(rs.getColumnIndex("lat"));
                    long lastDetach = rs.getLong(rs.getColumnIndex("ldt"));
                    // Closed before rs is reused for the second query.
                    rs.close();

                    // A mod counts as attached only when the newest attach is later than the
                    // newest detach. Equal values, such as both 0, leave id at -1.
                    if (lastAttach > lastDetach) {
                        String[] projection = {
                                "_id"
                        };
                        // Matches the exact newest attach time to find the row that made it.
                        String selection = "last_attach_time=?";
                        String[] selectionArgs = {
                                Long.toString(lastAttach)
                        };
                        // If several rows share that attach time, the first one returned is
                        // cached.
                        rs = cr.query(
                                ModContract.CONTENT_URI_MOD, projection, selection,
                                selectionArgs, null);
                        id = (rs != null && rs.moveToNext()) ? rs.getInt(rs
                                .getColumnIndex("_id")) : -1;
                        if (rs != null) {
                            rs.close();
                        }
                    }
                } else {
                    rs.close(); // no mod exist
                }
            }

            // For detach, set to -1
            SharedPreferences.Editor e = sp.edit();
            // clear() removes every other key in "lmod", so "id" is the only entry left.
            e.clear();
            e.putInt("id", id);
            // commit writes synchronously and its boolean result is ignored; a null first cursor
            // still persists -1.
            e.commit();
        } else {
            id = sp.getInt("id", -1);
        }

        // Both branches leave memory and the stored copy equal.
        modDbId = id;
    }

    /**
     * @return mod DB ID cache
     **/
    int getCachedId() {
        // Reflects only the last syncCachedId or clearCachedId call, not the provider's current
        // contents.
        return modDbId;
    }

    /**
     * Resets both the in-memory value and the persisted copy to -1.
     */
    void clearCachedId(Context context) {
        modDbId = -1;
        // Remove it from shared preference
        SharedPreferences sp = context.getSharedPreferences("lmod",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.clear();
        // Stored in the same layout syncCachedId writes, so a later syncCachedId(context, false)
        // restores -1.
        e.putInt("id", -1);
        e.commit();
    }
}
