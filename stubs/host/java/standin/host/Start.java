/*
 * Runs as one JUnit method. It writes a package folder with one zipped firmware image and an index
 * line for the mod, starts the update server, then drives the app only through Host and the app's
 * own screens and notifications. Waits on the simulated clock use runUntil or run; once the
 * server's threads take part, until waits in real time. The server is stopped in finally even when
 * a step throws.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.Mod;
import stubs.updateserver.UpdateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The program started in its host as the phone starts it; not a test (surefire's default
 * includes leave it out), run with `mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`.
 * The update-server stand-in runs with a newer package for the stand-in mod and the app is pointed
 * at it; the boot broadcast goes to the manifest's boot receivers, which bring ModManagerService
 * up; the mod is attached and the user allows it on the consent screen; then the launcher
 * activity is shown; the user checks for an update from the settings screen and downloads the
 * offer, which the app installs (signed by the stand-in key) and the mod restarts on. It prints what the main screen lists, the offer, the server's
 * state reports, the broadcasts sent and the notifications posted.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.setUp();
        Mod mod = new Mod(1, 0x42, 0x11, 7, 0x00010002, 0x45, 0x08, 0x45);
        mod.vendor = "Acme";
        mod.product = "Power Pack";
        File packages = Files.createTempDirectory("packages").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(
                new FileOutputStream(new File(packages, "fw-2.0.zip")))) {
            zip.putNextEntry(new ZipEntry("fw.tftf"));
            zip.write(mod.tftfImage(2, 0));
        }
        Files.write(new File(packages, "index.txt").toPath(),
                String.format("%x-%x 2.0 fw-2.0.zip%n", mod.pid, mod.vid).getBytes());
        UpdateServer server = new UpdateServer(packages).start();
        try {
            Host.useUpdateServer(server.address());
            Host.boot();
            mod.attach();
            Host.runUntil(() -> !Host.activities().isEmpty(), 5000);
            Activity consent = Host.activities().get(0);
            System.out.println("Consent screen: " + Host.texts(consent.getWindow().getDecorView()));
            consent.findViewById(com.motorola.modservice.R.id.button_allow).performClick();
            Host.runUntil(() -> !Host.broadcasts("com.motorola.mod.action.MOD_ENUMERATION_DONE")
                    .isEmpty(), 5000);
            Host.run(2000);
            Host.app().startActivity(Host.app().getPackageManager()
                    .getLaunchIntentForPackage(Host.app().getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            Host.run(500);
            Activity main = Host.activities().get(Host.activities().size() - 1);
            System.out.println("Main screen (" + main.getLocalClassName() + "): "
                    + Host.texts(main.findViewById(com.motorola.modservice.R.id.container)));
            ListView drawer = (ListView) main.findViewById(com.motorola.modservice.R.id.drawer_list);
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                System.out.println("  drawer: " + drawer.getAdapter().getItem(i));
            }
            // The user checks for an update from the settings screen and downloads the offer;
            // the app installs it on the mod
            Host.app().startActivity(new Intent().setClassName(Host.app(),
                    "com.motorola.modservice.ui.settings.CheckForUpdateActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            Host.until(() -> download() != null);
            Activity offer = Host.activities().get(Host.activities().size() - 1);
            System.out.println("Offer screen (" + offer.getLocalClassName() + "): "
                    + Host.texts(offer.getWindow().getDecorView()));
            // send() on the notification's download action stands for the user's tap.
            download().send();
            Host.until(() -> server.stateReports().toString().contains("Result"));
            // The mod restarts on its new firmware and enumerates again
            Host.until(() -> Host.broadcasts("com.motorola.mod.action.MOD_ENUMERATION_DONE")
                    .size() == 2);
            System.out.println("Update server's state reports: " + server.stateReports());
            System.out.println("Mod firmware version: "
                    + String.format("0x%08x", mod.firmwareVersion));
            System.out.println("Broadcasts sent:");
            for (Intent i : shadowOf(Host.app()).getBroadcastIntents()) {
                System.out.println("  " + i.getAction()
                        + (i.hasExtra("code") ? " code " + i.getIntExtra("code", 0) : ""));
            }
            System.out.println("Activities started:");
            for (Intent i : Host.startedActivities()) {
                System.out.println("  " + i.getComponent().getShortClassName() + " " + i.getAction());
            }
            System.out.println("Notifications posted:");
            for (Notification n : shadowOf(Host.app().getSystemService(NotificationManager.class))
                    .getAllNotifications()) {
                System.out.println("  " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        } finally {
            server.stop();
        }
    }

    /** The download button of the offer notification, once it is posted. */
    private static PendingIntent download() {
        for (Notification n : shadowOf(Host.app().getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                if ("com.motorola.modservice.ui.USER_SELECT_DOWNLOAD".equals(
                        shadowOf(n.actions[i].actionIntent).getSavedIntent().getAction())) {
                    return n.actions[i].actionIntent;
                }
            }
        }
        return null;
    }
}
