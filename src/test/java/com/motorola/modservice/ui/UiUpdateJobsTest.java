package com.motorola.modservice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.motorola.modservice.R;
import com.motorola.modservice.ui.ota.FirmwareUpdateService;
import com.motorola.modservice.ui.settings.SoftwareUpdateResultActivity;
import com.motorola.otalibrary.env.OtaLibraryService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.host.Host;
import stubs.updateserver.UpdateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** U14, U15, U17: checking for an update from the settings, the offer screen, its notification. */
@RunWith(RobolectricTestRunner.class)
public class UiUpdateJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    UpdateServer server;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        File packages = tmp.newFolder("packages");
        try (ZipOutputStream z = new ZipOutputStream(
                new FileOutputStream(new File(packages, "fw-2.0.zip")))) {
            z.putNextEntry(new ZipEntry("fw.tftf"));
            z.write(UiJobsTest.newMod().tftfImage(2, 0));
        }
        Files.write(new File(packages, "index.txt").toPath(), "11-42 2.0 fw-2.0.zip\n".getBytes());
        server = new UpdateServer(packages).start();
        Host.running(OtaLibraryService.class).setMasterCloud(server.address());
        Host.app().getSharedPreferences("otalibrary_prefs", 0).edit()
                .putString("check.issecure", "false").putString("dd.issecure", "false")
                .putString("state.issecure", "false").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Lets the system run while the server answers on its own threads. */
    static boolean until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !Host.runUntil(done, 10); ) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** The user opens "check for update" in the about screen of the attached mod. */
    static void check() {
        UiJobsTest.up();
        Host.app().startActivity(new Intent().setClassName(Host.app(),
                "com.motorola.modservice.ui.settings.CheckForUpdateActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Test
    public void u14_u15_checkOpensTheOfferAndOkStartsTheDownload() throws Exception {
        check();
        assertTrue(until(() -> UiJobsTest.shown(SoftwareUpdateResultActivity.class) != null));
        SoftwareUpdateResultActivity offer = UiJobsTest.shown(SoftwareUpdateResultActivity.class);
        String shown = UiJobsTest.texts(offer);
        assertTrue(shown, shown.contains("[Firmware 2.0 for 11-42]"));
        offer.findViewById(R.id.ok).performClick();
        Host.run(10);
        assertEquals(1, Host.broadcasts("com.motorola.modservice.ui.USER_SELECT_DOWNLOAD").size());
        assertTrue(offer.isFinishing());
    }

    @Test
    public void u14_checkWithTheServerDownShowsTheError() throws Exception {
        server.down = true;
        check();
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(Host.app().getString(R.string.notify_check_update_network_error),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void u17_offerNotificationCarriesItsActions() throws Exception {
        check();
        NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
        assertTrue(until(() -> !shadowOf(nm).getAllNotifications().stream()
                .filter(n -> n.actions != null).findAny().isEmpty()));
        Notification offer = shadowOf(nm).getAllNotifications().stream()
                .filter(n -> n.actions != null).findAny().get();
        assertEquals(SoftwareUpdateResultActivity.class.getName(), shadowOf(offer.contentIntent)
                .getSavedIntent().getComponent().getClassName());
        Intent download = shadowOf(offer.actions[0].actionIntent).getSavedIntent();
        assertEquals("com.motorola.modservice.ui.USER_SELECT_DOWNLOAD", download.getAction());
        assertEquals(FirmwareUpdateService.class.getName(), download.getComponent().getClassName());
        assertEquals("com.motorola.modservice.ui.DISMISS_FIRMWARE_NOTIF",
                shadowOf(offer.deleteIntent).getSavedIntent().getAction());
    }
}
