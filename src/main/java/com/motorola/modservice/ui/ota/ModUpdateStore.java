/*
 * Reads and writes per-mod firmware-update fields in rows of the mod content provider at
 * ModContract.CONTENT_URI_MOD. The ignore-release and ignore-count fields are addressed by uid
 * alone, while the retry phase is addressed by vendor ID, product ID and uid taken from a mod
 * Bundle. Writes use update only, so they change existing rows and never create one. The getters
 * return 0 when no row matches or the query returns null.
 */
package com.motorola.modservice.ui.ota;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ParcelUuid;

import com.motorola.mod.ModContract;
import com.motorola.modservice.ui.Logger2;
import com.motorola.modservice.ui.ZeroUuidHolder;

import java.util.UUID;

public class ModUpdateStore {
    private static final String LOG_TAG = FirmwareUpdateService.logTag;

    public static void setIgnoreRelease(ContentResolver resolver,
                                        String uid,
                                        String ignoreRelease) {
        ContentValues values = new ContentValues();
        values.put("ignore_release", ignoreRelease);
        String where = "uid=?";
        String[] args = { uid };
        // Every row whose uid equals the argument is changed; if none matches, the value is not
        // stored anywhere.
        resolver.update(ModContract.CONTENT_URI_MOD, values, where, args);
    }

    public static void setIgnoreCount(ContentResolver resolver, String uid, int count) {
        ContentValues values = new ContentValues();
        values.put("num_ignore", count);
        String where = "uid=?";
        String[] args = { uid };
        resolver.update(ModContract.CONTENT_URI_MOD, values, where, args);
    }

    public static int getIgnoreCount(ContentResolver resolver, String uid) {
        int count = 0;
        String[] projection = { "num_ignore" };
        String where = "uid=?";
        String[] args = { uid };
        Cursor cursor = resolver.query(ModContract.CONTENT_URI_MOD,
                                       projection,
                                       where,
                                       args, null);

        // When several rows share the uid, only the first one is read.
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            int col = cursor.getColumnIndex("num_ignore");
            count = cursor.getInt(col);
        }

        // The cursor is closed on both paths, including when it was empty.
        if (cursor != null) {
            cursor.close();
        }

        return count;
    }

    public static void setRetryPhase(ContentResolver resolver,
                                     int phase,
                                     Bundle modData){
        Logger2.debug(LOG_TAG, "Setting retry phase to " + phase);
        ContentValues values = new ContentValues();
        // Bundle.getInt returns 0 for a missing "vid" or "pid", so those become "0" in the where
        // clause.
        int vid = modData.getInt("vid");
        int pid = modData.getInt("pid");
        ParcelUuid parcelUid = modData.getParcelable("uid");
        // A bundle without "uid" falls back to ZeroUuidHolder.ZERO_UUID, and the row is then
        // matched on that value's string.
        UUID uid = parcelUid == null ? ZeroUuidHolder.ZERO_UUID : parcelUid.getUuid();
        values.put("update_retry_phase", phase);
        String where = "vid=? and pid=? and uid=?";
        // The stored uid must equal UUID.toString's lowercase hyphenated form exactly for the row
        // to match.
        String[] args = {String.valueOf(vid), String.valueOf(pid), uid.toString()};
        resolver.update(ModContract.CONTENT_URI_MOD, values, where, args);
    }

    /**
     * Uses the same three-part match as setRetryPhase, so a phase stored there is read back only
     * with an equal vid, pid and uid.
     */
    public static int getRetryPhase(ContentResolver resolver, Bundle modData) {
        int phase = 0;
        int pid = modData.getInt("pid");
        int vid = modData.getInt("vid");
        ParcelUuid parcelUid = modData.getParcelable("uid");
        UUID uid = parcelUid == null ? ZeroUuidHolder.ZERO_UUID : parcelUid.getUuid();
        String[] projection = { "update_retry_phase" };
        String where = "vid=? and pid=? and uid=?";
        String[] args = {String.valueOf(vid), String.valueOf(pid), uid.toString()};
        Cursor cursor = resolver.query(ModContract.CONTENT_URI_MOD,
                                       projection,
                                       where,
                                       args,
                                       null);
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            int col = cursor.getColumnIndex("update_retry_phase");
            phase = cursor.getInt(col);
        }

        if (cursor != null) {
            cursor.close();
        }

        return phase;
    }
}
