/*
 * Covers how the service handles system events through Host. These include display, audio codec
 * and USB-conflict uevents, RAW_PROTOCOL grants tied to which mod is attached, the daily checkin,
 * car dock and user start, and the permission and incompatible-app screens. install, attach and
 * useRaw script the raw-permission test: an app installed under a uid opens a mod's raw interface,
 * and the service keeps a record for that uid in the uid-permission table.
 */
package com.motorola.modservice;

import static com.motorola.modservice.ModHotplugJobsTest.ACTION;
import static com.motorola.modservice.ModHotplugJobsTest.answer;
import static com.motorola.modservice.ModHotplugJobsTest.count;
import static com.motorola.modservice.ModHotplugJobsTest.newMod;
import static com.motorola.modservice.ModHotplugJobsTest.rows;
import static com.motorola.modservice.ModHotplugJobsTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.host.Host.manager;
import static standin.host.Host.up;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.DropBoxManager;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import com.motorola.mod.ModContract;
import com.motorola.mod.ModDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;

import standin.device.Mod;
import standin.host.Host;

/** Bridge uevents, permission bookkeeping, checkins, users/dock, screens. */
@RunWith(RobolectricTestRunner.class)
public class ModSystemJobsTest {
    /**
     * The permission the service grants to and revokes from apps that have used a mod's raw
     * interface.
     */
    static final String RAW = "com.motorola.mod.permission.RAW_PROTOCOL";

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void displayAudioAndUsbConflictUevents() throws Exception {
        Mod mod = new Mod(1, 0x42, 0x30, 5, 0x00010000, 0x44, 0x44, 0x46, 0x42);
        up(mod);
        mod.display(true);
        assertTrue(Host.runUntil(() -> sent("display.ON"), 1000));
        // The codec string is applied as AudioManager parameters, so mods_codec_out_devices
        // becomes 2; after detach it reads 0 again.
        mod.codec("mods_codec_in_devices=0;mods_codec_out_devices=2;");
        Host.run(100);
        assertEquals("2", shadowOf(Host.app().getSystemService(android.media.AudioManager.class))
                .getParameter("mods_codec_out_devices"));
        // An external USB reported as DISABLED while ATTACHED on USB3.0 is broadcast as a conflict
        // of type 3.
        mod.report("EXT_USB=DISABLED", "EXT_USB_STATE=ATTACHED", "EXT_USB_PROTOCOL=USB3.0");
        assertTrue(Host.runUntil(() -> sent("MOD_USB_CONFLICT_DETECTED"), 1000));
        assertEquals(3, Host.broadcasts(ACTION + "MOD_USB_CONFLICT_DETECTED").get(0)
                .getIntExtra("type", -1));
        mod.detach();
        assertTrue(Host.runUntil(() -> sent("MOD_DETACH"), 2000));
        Host.run(100);
        assertEquals("0", shadowOf(Host.app().getSystemService(android.media.AudioManager.class))
                .getParameter("mods_codec_out_devices"));
    }

    /** An installed app of this uid that asks for RAW_PROTOCOL, not granted yet. */
    private static void install(String packageName, int uid) {
        PackageInfo client = new PackageInfo();
        client.packageName = packageName;
        client.requestedPermissions = new String[] {RAW};
        // Flag 0 leaves the requested permission ungranted.
        client.requestedPermissionsFlags = new int[] {0};
        client.applicationInfo = new ApplicationInfo();
        client.applicationInfo.packageName = packageName;
        client.applicationInfo.uid = uid;
        client.applicationInfo.targetSdkVersion = 25;
        shadowOf(Host.app().getPackageManager()).installPackage(client);
        // Mapping the uid to the package lets the binder's calling uid be resolved back to this
        // app.
        shadowOf(Host.app().getPackageManager()).setPackagesForUid(uid, packageName);
    }

    /**
     * Attaches the mod until it is enumerated (count-th time); at its first attach, the user
     * allows it on the consent screen.
     */
    private static ModDevice attach(Mod mod, int count, boolean first) throws Exception {
        mod.attach();
        if (first) {
            // A consent request appears only on a mod's first attach. count is the running total
            // for the whole test, so it equals this attach's number.
            assertTrue(Host.runUntil(() -> count("MOD_PRE_ATTACH_USER_CONSENT") == count, 5000));
            answer(mod, 1);
        }
        assertTrue(Host.runUntil(() -> count("MOD_ENUMERATION_DONE") == count, 5000));
        // The extra run lets the work after enumeration finish before the grants and the mod list
        // are checked.
        Host.run(500);
        return manager().getModList(new int[] {256}, true).get(0);
    }

    /** The app of this uid opens the mod's raw interface; then the mod is detached. */
    private static void useRaw(Mod mod, ModDevice device, int uid) throws Exception {
        // The calling uid and pid are faked so the open is attributed to that app; reset restores
        // them before the detach.
        ShadowBinder.setCallingUid(uid);
        ShadowBinder.setCallingPid(4321);
        // The delegation for protocol 0xfe, the one these mods declare, is the one opened.
        manager().openModInterface(manager().getModInterfaceDelegationsByProtocol(device, 0xfe)
                .get(0), ParcelFileDescriptor.MODE_READ_WRITE).close();
        ShadowBinder.reset();
        mod.detach();
        Host.run(500);
    }

    private static int raw(String packageName) {
        return Host.app().getPackageManager().checkPermission(RAW, packageName);
    }

    @Test
    public void rawUsePermissionGrantedWithItsModRevokedWithAnotherDroppedWithUidAndUser()
            throws Exception {
        install("com.example.modapp", 10123);
        install("com.example.otherapp", 10124);
        shadowOf(Host.app()).grantPermissions(RAW);
        Host.boot();
        Mod mod = new Mod(1, 0x42, 0x40, 3, 0x00010000, 0xfe, 0xfe);
        Mod other = new Mod(1, 0x42, 0x41, 4, 0x00010000, 0xfe, 0xfe);
        useRaw(mod, attach(mod, 1, true), 10123);
        useRaw(other, attach(other, 2, true), 10124);
        // After both mods are detached, two uid records remain, one per app, and no app holds the
        // permission.
        assertEquals(2, rows(ModContract.CONTENT_URI_UID_PERMS, null));
        assertEquals(PackageManager.PERMISSION_DENIED, raw("com.example.modapp"));

        // Each mod's apps hold the permission while it is attached, and keep their record
        attach(mod, 3, false);
        assertEquals(PackageManager.PERMISSION_GRANTED, raw("com.example.modapp"));
        // Detaching the first mod and attaching the other moves the grant from modapp to otherapp,
        // and both records stay.
        mod.detach();
        attach(other, 4, false);
        assertEquals(PackageManager.PERMISSION_DENIED, raw("com.example.modapp"));
        assertEquals(PackageManager.PERMISSION_GRANTED, raw("com.example.otherapp"));
        assertEquals(2, rows(ModContract.CONTENT_URI_UID_PERMS, null));

        // Removing uid 10123 drops its record; removing user 0 then drops the remaining one.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_UID_REMOVED)
                .putExtra(Intent.EXTRA_UID, 10123));
        assertTrue(Host.runUntil(() -> rows(ModContract.CONTENT_URI_UID_PERMS, null) == 1, 1000));
        Host.app().sendBroadcast(new Intent(Intent.ACTION_USER_REMOVED)
                .putExtra(Intent.EXTRA_USER_HANDLE, 0));
        assertTrue(Host.runUntil(() -> rows(ModContract.CONTENT_URI_UID_PERMS, null) == 0, 1000));
    }

    @Test
    public void dailyCheckinOfAttachedMod() throws Exception {
        up(newMod());
        // Skipping a day fires the end-of-day alarm. The loop walks every MOT_MODS DropBox entry,
        // each time fetching the next one after the current entry's timestamp, and looks for an
        // eod record.
        Host.skip(24 * 3600 * 1000L);
        Host.run(100);
        DropBoxManager dropBox = Host.app().getSystemService(DropBoxManager.class);
        boolean eod = false;
        for (DropBoxManager.Entry e = dropBox.getNextEntry("MOT_MODS", 0); e != null;
                e = dropBox.getNextEntry("MOT_MODS", e.getTimeMillis())) {
            eod |= e.getText(65536).contains("eod");
        }
        assertTrue(eod);
    }

    @Test
    public void carDockStateAndAttachResentForSecondaryUser() throws Exception {
        Mod mod = newMod();
        mod.builtInConfigs = new byte[] {0, 0, 0, 0, 0, 0, 1}; // launches the car dock
        up(mod);
        // Registering a null receiver returns the sticky dock event, whose state must be car.
        Intent dock = Host.app().registerReceiver(null, new IntentFilter(Intent.ACTION_DOCK_EVENT));
        assertEquals(Intent.EXTRA_DOCK_STATE_CAR, dock.getIntExtra(Intent.EXTRA_DOCK_STATE, -1));
        int attaches = count("MOD_ATTACH");
        // Starting a user makes the service send MOD_ATTACH again for the mod that is already up.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_USER_STARTED));
        assertTrue(Host.runUntil(() -> count("MOD_ATTACH") > attaches, 1000));
    }

    @Test
    public void permissionRequestScreenBroadcastsTheResult() {
        // The bundle comes back untouched in the broadcast named by raction, so the requester can
        // match the result to its request.
        Bundle bundle = new Bundle();
        bundle.putString("request", "r1");
        Intent request = new Intent(Host.app(), ModPermissionActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("bundle", bundle)
                .putExtra("raction", "com.motorola.modservice.OEM_PERM")
                .putExtra("perms", new String[] {"android.permission.CAMERA"});
        Host.app().startActivity(request);
        Host.run(10);
        Activity screen = Host.activities().get(0);
        // Denying the permission gives code 1 and finishes the screen.
        Host.answerPermissions(screen, false);
        Intent result = Host.broadcasts("com.motorola.modservice.OEM_PERM").get(0);
        assertEquals(1, result.getIntExtra("code", -1));
        assertEquals("r1", result.getBundleExtra("bundle").getString("request"));
        assertTrue(screen.isFinishing());

        // An interrupted request answers with empty arrays: nothing was granted
        Host.app().startActivity(request);
        Host.run(10);
        Activity again = Host.activities().get(1);
        // Empty permission and result arrays give code 1 as well.
        again.onRequestPermissionsResult(shadowOf(again).getLastRequestedPermission().requestCode,
                new String[0], new int[0]);
        assertEquals(1, Host.broadcasts("com.motorola.modservice.OEM_PERM").get(1)
                .getIntExtra("code", -1));
    }

    @Test
    public void serviceOnADeviceWithoutARequiredFeatureOffersUninstall() throws Exception {
        // A required feature the device lacks makes boot show the incompatible-app screen. Its
        // positive button opens this package's application details settings.
        FeatureInfo feature = new FeatureInfo();
        feature.name = "com.example.feature.MOD_BRIDGE";
        feature.flags = FeatureInfo.FLAG_REQUIRED;
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(
                Host.app().getPackageName()).reqFeatures = new FeatureInfo[] {feature};
        Host.boot();
        assertTrue(Host.activities().get(0) instanceof ModAppIncompatibleActivity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(
                android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(10);
        Intent settings = Host.startedActivities().get(Host.startedActivities().size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.motorola.modservice", settings.getDataString());
    }
}
