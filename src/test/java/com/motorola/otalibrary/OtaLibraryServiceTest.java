/*
 * Runs the OTA library service end to end under Robolectric against a local update server that
 * serves files from a temporary folder. setUp writes a random 300,000-byte package and an index
 * line offering version 2.1 for the model, binds the download service, turns off secure transport
 * for check, descriptor and state calls, and installs a callback that records check responses by
 * device id and every download update. The resume test seeds a partial file, then downloads,
 * installs and reports success. It checks that the server saw one ranged request and the seven
 * state reports in order.
 */
package com.motorola.otalibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.motorola.cds.cdsservice.requestdataobjects.StateRequest;
import com.motorola.downloadservice.DownloadService;
import com.motorola.otalibrary.env.OtaLibraryService;
import com.motorola.otalibrary.shared.CheckReason;
import com.motorola.otalibrary.shared.CheckResponse;
import com.motorola.otalibrary.shared.ContentInfo;
import com.motorola.otalibrary.shared.ContentUpdateStatus;
import com.motorola.otalibrary.shared.DeviceId;
import com.motorola.otalibrary.shared.DownloadInfo;
import com.motorola.otalibrary.shared.DownloadPreference;
import com.motorola.otalibrary.shared.NetworkType;
import com.motorola.otalibrary.shared.OtaInfo;
import com.motorola.otalibrary.shared.Status;
import com.motorola.otalibrary.shared.UpdateFailureInfo;
import com.motorola.otalibrary.shared.context.accessory.AccessoryDeviceInfo;
import com.motorola.otalibrary.shared.context.accessory.AccessoryExtraInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.updateserver.UpdateServer;

/**
 * The OTA library's resumed download and its success report against the update-server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaLibraryServiceTest {
    /**
     * The same value is written into the package index and into the device's model and context
     * key, so the check request and the index line name the same model.
     */
    private static final String MODEL = "312-42";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Concurrent collections let the callback write entries while waitFor polls them from the test
     * thread.
     */
    private final Map<String, CheckResponse> checks = new ConcurrentHashMap<>();
    /**
     * Holds every download update in arrival order; the resume test reads only the newest one.
     */
    private final List<DownloadInfo> downloads = new CopyOnWriteArrayList<>();
    private Application app;
    private File packages;
    private byte[] firmware;
    private UpdateServer server;
    private OtaLibraryService ota;

    @Before
    public void setUp() throws Exception {
        packages = tmp.newFolder("packages");
        firmware = new byte[300_000];
        // The fixed seed makes the package bytes the same on every run.
        new Random(7).nextBytes(firmware);
        Files.write(new File(packages, "fw-2.1.zip").toPath(), firmware);
        Files.write(new File(packages, "index.txt").toPath(),
                (MODEL + " 2.1 fw-2.1.zip\n").getBytes());
        server = new UpdateServer(packages).start();

        app = RuntimeEnvironment.getApplication();
        // Gives /data/ a million blocks in each count, so a StatFs query on that path reports
        // plenty of space.
        ShadowStatFs.registerStats("/data/", 1_000_000, 1_000_000, 1_000_000);
        DownloadService downloadService = Robolectric.setupService(DownloadService.class);
        // Hands the library the binder of the download service set up above; without this,
        // Robolectric has no service to connect a bindService call to.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), downloadService.onBind(null));

        ota = Robolectric.setupService(OtaLibraryService.class);
        ota.setMasterCloud(server.address());
        // All three flags are written before init, so plain connections are used to reach the
        // local server.
        app.getSharedPreferences("otalibrary_prefs", 0).edit().putString("check.issecure", "false")
                .putString("dd.issecure", "false").putString("state.issecure", "false").commit();
        // Only check responses and download updates are recorded; the other two callbacks are
        // ignored.
        ota.init(new ClientCallback() {
            public void checkContentResponse(DeviceId id, CheckResponse response) {
                checks.put(id.getValue(), response);
            }

            public void downloadContentResponse(DeviceId id, DownloadInfo info, ContentInfo content) {
                downloads.add(info);
            }

            public void contentInfoUpdated(DeviceId id, ContentInfo content) {
            }

            public void contentUpdateFailed(DeviceId id, UpdateFailureInfo info, ContentInfo content) {
            }
        });
    }

    @After
    public void tearDown() {
        // The service is destroyed before the server stops, so it does not keep calling a closed
        // server.
        ota.onDestroy();
        server.stop();
    }

    @Test
    public void downloadResumesPartialFileAndStatesReachServerInOrder() throws Exception {
        DeviceId id = new DeviceId("42-1-UID");
        // Version 1.0 is older than the 2.1 in the index, so the check offers an update.
        check(id.getValue(), "1.0");
        File target = new File(app.getDir("download", 0), "2.1.zip");
        // Seeds the first 100,000 of the 300,000 bytes where the download lands, so the library
        // should request only the remainder.
        Files.write(target.toPath(), Arrays.copyOf(firmware, 100_000));

        ota.downloadContent(id, preference());
        // The newest update must be DONE, because earlier entries report progress.
        waitFor(() -> !downloads.isEmpty()
                && downloads.get(downloads.size() - 1).getDownloadStatus() == DownloadInfo.DownloadStatus.DONE);

        assertArrayEquals(firmware, Files.readAllBytes(target.toPath()));
        // The server logs a 206 partial reply starting at byte 100000, which proves the seeded
        // bytes were kept and not fetched again.
        assertEquals(Arrays.asList("fw-2.1.zip 206 from 100000"), server.packageRequests());

        ota.startContentInstall(id);
        // A result is accepted once the server has answered the Upgrading report (service control).
        waitFor(() -> states().contains("Upgrading") && "continue".equals(app.getSharedPreferences(
                "otalibrary_prefs", 0).getString("service_control_response", null)));
        ota.setContentUpdateStatus(id, new ContentUpdateStatus(Status.SUCCESS, "woohoo", null, null));
        waitFor(() -> states().contains("Result"));
        // states() keeps the first word of each report, so this checks the order of all seven
        // reports.
        assertEquals(Arrays.asList("Notified", "RequestPermission", "GettingDescriptor",
                "GettingPackage", "Querying", "Upgrading", "Result"), states());
        // Entry 6 is the seventh report, the Result; it is passed as the failure message so a
        // mismatch prints it.
        assertTrue(server.stateReports().get(6), server.stateReports().get(6).startsWith("Result DONE"));
    }

    private DownloadPreference preference() {
        return new DownloadPreference("file:/sdcard/Download/mods_update_UID", NetworkType.ANY, 1, "100");
    }

    private CheckResponse check(String id, String version) throws Exception {
        AccessoryDeviceInfo deviceInfo = new AccessoryDeviceInfo().setBuildType("user")
                .setLanguage("en_US").setManufacturer("312");
        deviceInfo.setSoftwareVersion(version).setModel(MODEL);
        OtaInfo info = new OtaInfo().setContext("accessory").setContextKey(MODEL).setId("UID")
                .setIdType("serialNumber").setDeviceInfo(deviceInfo)
                .setExtraInfo(new AccessoryExtraInfo());
        // Registration must succeed before checkForNewContent can be answered for this id.
        assertTrue(ota.registerDevice(new DeviceId(id), info));
        ota.checkForNewContent(new DeviceId(id), CheckReason.USER);
        // The callback stores responses under the id string, so the key matches the one passed in.
        waitFor(() -> checks.containsKey(id));
        return checks.get(id);
    }

    @Test
    public void stateReportWritesStatsAsPlainEntries() throws Exception {
        // Only the status and the stats object are filled; the stats must appear as a nested JSON
        // object, not as an escaped string.
        String body = new StateRequest("UID", 0, null, null, null, null, null, null, "DONE:OTHER",
                null, null, new JSONObject().put("retries", 2)).toJson();
        assertTrue(body, body.contains("\"stats\":{\"retries\":2}"));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (String report : server.stateReports()) {
            // Each report starts with its state name, followed by a space.
            states.add(report.split(" ")[0]);
        }
        return states;
    }

    /** Runs the main looper (web replies, broadcasts) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Twenty seconds in total; after that the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the queued main-thread tasks, and the short sleep gives the server's
            // threads time to answer between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
