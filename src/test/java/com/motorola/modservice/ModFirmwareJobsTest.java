/*
 * Drives firmware update jobs through the running service using the Host harness. The update
 * helper writes an image into the cache directory and requests the update by file URI. It then
 * answers the consent broadcast and waits for the done broadcast, whose code each test checks. The
 * count and sent helpers come from ModHotplugJobsTest, and setUp resets Host before every test.
 */
package com.motorola.modservice;

import static com.motorola.modservice.ModHotplugJobsTest.ACTION;
import static com.motorola.modservice.ModHotplugJobsTest.count;
import static com.motorola.modservice.ModHotplugJobsTest.newMod;
import static com.motorola.modservice.ModHotplugJobsTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.host.Host.manager;
import static standin.host.Host.up;

import android.content.Intent;
import android.net.Uri;
import android.system.OsConstants;

import com.motorola.mod.ModDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.Mod;
import standin.host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** App-supplied firmware update, the OEM subsystem, the OEM dump. */
@RunWith(RobolectricTestRunner.class)
public class ModFirmwareJobsTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    /**
     * Hands the image in by URI and answers the consent request as the user does (0 allow, -1
     * deny); the code the update ends with.
     */
    static int update(ModDevice device, byte[] image, int answer) throws Exception {
        // The done count taken before the request is the index of this update's result in the
        // broadcast list, so the helper can be called several times within one test.
        int done = count("MOD_FIRMWARE_UPDATE_DONE");
        File file = new File(Host.app().getCacheDir(), "update.img");
        Files.write(file.toPath(), image);
        assertEquals(0, manager().requestUpdateFirmware(device,
                Collections.singletonList(Uri.fromFile(file))));
        // A short run gives the service time to emit the consent request before it is answered.
        Host.run(20);
        List<Intent> requests = Host.broadcasts(ACTION + "UNSEC_FMW_CONSENT_REQ");
        // The response copies every extra of the latest request and adds the answer as code, so
        // whatever identifies the request travels back unchanged.
        Host.app().sendBroadcast(new Intent(ACTION + "UNSEC_FMW_CONSENT_RESP")
                .putExtras(requests.get(requests.size() - 1)).putExtra("code", answer));
        assertTrue(Host.runUntil(() -> count("MOD_FIRMWARE_UPDATE_DONE") > done, 20000));
        return Host.broadcasts(ACTION + "MOD_FIRMWARE_UPDATE_DONE").get(done)
                .getIntExtra("code", -1);
    }

    @Test
    public void tftfImageFlashedAndModComesBackWithItsVersion() throws Exception {
        Mod mod = newMod();
        ModDevice device = up(mod);
        // tftfImage(2, 3) yields the version checked below: 2 in the upper 16 bits and 3 in the
        // lower, which is 0x00020003.
        assertEquals(0, update(device, mod.tftfImage(2, 3), 0));
        assertTrue(sent("MOD_FIRMWARE_UPDATE_START"));
        assertEquals(0x00020003, mod.firmwareVersion);
        // After flashing, the mod enumerates a second time. The listed firmware version then shows
        // the new image as the eight-digit hex string "0x00020003".
        assertTrue(Host.runUntil(() -> count("MOD_ENUMERATION_DONE") == 2, 5000));
        assertEquals("0x00020003",
                manager().getModList(new int[] {256}, true).get(0).getFirmwareVersion());
    }

    @Test
    public void oemImageEndsInEnotsupForTheCameraController() throws Exception {
        // A mod declaring 0x43 is given bytes that are not a TFTF image, and the update ends with
        // ENOTSUP instead of 0.
        ModDevice device = up(new Mod(1, 0x42, 0x20, 8, 0x00010000, 0x43, 0x43));
        assertEquals(OsConstants.ENOTSUP, update(device, "not a tftf image".getBytes(), 0));
    }

    @Test
    public void oemDumpAnswersWithCodeAndReason() throws Exception {
        // No mod is attached, yet the dump request still gets a result, with ENOENT as its code.
        Host.boot();
        Host.app().sendBroadcast(new Intent(ACTION + "OEM_DUMP_REQUEST"));
        assertTrue(Host.runUntil(() -> sent("OEM_DUMP_RESULT"), 2000));
        assertEquals(OsConstants.ENOENT, Host.broadcasts(ACTION + "OEM_DUMP_RESULT").get(0)
                .getIntExtra("code", -1));
    }
}
