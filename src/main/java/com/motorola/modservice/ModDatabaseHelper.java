/*
 * Owns the SQLite database mod.db through one process-wide SQLiteOpenHelper. onCreate builds four
 * tables: one row per mod keyed by vid, pid and uid with attach counters and firmware update
 * state, per-mod protocol versions, certified vid and pid pairs, and per-mod permissions held by a
 * puid. Any version change drops all four tables and recreates them, so stored data is lost on
 * every upgrade.
 */
package com.motorola.modservice;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.motorola.mod.ModContract;

public class ModDatabaseHelper extends SQLiteOpenHelper {

    private final Context context;

    private static ModDatabaseHelper instance;

    /**
     * Created lazily under the class lock; the Context of the first caller is the one kept for the
     * life of the process.
     */
    static final synchronized ModDatabaseHelper getInstance(final Context context) {
        if (instance == null)
            instance = new ModDatabaseHelper(context);
        return instance;
    }

    /**
     * onCreate runs only for a new file, so a change to any CREATE string needs this raised before
     * existing installs get it, and raising it wipes their data through onUpgrade.
     */
    private static final int DATABASE_VERSION = 8;

    /**
     * AUTOINCREMENT id plus UNIQUE(vid, pid, uid), so a second row for the same triple is rejected
     * under the default conflict handling.
     */
    private static final String CREATE_MOD_TABLE =
            "create table mod_table("
                    + ModContract.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "vid text not null, pid"
                    + " text not null, uid text not null, " +
                    "product text, vendor"
                    + " text , last_attach_time integer, "
                    + "last_detach_time integer, "
                    + "num_attach integer, "
                    + "num_attach_today integer, "
                    + "num_detach_today integer, "
                    + "apk text , "
                    + "is_certified integer , "
                    + "has_user_consent integer , "
                    + "setup_complete integer,  "
                    + "fw_version text, "
                    + "update_status integer DEFAULT 0 ,  "
                    + "update_version text, "
                    + "update_details text, "
                    + "update_uri text, "
                    + "update_size integer, "
                    + "update_batt integer, "
                    + "mandatory integer, "
                    + "update_managed_ota integer DEFAULT 0, "
                    + "ignore_release text, "
                    + "num_ignore integer DEFAULT 0 ,  "
                    + "last_update_check integer DEFAULT 0 , "
                    + "update_fail_code text  , "
                    + "update_retry_phase integer DEFAULT 0  , "
                    + "auto_install integer DEFAULT 0  , "
                    + " UNIQUE(vid"
                    + ",pid,uid));";

    /**
     * One row per mod and protocol; mod holds a mod_table id, and SQLite applies ON DELETE CASCADE
     * only while foreign-key enforcement is on for the connection.
     */
    private static final String CREATE_CPORT_TABLE =
            "create table cport_table("
                    + ModContract.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "protocol integer not null, "
                    + "major_version integer not null, "
                    + "minor_version integer not null, "
                    + "mod integer not null "
                    + " REFERENCES mod_table"
                    + "(" + ModContract.COLUMN_ID + ")"
                    + " ON DELETE CASCADE "
                    + ", UNIQUE(mod,protocol"
                    + "));";

    /**
     * At most one row per vid and pid pair.
     */
    private static final String CREATE_CERT_MOD_TABLE =
            "create table cert_mod"
                    + "(" + ModContract.COLUMN_ID + " INTEGER PRIMARY KEY " +
                    "AUTOINCREMENT, vid text not null, "
                    + "pid text not null, "
                    + " UNIQUE(pid"
                    + ",vid));";

    /**
     * At most one row per mod, puid and perm, tied to mod_table the same way as cport_table.
     */
    private static final String CREATE_UID_PERMS_TABLE =
            "create table uid_perms"
                    + "(" + ModContract.COLUMN_ID + " INTEGER PRIMARY KEY "
                    + "AUTOINCREMENT, perm"
                    + " text not null, puid integer not null, "
                    + "mod integer not null " +
                    " REFERENCES mod_table"
                    + "(" + ModContract.COLUMN_ID + ")"
                    + " ON DELETE CASCADE "
                    + ", UNIQUE(mod"
                    + ",puid," +
                    "perm));";

    private ModDatabaseHelper(final Context context) {
        // SQLiteOpenHelper opens the file lazily on the first getReadableDatabase or
        // getWritableDatabase call, which is when onCreate or onUpgrade runs.
        super(context, "mod.db", null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        Log.w("ModContract", "onCreate Database");
        db.execSQL(CREATE_MOD_TABLE);
        db.execSQL(CREATE_CPORT_TABLE);
        db.execSQL(CREATE_CERT_MOD_TABLE);
        db.execSQL(CREATE_UID_PERMS_TABLE);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.w("ModContract",
                "Upgrading database from version " + oldVersion + " to " + newVersion
                        + ", which will destroy all old data");
        // IF EXISTS lets the drops succeed even when an older schema lacked one of these tables.
        db.execSQL("DROP TABLE IF EXISTS mod_table");
        db.execSQL("DROP TABLE IF EXISTS cport_table");
        db.execSQL("DROP TABLE IF EXISTS cert_mod");
        db.execSQL("DROP TABLE IF EXISTS uid_perms");
        // Rebuilds from the current CREATE strings, leaving all tables empty.
        onCreate(db);
    }

}
