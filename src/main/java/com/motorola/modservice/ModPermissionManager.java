/*
 * Keeps a content-provider table of the runtime permissions that app UIDs hold for attached mods,
 * keyed by the mod table row that matches a vid/pid pair, and applies those records when a mod is
 * synced. The constructor registers this object for framework permission-change callbacks and
 * binds to a framework proxy service. Runtime grants and revokes go through that proxy, so
 * syncPermissions needs the connection first, and the callback passed to the constructor signals
 * when it is ready. registerUidPermission adds records, syncPermissions applies them and stores
 * the synced mod in modId, and onPermissionsChanged, onUidRemoved and onUserRemoved delete records
 * that no longer apply.
 */
package com.motorola.modservice;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Log;
import android.util.SparseArray;

import com.motorola.fmwkwrapper.IFrameworkProxyService;
import com.motorola.fmwkwrapper.PackageManagerWrapper;
import com.motorola.mod.ModContract;
import com.motorola.modservice.CurrentUserHandle;
import com.motorola.modservice.compat.util.PermissionHelper;

/**
 * Acts as its own permission-change listener, so the framework wrapper calls onPermissionsChanged
 * for any UID whose permissions change, until unbindProxyService removes it.
 */
public class ModPermissionManager implements PackageManagerWrapper.OnPermissionsChangedListenerWrapper {
    private PackageManager packageManager;
    private Runnable connectedCallback;

    private String[] pidVidPerms; // mod_pidvid_perms from resources
    // mod record whose permissions were last synced, -1 if none
    private int modId = -1;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; syncPermissions
     * calls it inside try blocks that catch any Exception, so a failed call is only logged when
     * DEBUG is set.
     */
    private IFrameworkProxyService proxyService;
    private Context context;
    private PackageManagerWrapper packageManagerWrapper;

    /**
     * Read once when the class loads, from ModManagerService.adbInsecure.
     */
    private static final boolean DEBUG = ModManagerService.adbInsecure;

    /**
     * Registers for permission change callbacks and binds to the
     * framework proxy service.
     */
    public ModPermissionManager(Context ctx, Runnable whenCallbackIsReady) {
        context = ctx;
        packageManager = context.getPackageManager();
        packageManagerWrapper = new PackageManagerWrapper();
        packageManagerWrapper.addOnPermissionsChangeListener(packageManager, this);
        pidVidPerms = ctx.getResources().getStringArray(R.array.mod_pidvid_perms);
        // Stored before binding so that onServiceConnected can run it; it runs on every
        // connection, including each rebind after the proxy process dies.
        connectedCallback = whenCallbackIsReady;
        bindProxyService();
    }

    /**
     * Binds by explicit component name with BIND_AUTO_CREATE, so the proxy service is started if
     * needed; called from the constructor and again from deathRecipient.
     */
    void bindProxyService() {
        Intent proxyServiceIntent = new Intent();
        proxyServiceIntent.setClassName("com.motorola.modservice.fmwkwrapper",
                "com.motorola.modservice.fmwkwrapper.FrameworkProxyService");
        context.bindService(proxyServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Undoes the constructor: stops permission callbacks, drops the binding, and unlinks the death
     * recipient so that a later death of the proxy does not start a rebind.
     */
    void unbindProxyService() {
        packageManagerWrapper.removeOnPermissionsChangeListener(packageManager, this);
        context.unbindService(serviceConnection);
        if (proxyService != null) {
            proxyService.asBinder().unlinkToDeath(deathRecipient, 0);
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Linking to death lets deathRecipient rebind if the proxy process dies; a failed link
            // is only printed, and the connected callback still runs.
            proxyService = IFrameworkProxyService.Stub.asInterface(service);
            try {
                service.linkToDeath(deathRecipient, 0 /* flags */);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            connectedCallback.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the field makes getProxyService report the loss until the service connects
            // again.
            proxyService = null;
        }
    };

    /**
     * The new connection arrives through serviceConnection, which runs the connected callback
     * again.
     */
    IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            // Re-establish the binding connection.
            bindProxyService();
        }
    };

    /*
     * Check the received permission and if it is in the list, then
     * permission will be peristed in the database.  In later stage,
     * it will be used to reapply permission.
     */
    void registerUidPermission(String perm, int vid, int pid, int uid) {
        // A linear scan of the resource array; a permission not listed there is ignored before any
        // query is made.
        boolean found = false;
        for (String i : pidVidPerms) {
            if (TextUtils.equals(i, perm)) {
                found = true;
                break;
            }
        }
        // early exit if it is not listed in the android mod service permission
        if (!found) {
            return;
        }
        ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        Cursor uidPermCursor = null;
        try {
            // Every mod row with this vid and pid is checked for an existing (mod, puid, perm)
            // record; if any row already has one the method returns, and the finally block closes
            // both cursors.
            c = cr.query(ModContract.CONTENT_URI_MOD,
                    new String[] { ModContract.COLUMN_ID },
                    "vid=? AND pid=?",
                    new String[] { vid + "", pid + "" },
                    null);
            if (c != null) {
                while (c.moveToNext()) {
                    int id = c.getInt(0);
                    uidPermCursor = cr.query(ModContract.CONTENT_URI_UID_PERMS,
                            new String[] { ModContract.COLUMN_ID },
                            "mod=? AND puid=? AND perm=?",
                            new String[] { Integer.toString(id), Integer.toString(uid), perm },
                            null);
                    if (uidPermCursor != null && uidPermCursor.getCount() > 0) {
                        // nothing to do...., record already exists.
                        return;
                    }
                    // Closing each per-row cursor before the next query leaves at most one
                    // uidPermCursor open for the finally block.
                    if (uidPermCursor != null){
                        uidPermCursor.close();
                        uidPermCursor = null;
                    }
                }
                // A new record is tied to the first matching mod row, even when several rows share
                // the vid and pid; with no matching row nothing is inserted.
                if (c.moveToFirst()) {
                    int id = c.getInt(0);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("perm", perm);
                    contentValues.put("puid", uid);
                    contentValues.put("mod", id);
                    cr.insert(ModContract.CONTENT_URI_UID_PERMS, contentValues);
                }
            }
        } finally {
            if (c != null) c.close();
            if (uidPermCursor != null) uidPermCursor.close();
        }
    }

    /**
     * If a mod with the given vid and pid is present in the mod table
     * and has UID permissions recorded, grants the recorded runtime
     * permissions of that mod through the framework proxy and revokes
     * the ones recorded only for other mods.
     */
    void syncPermissions(int vid, int pid) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        Cursor r = null;
        // Ends as the first mod row, in query order, that has at least one UID permission record,
        // or stays -1.
        int recid = -1;
        try {
            c = cr.query(ModContract.CONTENT_URI_MOD,
                    new String[] {
                            ModContract.COLUMN_ID
                    },
                    "vid=? AND pid=?",
                    new String[] { vid + "", pid + "" },
                    null);

            if (c == null) return;
            while (c.moveToNext()) {
                int id = c.getInt(0);
                // Check if current mod has given any permissions
                // i.e mod is mapped with UID
                // if there are no recs for given mode id in permission db
                // don't need to do anything
                r = cr.query(ModContract.CONTENT_URI_UID_PERMS,
                        new String[] {
                                "perm",
                                "puid",
                                "mod" },
                        "mod=? ",
                        new String[] { Integer.toString(id) },
                        null);
                if (r != null) {
                    if (r.getCount() > 0) {
                        recid = id;
                    }
                    r.close();
                    r = null;
                }
                if (recid >= 0) {
                    break;
                }
            }
            // Returns without touching modId when no matching mod has records, so the previous
            // sync scope stays in force.
            if (!c.moveToFirst() || recid < 0) {
                return;
            }
            // modId limits later onPermissionsChanged cleanups to this mod's records.
            modId = recid;
            c.close();
            c = null;
            // Records of every mod are read, because records of other mods are the candidates for
            // revoking.
            c = cr.query(ModContract.CONTENT_URI_UID_PERMS,
                    new String[] {
                            "perm",
                            "puid",
                            "mod" },
                    null, null, null);
            if (c != null) {
                ArraySet<String> perms;
                SparseArray<ArraySet<String>> toRevoke = new SparseArray<>();
                SparseArray<ArraySet<String>> toGrant = new SparseArray<>();

                // Example: uid 10050 has CAMERA recorded for recid and CAMERA plus RECORD_AUDIO
                // for another mod; toGrant gets {CAMERA} and toRevoke gets {RECORD_AUDIO}. If the
                // other mod's rows come first, CAMERA lands in toRevoke as well, and the reconcile
                // loop below takes it out again.
                while (c.moveToNext()) {

                    String name = c.getString(c.getColumnIndex("perm"));
                    int uid = c.getInt(c.getColumnIndex("puid"));
                    int mod = c.getInt(c.getColumnIndex("mod"));

                    if (mod == recid) { // permission for our mod, make sure it's active
                        perms = toGrant.get(uid);
                        if (perms == null) {
                            perms = new ArraySet<>();
                            toGrant.put(uid, perms);
                        }
                        perms.add(name);

                        perms = toRevoke.get(uid);
                        if (perms != null) {
                            // make sure we don't revoke it
                            perms.remove(uid);
                        }
                    } else {
                        // permission we know about from another mod,
                        // make sure it's not in grant set, otherwise
                        // put it on revoke set
                        perms = toGrant.get(uid);
                        if (perms != null) {
                            if (perms.contains(name)) {
                                // permission is granted by the current mod
                                continue;
                            }
                        }
                        perms = toRevoke.get(uid);
                        if (perms == null) {
                            perms = new ArraySet<>();
                            toRevoke.put(uid, perms);
                        }
                        perms.add(name);
                    }
                }

                // drop permissions from the revoke sets that are also being granted
                for (int i = 0; i < toGrant.size(); i++) {
                    int uid = toGrant.keyAt(i);
                    ArraySet<String> grantPerms = toGrant.valueAt(i);
                    ArraySet<String> revokePerms = toRevoke.get(uid);
                    if (revokePerms != null) {
                        revokePerms.removeAll(grantPerms);
                        // Empty revoke sets are deleted so the revoke loop skips UIDs with nothing
                        // left to take away.
                        if (revokePerms.size() == 0) toRevoke.delete(uid);
                    }
                }

                // Revokes run before grants. Each UID acts through the first package that
                // getPackagesForUid returns, a UID with no packages is skipped, and the user
                // handle comes from the user id derived from the UID.
                for (int i = 0; i < toRevoke.size(); i++) {
                    int uid = toRevoke.keyAt(i);
                    ArraySet<String> revokePerms = toRevoke.valueAt(i);
                    String[] packages = packageManager.getPackagesForUid(uid);
                    if (packages != null && packages.length > 0) {
                        UserHandle userHandle = CurrentUserHandle.getUserHandle(CurrentUserHandle.getUserId(uid));
                        for (String perm : revokePerms) {
                            if (DEBUG) {
                                Log.i("ModPermissionManager",
                                        "Revoking " + perm + " from " + packages[0] + "/" + uid);
                            }
                            try {
                                proxyService.revokeRuntimePermission(packages[0], perm, userHandle);
                            } catch (Exception ex) {
                                if (DEBUG) {
                                    Log.e("ModPermissionManager", "Unable to revoke permission: " + ex);
                                }
                            }
                        }
                    }
                }

                // Grants go to the same first package per UID; a failure on one permission is
                // caught and the loop goes on with the next.
                for (int i = 0; i < toGrant.size(); i++) {
                    int uid = toGrant.keyAt(i);
                    ArraySet<String> grantPerms = toGrant.valueAt(i);
                    String[] packages = packageManager.getPackagesForUid(uid);
                    if (packages != null && packages.length > 0) {
                        UserHandle userHandle = CurrentUserHandle.getUserHandle(CurrentUserHandle.getUserId(uid));
                        for (String perm : grantPerms) {
                            if (DEBUG) {
                                Log.i("ModPermissionManager",
                                        "Granting " + perm + " to " + packages[0] + "/" + uid + " user " + userHandle);
                            }
                            try {
                                proxyService.grantRuntimePermission(packages[0], perm, userHandle);
                            } catch (Exception ex) {
                                if (DEBUG) {
                                    Log.e("ModPermissionManager", "Unable to grant permission: " + ex);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            if (c != null) c.close();
            if (r != null) r.close();
        }
    }

    /**
     * Resets the scope so that onPermissionsChanged checks the records of every mod for a UID
     * again.
     */
    void clearModId() {
        modId = -1;
    }

    /**
     * Deletes every record for the removed UID across all mods; the returned row count is only
     * logged.
     */
    void onUidRemoved(int uid) {
        int res = context.getContentResolver().delete(ModContract.CONTENT_URI_UID_PERMS,
                "puid=?",
                new String[] { Integer.toString(uid) });
        if (DEBUG) Log.i("ModPermissionManager", "Remove " + res + " record on uid removal " + uid);
    }

    void onUserRemoved(int userId) {
        // Android gives each user a UID range of 100000, so integer division of puid recovers the
        // user id, and the CAST makes the bound string compare as an integer. Example: puid
        // 1010050 / 100000 = 10 matches userId 10.
        int res = context.getContentResolver().delete(ModContract.CONTENT_URI_UID_PERMS,
                "puid/100000=CAST(? AS INTEGER)",
                new String[] { Integer.toString(userId) });
        if (DEBUG) Log.i("ModPermissionManager", "Remove " + res + " record on userId removal " + userId);
    }

    @Override
    public void onPermissionsChanged(int uid) {
        ContentResolver cr = context.getContentResolver();
        Cursor permCursor = null;
        try {
            permCursor = cr.query(ModContract.CONTENT_URI_UID_PERMS,
                    new String[] {
                            "perm",
                            "puid",
                            ModContract.COLUMN_ID
                    },
                    (modId >= 0 ? "mod=? AND " : "") + "puid" + "=?",
                    (modId >= 0 ? (new String[] { Integer.toString(modId), Integer.toString(uid) }) :
                                  (new String[] { Integer.toString(uid) })),
                    null);
            if (permCursor == null) {
                return;
            }
            while (permCursor.moveToNext()) {
                String permName = permCursor.getString(permCursor.getColumnIndex("perm"));
                if (PermissionHelper.checkUidPermission(permName, uid) == PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
                cr.delete(ModContract.CONTENT_URI_UID_PERMS,
                        ModContract.COLUMN_ID + "=?",
                        new String[] { Integer.toString(permCursor.getInt(permCursor.getColumnIndex(ModContract.COLUMN_ID))) });
            }
        } finally {
            if (permCursor != null) permCursor.close();
        }
    }

    /**
     * Null before the first connection and after a disconnect.
     */
    IFrameworkProxyService getProxyService() {
        return proxyService;
    }
}
