/*
 * Runs the settings check-for-update flow against a local UpdateServer fed from a temporary
 * package folder. setUp writes one firmware zip and its index line and points Host at the server.
 * Each test then opens CheckForUpdateActivity through check() and waits for the offer screen and
 * its notification, or for the network error dialog. The server is started in setUp and stopped in
 * tearDown, so every test gets a fresh one, and its down flag lets a test make the check fail.
 */
package com.motorola.modservice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.motorola.modservice.R;
import com.motorola.modservice.ui.ota.FirmwareUpdateService;
import com.motorola.modservice.ui.settings.SoftwareUpdateResultActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.host.Host;
import stubs.updateserver.UpdateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Checking for an update from the settings, the offer screen, its notification. */
@RunWith(RobolectricTestRunner.class)
public class UiUpdateJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept in a field so tearDown can stop it and a test can set its down flag before checking.
     */
    UpdateServer server;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        File packages = tmp.newFolder("packages");
        // The package is a zip with a single entry, fw.tftf, holding the image that the mod helper
        // builds with tftfImage(2, 0).
        try (ZipOutputStream z = new ZipOutputStream(
                new FileOutputStream(new File(packages, "fw-2.0.zip")))) {
            z.putNextEntry(new ZipEntry("fw.tftf"));
            z.write(UiJobsTest.newMod().tftfImage(2, 0));
        }
        // The index line gives model, version and package file separated by spaces. The offer
        // screen later shows this line as "[Firmware 2.0 for 11-42]".
        Files.write(new File(packages, "index.txt").toPath(), "11-42 2.0 fw-2.0.zip\n".getBytes());
        server = new UpdateServer(packages).start();
        // The check that the tests start therefore goes to this server, at the address it reports
        // once started.
        Host.useUpdateServer(server.address());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The user opens "check for update" in the about screen of the attached mod. */
    static void check() {
        UiJobsTest.up();
        // The activity is started from the application context, not from an activity. Android then
        // requires FLAG_ACTIVITY_NEW_TASK, and the class is named by string.
        Host.app().startActivity(new Intent().setClassName(Host.app(),
                "com.motorola.modservice.ui.settings.CheckForUpdateActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Test
    public void checkOpensAndNotifiesTheOfferAndOkStartsTheDownload()
            throws Exception {
        check();
        // The check runs asynchronously, so the test waits until the offer screen is the one
        // shown, then fetches it again to use it.
        assertTrue(Host.until(() -> UiJobsTest.shown(SoftwareUpdateResultActivity.class) != null));
        SoftwareUpdateResultActivity offer = UiJobsTest.shown(SoftwareUpdateResultActivity.class);
        String shown = UiJobsTest.texts(offer);
        assertTrue(shown, shown.contains("[Firmware 2.0 for 11-42]"));
        // The offer notification: its tap opens this screen, its button downloads, a swipe dismisses
        NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
        // The offer notification is the posted one that has actions. Notifications without actions
        // are ignored, so the wait ends only once it is posted.
        assertTrue(Host.until(() -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> n.actions != null)));
        Notification notification = shadowOf(nm).getAllNotifications().stream()
                .filter(n -> n.actions != null).findAny().get();
        assertEquals(SoftwareUpdateResultActivity.class.getName(), shadowOf(
                notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // actions[0] is the download button. Its PendingIntent's saved intent must carry
        // USER_SELECT_DOWNLOAD and name FirmwareUpdateService.
        Intent download = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals("com.motorola.modservice.ui.USER_SELECT_DOWNLOAD", download.getAction());
        assertEquals(FirmwareUpdateService.class.getName(), download.getComponent().getClassName());
        assertEquals("com.motorola.modservice.ui.DISMISS_FIRMWARE_NOTIF",
                shadowOf(notification.deleteIntent).getSavedIntent().getAction());
        // Pressing OK on the screen must send that same action as a broadcast exactly once and
        // finish the screen. Host.run(10) lets the click's work run before the checks.
        offer.findViewById(R.id.ok).performClick();
        Host.run(10);
        assertEquals(1, Host.broadcasts("com.motorola.modservice.ui.USER_SELECT_DOWNLOAD").size());
        assertTrue(offer.isFinishing());
    }

    @Test
    public void checkWithTheServerDownShowsTheError() throws Exception {
        // Set before check(), so the request to the server fails and the flow ends in an
        // AlertDialog rather than the offer screen.
        server.down = true;
        check();
        String error = Host.app().getString(R.string.notify_check_update_network_error);
        // Dialogs are matched by message text. String.valueOf turns the CharSequence message, or
        // null, into a string for equals.
        assertTrue(Host.until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d ->
                d instanceof AlertDialog && error.equals(String.valueOf(
                        shadowOf((AlertDialog) d).getMessage())))));
    }
}
