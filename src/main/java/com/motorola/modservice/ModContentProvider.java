/*
 * Serves the mod database through the com.motorola.mod.provider authority. Each path maps to a
 * table or, for mod_protocols, to the ModContract.VIEW_MOD_INFO view. Writes send change
 * notifications on the written URI so registered observers, such as the authenticator's, learn
 * about new consent or certification values. Writes are only allowed on real tables, so
 * mod_protocols can be queried but never written.
 */
package com.motorola.modservice;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.motorola.mod.ModContract;

public class ModContentProvider extends ContentProvider {

    /**
     * Path codes 0 to 4; query and getTableName must agree on them.
     */
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.motorola.mod.provider", "mod", 0);
        uriMatcher.addURI("com.motorola.mod.provider", "mod_protocols", 3);
        uriMatcher.addURI("com.motorola.mod.provider", "protocol", 1);
        uriMatcher.addURI("com.motorola.mod.provider", "cert_mod", 2);
        uriMatcher.addURI("com.motorola.mod.provider", "uid_perms", 4);
    }

    private ModDatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = ModDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri res = null;
        String table = getTableName(uri);
        if (table != null) {
            // CONFLICT_REPLACE replaces a row that breaks a uniqueness constraint instead of
            // rejecting the insert.
            long rowId = dbHelper.getWritableDatabase().insertWithOnConflict(table, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            res = ContentUris.withAppendedId(uri, rowId);
            // Every insert on a known table notifies, unlike update and delete, which notify only
            // when rows changed.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return res;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case 0:
                qb.setTables("mod_table");
                break;
            case 1:
                qb.setTables("cport_table");
                break;
            case 2:
                qb.setTables("cert_mod");
                break;
            case 3:
                qb.setTables(ModContract.VIEW_MOD_INFO);
                break;
            case 4:
                qb.setTables("uid_perms");
                break;
            default:
                // Unknown paths throw here, while insert, update and delete return null or 0 for
                // them.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        Cursor cursor = qb.query(dbHelper.getReadableDatabase(), projection, selection,
                selectionArgs, uri.getQueryParameter("GROUP_BY"), null, sortOrder);
        // Ties the cursor to the URI so later notifyChange calls on it reach the cursor's
        // observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        int res = 0;
        String table = getTableName(uri);
        if (table != null) {
            res = dbHelper.getWritableDatabase().delete(table, where, selectionArgs);
        }
        if (res > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return res;
    }

    /**
     * Returns null for the mod_protocols path as well as unknown paths, which is what makes that
     * view read-only.
     */
    String getTableName(Uri uri) {
        String table = null;
        switch (uriMatcher.match(uri)) {
            case 0:
                table = "mod_table";
                break;
            case 1:
                table = "cport_table";
                break;
            case 2:
                table = "cert_mod";
                break;
            case 4:
                table = "uid_perms";
                break;
        }
        return table;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int res = 0;
        String table = getTableName(uri);
        if (table != null) {
            res = dbHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
        }
        if (res > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return res;
    }
}
