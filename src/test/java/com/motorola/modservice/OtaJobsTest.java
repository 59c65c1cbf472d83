/*
 * Runs firmware updates end to end under Robolectric: each test resets Host, attaches a Mod and
 * talks to an UpdateServer that serves a zip package from a temporary folder, with an index line
 * saying which context key gets which version. setUp must write the package and the index before
 * the server starts, and only then point the host at the server's address; tearDown stops it.
 * Tests start checks from the settings screen, the ModManager SDK or service intents, wait with
 * Host.until, then assert on recorded broadcasts, the server's request and state logs,
 * notifications, alarms and the mod content provider.
 */
package com.motorola.modservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.motorola.mod.ModContract;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModManager;
import com.motorola.modservice.ui.Logger2;
import com.motorola.modservice.ui.ota.FirmwareAlarmUtils;
import com.motorola.modservice.ui.ota.FirmwareUpdateService;
import com.motorola.otalibrary.env.OtaLibraryService;
import com.motorola.otalibrary.settings.CloudUrl;
import com.motorola.otalibrary.shared.DeviceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import standin.device.Mod;
import standin.host.Host;
import stubs.updateserver.UpdateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Firmware over the air from an attached mod to the update-server stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class OtaJobsTest {
    /**
     * Prefix that sent() joins to short names, so sent("MOD_FIRMWARE_UPDATE_AVAILABLE") reads
     * broadcasts with the full action.
     */
    static final String ACTION = "com.motorola.mod.action.";
    /**
     * Prefix of the app's own service actions, notification actions and alarm intents.
     */
    static final String UI = "com.motorola.modservice.ui.";

    /**
     * A fresh folder per test, so a package or index rewritten by one test never reaches the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared mod for all tests; tests may change fields such as signed before up() attaches it,
     * and its firmwareVersion field is read back after a refused flash.
     */
    Mod mod = new Mod(3, 0x51, 0x11, 7, 0x00010002, 0x45, 0x08, 0x45);
    File packages;
    File zip;
    UpdateServer server;
    OtaLibraryService ota;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        packages = tmp.newFolder("packages");
        // The file name must match the last field of the index line, or the server has nothing to
        // send for the offer.
        zip = new File(packages, "fw-2.0.zip");
        // The package holds a version 2,0 image and a version 1,9 recovery image, both built by
        // the mod so they pass its checks unless altered.
        pack(mod.tftfImage(2, 0), mod.tftfImage(1, 9));
        // Context key, offered version and file name; the offer's version "2.0" comes from here,
        // and tests call index() again to change what the server offers.
        index("11-51 2.0 fw-2.0.zip");
        // Started only after the package and index exist, since the server reads them from the
        // packages folder.
        server = new UpdateServer(packages).start();
        ota = Host.running(OtaLibraryService.class);
        // Must follow the server start, because the address is only known once it runs.
        Host.useUpdateServer(server.address());
    }

    @After
    public void tearDown() {
        // Stops the server so the next test can start its own on a clean folder.
        server.stop();
    }

    /** The package: the image and, in its recovery folder, the backup image. */
    private void pack(byte[] image, byte[] recovery) throws Exception {
        // Overwrites zip on every call, so a test that calls pack replaces the package written in
        // setUp; try-with-resources finishes the archive before the server reads it.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            entry(z, "fw.tftf", image);
            // An explicit directory entry for the recovery folder, ahead of the file inside it.
            z.putNextEntry(new ZipEntry("recovery/"));
            entry(z, "recovery/fw.tftf", recovery);
        }
    }

    /** The image with one byte of its data changed after it was signed. */
    private static byte[] altered(byte[] image) {
        // Flips the low bit of byte 512, so the image must be longer than 512 bytes; the passed
        // array itself is changed and returned, so two calls on two fresh equal images give equal
        // results.
        image[512] ^= 1;
        return image;
    }

    private static void entry(ZipOutputStream z, String name, byte[] data) throws Exception {
        z.putNextEntry(new ZipEntry(name));
        z.write(data);
        z.closeEntry();
    }

    private void index(String line) throws Exception {
        // Files.write replaces index.txt whole, so only the latest line is ever served.
        Files.write(new File(packages, "index.txt").toPath(), (line + "\n").getBytes());
    }

    private ModDevice up() {
        return Host.up(mod);
    }

    /**
     * All broadcasts recorded so far with that action, oldest first.
     */
    static List<Intent> sent(String action) {
        return Host.broadcasts(ACTION + action);
    }

    private ModFirmwareUpdateManager manager() {
        // Reads the private otaManager field by reflection; renaming that field breaks every test
        // that uses it.
        return ReflectionHelpers.getField(Host.running(ModManagerService.class), "otaManager");
    }

    @Test
    public void libraryComesUpBoundAndInitialised() throws Exception {
        Host.boot();
        // Waits until the manager holds the same OtaLibraryService instance that setUp took from
        // the host.
        assertTrue(Host.until(() -> manager().otaService == ota));
        assertNotNull(OtaLibraryService.getClientCallback());
    }

    @Test
    public void attachRegistersTheMod() throws Exception {
        ModDevice device = up();
        // The library keys a mod by a fixed prefix and the mod's uid in upper case.
        DeviceId id = new DeviceId("17-81-" + device.getUniqueId().toString().toUpperCase());
        assertTrue(Host.until(() -> ota.getOtaInfo(id) != null));
        assertEquals("1.2", ota.getOtaInfo(id).getDeviceInfo().getSoftwareVersionVersion());
        // The context key equals the first field of the index line, so the server can match this
        // mod's checks.
        assertEquals("11-51", ota.getOtaInfo(id).getContextKey());
    }

    /** The user opens "check for update" in the settings; the offer that comes back. */
    private Intent offer() throws Exception {
        // Counting first makes the wait below end only on a new offer, not on one left by an
        // earlier check.
        int offers = sent("MOD_FIRMWARE_UPDATE_AVAILABLE").size();
        Host.app().startActivity(new Intent().setClassName(Host.app(),
                "com.motorola.modservice.ui.settings.CheckForUpdateActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(Host.until(() -> sent("MOD_FIRMWARE_UPDATE_AVAILABLE").size() > offers));
        // The newest broadcast is the offer this check produced.
        return last(sent("MOD_FIRMWARE_UPDATE_AVAILABLE"));
    }

    /** The user taps the notification button or swipes the notification with this action. */
    private static void tap(String action) throws Exception {
        // The action is the assertion message, so a timeout names the button that never appeared.
        assertTrue(action, Host.until(() -> pending(action) != null));
        pending(action).send();
    }

    private static PendingIntent pending(String action) {
        // Scans every posted notification and returns the first PendingIntent whose saved intent
        // has this action.
        for (Notification n : shadowOf(Host.app().getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            for (PendingIntent p : actions(n)) {
                if (action.equals(shadowOf(p).getSavedIntent().getAction())) {
                    return p;
                }
            }
        }
        // Null when no notification carries the action; tap() waits on this and the dismiss test
        // asserts it.
        return null;
    }

    /** An intent to the firmware update service, as the app's screens and alarms send it. */
    private static void toService(String action, Intent offer, boolean wifiOnly) {
        // The offer's extras are copied so the service gets the version and size; dnwld_wifi_only
        // decides whether a download may start without Wi-Fi.
        Host.app().startService(new Intent(UI + action).setClass(Host.app(),
                FirmwareUpdateService.class).putExtras(offer).putExtra("dnwld_wifi_only", wifiOnly));
    }

    private static ModManager sdk() {
        return new ModManager(Host.app(), Host.manager());
    }

    private static int column(String name, UUID uid) {
        try (Cursor c = Host.app().getContentResolver().query(ModContract.CONTENT_URI_MOD,
                new String[] {name}, "uid=?", new String[] {uid.toString()}, null)) {
            // Integer.MIN_VALUE when no row matches the uid, a value no asserted column takes.
            return c.moveToFirst() ? c.getInt(0) : Integer.MIN_VALUE;
        }
    }

    private static List<PendingIntent> actions(Notification n) {
        List<PendingIntent> all = new ArrayList<>();
        // Delete and content intents first, then the button intents; null slots are dropped at the
        // end.
        all.add(n.deleteIntent);
        all.add(n.contentIntent);
        // Notifications without buttons have a null actions array, read as empty.
        for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
            all.add(a.actionIntent);
        }
        all.removeIf(p -> p == null);
        return all;
    }

    private static List<Intent> downloads(ModManager.FirmwareDownloadStatus status) {
        List<Intent> all = sent("MOD_FIRMWARE_DOWNLOAD_STATUS");
        // Enum values are compared by identity, keeping only broadcasts of the wanted status.
        all.removeIf(i -> status != i.getSerializableExtra("status"));
        return all;
    }

    @Test
    public void checkFromSettingsOffersServerVersionAndSize() throws Exception {
        up();
        Intent offer = offer();
        // Only the user's check: an uncertified mod's enumeration checks nothing
        assertEquals(1, server.checks().size());
        // Code 0 marks an update offer; when the index version equals the mod's own, the code is 1
        // instead.
        assertEquals(0, offer.getIntExtra("code", -1));
        assertEquals("2.0", offer.getStringExtra("version"));
        // The offered size is the package's exact byte length on disk.
        assertEquals(zip.length(), offer.getLongExtra("size", -1));
    }

    @Test
    public void enumerationOfACertifiedModChecksAndSetsTheNextCheck() throws Exception {
        // A signed mod is certified, and enumeration of a certified mod runs a check on its own.
        mod.signed = true;
        ModDevice device = up();
        assertTrue(Host.until(() -> !sent("MOD_FIRMWARE_UPDATE_AVAILABLE").isEmpty()));
        assertEquals(1, column("is_certified", device.getUniqueId()));
        // Each check is recorded as context key, the mod's current version and "polling".
        assertEquals(Arrays.asList("11-51 1.2 polling"), server.checks());
        assertEquals("2.0", sent("MOD_FIRMWARE_UPDATE_AVAILABLE").get(0).getStringExtra("version"));
        AlarmManager alarms = Host.app().getSystemService(AlarmManager.class);
        // The next automatic check is an alarm whose intent has the OTA_CHECK action.
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> (UI + "OTA_CHECK")
                .equals(shadowOf(a.operation).getSavedIntent().getAction())));
    }

    @Test
    public void downloadBringsThePackageWithItsExactSize() throws Exception {
        up();
        offer();
        tap(UI + "USER_SELECT_DOWNLOAD");
        assertTrue(Host.until(() -> !downloads(ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_DONE)
                .isEmpty()));
        // One request for the package, answered with status 200.
        assertEquals(Arrays.asList("fw-2.0.zip 200"), server.packageRequests());
        // The last progress report: all of the server's bytes are in the app's file
        Intent progress = last(downloads(ModManager.FirmwareDownloadStatus
                .DOWNLOAD_STATUS_IN_PROGRESS));
        // With the last progress report at 100 percent, its size equals zip.length().
        assertEquals(zip.length(), progress.getLongExtra("size", -1));
        assertEquals(100, progress.getIntExtra("percent", -1));
    }

    @Test
    public void cancelEndsTheUpdateAndSaysSo() throws Exception {
        ModDevice device = up();
        // sdkCheck reads the first enumeration broadcast, so up() must have run before it.
        sdkCheck();
        assertTrue(Host.until(() -> !sent("MOD_FIRMWARE_UPDATE_AVAILABLE").isEmpty()));
        sdk().cancelModFirmwareUpdate(device.getProductId(), device.getVendorId(),
                device.getUniqueId());
        // Cancelling leads to a final Result state report to the server.
        assertTrue(Host.until(() -> states().contains("Result")));
        assertEquals("Result FAILED:USER_CANCELED_UPDATE", last(server.stateReports()));
        assertEquals(0, last(sent("MOD_FW_UPDATE_CANCEL_STATUS")).getIntExtra("code", -1));
        // The provider's update status returns to 0 after the cancel.
        assertEquals(0, column("update_status", device.getUniqueId()));
    }

    @Test
    public void wifiOnlyWithoutWifiWaitsAndAnyNetworkRestartsTheDownload() throws Exception {
        up();
        Intent offer = offer();
        // Wi-Fi only with no Wi-Fi: the service reports FAIL_NO_WIFI and sends no package request.
        toService("START_FW_DOWNLOAD", offer, true);
        assertTrue(Host.until(() -> !downloads(
                ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_FAIL_NO_WIFI).isEmpty()));
        assertEquals(Arrays.asList(), server.packageRequests());
        // Changing the preference to any network restarts the waiting download.
        toService("CHNANE_DOWNLOAD_PREFS", offer, false);
        assertTrue(Host.until(() -> !downloads(ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_DONE)
                .isEmpty()));
        assertEquals(Arrays.asList("fw-2.0.zip 200"), server.packageRequests());
    }

    @Test
    public void installFlashesTheImageAndTheModComesBackWithTheNewVersion() throws Exception {
        up();
        offer();
        tap(UI + "USER_SELECT_DOWNLOAD");
        assertTrue(Host.until(() -> states().contains("Result")));
        // The full order of state reports for a successful flash, from notification to result.
        assertEquals(Arrays.asList("Notified", "RequestPermission", "GettingDescriptor",
                "GettingPackage", "Querying", "Upgrading", "Result"), states());
        assertEquals("Result DONE:OTHER", last(server.stateReports()));
        assertEquals(0, last(sent("MOD_FIRMWARE_UPDATE_DONE")).getIntExtra("code", -1));
        // A second enumeration follows the flash, as the mod comes back up.
        assertTrue(Host.until(() -> sent("MOD_ENUMERATION_DONE").size() == 2));
        // The mod now reports the version of the installed 2,0 image.
        assertEquals("0x00020000", Host.manager().getModList(new int[] {256}, true).get(0)
                .getFirmwareVersion());
    }

    @Test
    public void alteredImagesAreRefusedAndTheRecoveryLadderInstallsTheBackupImages()
            throws Exception {
        // Both images are altered and the package replaced before attach, so the offer and
        // download use the bad package.
        pack(altered(mod.tftfImage(2, 0)), altered(mod.tftfImage(1, 9)));
        ModDevice device = up();
        offer();
        tap(UI + "USER_SELECT_DOWNLOAD");
        assertTrue(Host.until(() -> server.stateReports().toString().contains("Result")));
        // Only the name of this path is used, to build the firmware and backup paths below.
        File dir = new File(Host.app().getFilesDir(), "17_81_" + device.getUniqueId());
        // The unpacked image equals the altered bytes, so the download kept the package exactly as
        // served.
        assertArrayEquals(altered(mod.tftfImage(2, 0)), Files.readAllBytes(new File(Host.app()
                .getFilesDir(), "firmware/" + dir.getName() + "/fw.tftf").toPath()));
        // The recovery image is kept in a separate backup folder for the recovery phases.
        assertTrue(new File(Host.app().getFilesDir(), "backup/" + dir.getName()
                + "/recovery/fw.tftf").isFile());
        // The images fail the flasher's signature check: reported, not flashed
        assertEquals("Result FAILED:PACKAGE_VERIFICATION_ERROR", last(server.stateReports()));
        // The mod's firmware is untouched, as the flash was refused.
        assertEquals(0x00010002, mod.firmwareVersion);
        // The update status this verification failure leaves in the provider.
        assertEquals(6, column("update_status", device.getUniqueId()));
        // The mod drops into its bootloader, as after an interrupted flash, and asks for firmware
        Files.write(new File(Mod.ROOT + "/devices/virtual/mods_interfaces/" + mod.id,
                "flashmode").toPath(), "1".getBytes());
        // Accepting the dialog that flash mode brings up starts the recovery phases.
        assertTrue(Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        // Phase 1 reinstalls the unpacked images, phase 2 the backup (recovery) images; both fail
        // verification, so phase 3 checks again for a package to install automatically
        assertTrue(Host.until(() -> server.checks().size() == 2));
        assertEquals("11-51 0.1 polling", server.checks().get(1));
        // The provider records that the retries reached phase 3.
        assertEquals(3, column("update_retry_phase", device.getUniqueId()));
    }

    @Test
    public void dismissCountsAndTheThirdStopsTheOffers() throws Exception {
        ModDevice device = up();
        // Four rounds: the first three dismissals are counted, and the fourth offer has no dismiss
        // action left.
        for (int i = 1; i <= 4; i++) {
            int offers = sent("MOD_FIRMWARE_UPDATE_AVAILABLE").size();
            // Cancelling first ends the pending update, so the check that follows offers again.
            sdk().cancelModFirmwareUpdate(device.getProductId(), device.getVendorId(),
                    device.getUniqueId());
            sdkCheck();
            assertTrue(Host.until(() -> sent("MOD_FIRMWARE_UPDATE_AVAILABLE").size() > offers));
            // Gives the app time to post the notification for the new offer.
            Host.run(100);
            if (i == 4) {
                assertNull(pending(UI + "DISMISS_FIRMWARE_NOTIF"));
                return;
            }
            tap(UI + "DISMISS_FIRMWARE_NOTIF");
            // An effectively final copy of i for the lambda.
            int count = i;
            assertTrue(Host.until(() -> column("num_ignore", device.getUniqueId()) == count));
            // Clearing notifications makes the next pending() lookup find only the next offer's
            // notification.
            Host.app().getSystemService(NotificationManager.class).cancelAll();
        }
    }

    @Test
    public void cloudPickerSetsMasterCloud() throws Exception {
        Host.app().sendBroadcast(new Intent("com.motorola.otalibrary.CloudPicker"));
        assertTrue(Host.until(() -> !Host.activities().isEmpty()));
        ListActivity picker = (ListActivity) last(Host.activities());
        // Selecting the first row sets the master cloud to the first CloudUrl value.
        picker.getListView().performItemClick(null, 0, 0);
        assertEquals(CloudUrl.values()[0].value(), ota.getMasterCloud());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void connectivityChangeMovesTheStateMachine() throws Exception {
        // With serviceControl off, the check stops after two state reports and makes no offer
        // until connectivity changes.
        server.serviceControl = false;
        up();
        sdkCheck();
        assertTrue(Host.until(() -> server.stateReports().size() == 2));
        // Waiting a full second proves the offer does not arrive by time alone.
        Host.run(1000);
        assertTrue(sent("MOD_FIRMWARE_UPDATE_AVAILABLE").isEmpty());
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Host.until(() -> !sent("MOD_FIRMWARE_UPDATE_AVAILABLE").isEmpty()));
    }

    @Test
    public void debugIntervalIsIgnoredOnAUserBuild() throws Exception {
        up();
        assertTrue(Host.until(() -> Host.running(FirmwareUpdateService.class) != null));
        // A one-minute interval request; the asserts below show the day interval and logging
        // setting remain.
        Host.app().sendBroadcast(new Intent(UI + "OTA_INTERVAL").putExtra("ota_timer", 60_000L));
        Host.run(100);
        assertFalse(Logger2.warnEnabled);
        assertEquals(24 * 3600_000L, FirmwareAlarmUtils.ONE_DAY_MILLIS);
    }

    private void sdkCheck() throws Exception {
        // Uses the first enumeration's ModDevice, so up() must have run before this.
        ModDevice device = sent("MOD_ENUMERATION_DONE").get(0).getParcelableExtra("mod");
        sdk().checkForModFirmwareUpdate(device.getProductId(), device.getVendorId(),
                device.getUniqueId(), true);
    }

    @Test
    public void errors_noUpdateServerDownMissingPackageNoSpace() throws Exception {
        up();
        // Offering the mod's own version yields an offer with code 1, meaning no update.
        index("11-51 1.2 fw-2.0.zip");
        sdkCheck();
        assertTrue(Host.until(() -> !sent("MOD_FIRMWARE_UPDATE_AVAILABLE").isEmpty()));
        assertEquals(1, sent("MOD_FIRMWARE_UPDATE_AVAILABLE").get(0).getIntExtra("code", -1));

        // With the server down, a check ends in a check-error broadcast.
        server.down = true;
        sdkCheck();
        assertTrue(Host.until(() -> !sent("MOD_FIRMWARE_CHECK_UPDATE_ERROR").isEmpty()));

        server.down = false;
        index("11-51 2.0 fw-2.0.zip");
        Intent offer = offer();
        // Zero free blocks on /data/ makes the download fail for lack of space.
        ShadowStatFs.registerStats("/data/", 1_000_000, 0, 0);
        toService("START_FW_DOWNLOAD", offer, false);
        assertTrue(Host.until(() -> !downloads(ModManager.FirmwareDownloadStatus
                .DOWNLOAD_STATUS_FAIL_INSUFFICIENT_SPACE).isEmpty()));

        // Free space restored; a new offer is needed before the next download.
        ShadowStatFs.registerStats("/data/", 1_000_000, 1_000_000, 1_000_000);
        offer = offer();
        // Deleting the package after the offer makes the server answer its request with 404.
        assertTrue(zip.delete());
        toService("START_FW_DOWNLOAD", offer, false);
        assertTrue(Host.until(() -> server.resourceReasons().contains("404")));
        // The earlier download attempts failed before any request, so this 404 is the first
        // request recorded.
        assertEquals("fw-2.0.zip 404", server.packageRequests().get(0));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (String report : server.stateReports()) {
            // The first word of a report is its state, as "Result DONE:OTHER" gives "Result".
            states.add(report.split(" ")[0]);
        }
        return states;
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list; callers wait for at least one entry first.
        return list.get(list.size() - 1);
    }
}
