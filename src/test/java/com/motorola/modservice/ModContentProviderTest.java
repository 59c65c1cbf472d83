/*
 * Drives the mod content provider through the application's ContentResolver. One mod row goes
 * through insert, update, query and delete while a content observer counts change notifications. A
 * URI the provider does not match is then tried with each operation to see how it is refused.
 */
package com.motorola.modservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.mod.ModContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's provider com.motorola.mod.provider through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class ModContentProviderTest {

    @Test
    public void modRowInsertQueryUpdateDeleteNotifyObservers() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A one-element array lets the anonymous observer bump a counter, since captured locals
        // must be effectively final.
        int[] changes = {0};
        // notifyForDescendants is true, so changes notified on any URI below CONTENT_URI_MOD are
        // counted too.
        resolver.registerContentObserver(ModContract.CONTENT_URI_MOD, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changes[0]++;
                    }
                });
        ContentValues values = new ContentValues();
        values.put(ModContract.COLUMN_VID, "42");
        values.put(ModContract.COLUMN_PID, "7");
        values.put(ModContract.COLUMN_UID, "0a0b");
        values.put(ModContract.COLUMN_PRODUCT_NAME, "Speaker");
        assertNotNull(resolver.insert(ModContract.CONTENT_URI_MOD, values));
        assertEquals(1, changes[0]);

        // Update, query and delete all use the same vid/pid selection, so each must hit exactly
        // the one inserted row.
        String where = ModContract.COLUMN_VID + "=? AND " + ModContract.COLUMN_PID + "=?";
        String[] args = {"42", "7"};
        ContentValues update = new ContentValues();
        update.put(ModContract.COLUMN_PRODUCT_NAME, "Speaker 2");
        assertEquals(1, resolver.update(ModContract.CONTENT_URI_MOD, update, where, args));
        try (Cursor c = resolver.query(ModContract.CONTENT_URI_MOD,
                new String[] {ModContract.COLUMN_PRODUCT_NAME}, where, args, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Speaker 2", c.getString(0));
        }

        assertEquals(1, resolver.delete(ModContract.CONTENT_URI_MOD, where, args));
        // Three notifications, one each for insert, update and delete; the query in between adds
        // none.
        assertEquals(3, changes[0]);
        try (Cursor c = resolver.query(ModContract.CONTENT_URI_MOD, null, where, args, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void unknownUriIsRefused() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri unknown = Uri.parse("content://" + ModContract.AUTHORITY + "/nothing");
        // Each operation refuses an unknown URI in its own way: insert returns null, delete
        // returns a count of 0, and query throws IllegalArgumentException.
        assertNull(resolver.insert(unknown, new ContentValues()));
        assertEquals(0, resolver.delete(unknown, null, null));
        try {
            resolver.query(unknown, null, null, null, null);
            throw new AssertionError("query on an unknown URI answered");
        } catch (IllegalArgumentException expected) {
        }
    }
}
