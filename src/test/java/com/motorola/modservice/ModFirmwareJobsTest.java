package com.motorola.modservice;

import static com.motorola.modservice.ModHotplugJobsTest.ACTION;
import static com.motorola.modservice.ModHotplugJobsTest.manager;
import static com.motorola.modservice.ModHotplugJobsTest.sent;
import static com.motorola.modservice.ModHotplugJobsTest.up;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** S10-S12: app-supplied firmware update, the OEM subsystem, the OEM dump. */
@RunWith(RobolectricTestRunner.class)
public class ModFirmwareJobsTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** Hands the image in by URI and answers the consent request as the user does: allow. */
    static void update(ModDevice device, byte[] image) throws Exception {
        File file = new File(Host.app().getCacheDir(), "update.img");
        Files.write(file.toPath(), image);
        assertEquals(0, manager().requestUpdateFirmware(device,
                Collections.singletonList(Uri.fromFile(file))));
        Host.run(20);
        Intent request = Host.broadcasts(ACTION + "UNSEC_FMW_CONSENT_REQ").get(0);
        Host.app().sendBroadcast(new Intent(ACTION + "UNSEC_FMW_CONSENT_RESP")
                .putExtras(request).putExtra("code", 0));
    }

    static int doneCode(long maxMillis) {
        assertTrue(Host.runUntil(() -> sent("MOD_FIRMWARE_UPDATE_DONE"), maxMillis));
        return Host.broadcasts(ACTION + "MOD_FIRMWARE_UPDATE_DONE").get(0).getIntExtra("code", -1);
    }

    @Test
    public void s10_tftfImageFlashedAndModComesBackWithItsVersion() throws Exception {
        Mod mod = new Mod(1, 0x42, 0x11, 7, 0x00010002, 0x45, 0x08, 0x45);
        ModDevice device = up(mod);
        update(device, mod.tftfImage(2, 3));
        assertEquals(0, doneCode(20000));
        assertTrue(sent("MOD_FIRMWARE_UPDATE_START"));
        assertEquals(0x00020003, mod.firmwareVersion);
        assertTrue(Host.runUntil(() -> ModHotplugJobsTest.count("MOD_ENUMERATION_DONE") == 2, 5000));
        assertEquals("0x00020003",
                manager().getModList(new int[] {256}, true).get(0).getFirmwareVersion());
    }

    @Test
    public void s10_imageForAnotherModIsRefused() throws Exception {
        Mod mod = new Mod(1, 0x42, 0x11, 7, 0x00010002, 0x45, 0x08, 0x45);
        ModDevice device = up(mod);
        Mod other = new Mod(1, 0x43, 0x11, 7, 0, 0x45, 0x45);
        update(device, other.tftfImage(2, 3));
        assertEquals(OsConstants.EINVAL, doneCode(5000));
        assertEquals(0x00010002, mod.firmwareVersion);
    }

    @Test
    public void s11_oemImageEndsInEnotsupForTheCameraController() throws Exception {
        ModDevice device = up(new Mod(1, 0x42, 0x20, 8, 0x00010000, 0x43, 0x43));
        update(device, "not a tftf image".getBytes());
        assertEquals(OsConstants.ENOTSUP, doneCode(5000));
    }

    @Test
    public void s12_oemDumpAnswersWithCodeAndReason() throws Exception {
        Host.boot();
        Host.app().sendBroadcast(new Intent(ACTION + "OEM_DUMP_REQUEST"));
        assertTrue(Host.runUntil(() -> sent("OEM_DUMP_RESULT"), 2000));
        assertEquals(OsConstants.ENOENT, Host.broadcasts(ACTION + "OEM_DUMP_RESULT").get(0)
                .getIntExtra("code", -1));
    }
}
