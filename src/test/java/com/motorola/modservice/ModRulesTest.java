package com.motorola.modservice;

import static com.motorola.modservice.ModFirmwareJobsTest.doneCode;
import static com.motorola.modservice.ModHotplugJobsTest.ACTION;
import static com.motorola.modservice.ModHotplugJobsTest.consent;
import static com.motorola.modservice.ModHotplugJobsTest.manager;
import static com.motorola.modservice.ModHotplugJobsTest.newMod;
import static com.motorola.modservice.ModHotplugJobsTest.sent;
import static com.motorola.modservice.ModHotplugJobsTest.up;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.system.OsConstants;

import com.motorola.mod.IModBattery;
import com.motorola.mod.ModDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.Mod;
import standin.host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** The rules the service jobs rest on: manifest checks, TFTF checks, permission checks. */
@RunWith(RobolectricTestRunner.class)
public class ModRulesTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** Attaches a mod showing a bad manifest; tells whether the app refused it. */
    static boolean refused(Mod mod) {
        consent(mod, 1);
        mod.attach();
        assertTrue(Host.runUntil(() -> sent("MOD_ATTACH_FAILED"), 2000));
        return mod.hotplugAnswer == '0' && !mod.isUp() && Host.broadcasts(ACTION
                + "MOD_ATTACH_FAILED").get(0).getIntExtra("code", -1) == OsConstants.EINVAL;
    }

    @Test
    public void truncatedManifestIsRefused() {
        Host.boot();
        Mod mod = newMod();
        mod.manifest = Arrays.copyOf(mod.manifestBytes(), 20);
        assertTrue(refused(mod));
    }

    @Test
    public void manifestWithOtherIdsIsRefused() {
        Host.boot();
        Mod mod = newMod();
        mod.manifest = new Mod(1, 0x99, 0x11, 7, 0, 0x45, 0x08, 0x45).manifestBytes();
        assertTrue(refused(mod));
    }

    @Test
    public void tftfRules() throws Exception {
        Mod mod = newMod();
        ModDevice device = up(mod);
        byte[] image = mod.tftfImage(2, 3);
        ModFirmwareJobsTest.update(device, Arrays.copyOf(image, image.length - 10));
        assertEquals(OsConstants.ENODATA, doneCode(5000));
        assertEquals(0x00010002, mod.firmwareVersion);

        File file = new File(Host.app().getCacheDir(), "denied.img");
        Files.write(file.toPath(), image);
        manager().requestUpdateFirmware(device, Collections.singletonList(Uri.fromFile(file)));
        Host.run(20);
        Intent request = Host.broadcasts(ACTION + "UNSEC_FMW_CONSENT_REQ").get(1);
        Host.app().sendBroadcast(new Intent(ACTION + "UNSEC_FMW_CONSENT_RESP")
                .putExtras(request).putExtra("code", -1));
        assertTrue(Host.runUntil(() -> ModHotplugJobsTest.count("MOD_FIRMWARE_UPDATE_DONE") == 2,
                2000));
        assertEquals(OsConstants.EPERM, Host.broadcasts(ACTION + "MOD_FIRMWARE_UPDATE_DONE").get(1)
                .getIntExtra("code", -1));
        assertEquals(0x00010002, mod.firmwareVersion);
    }

    @Test
    public void permissionRules() throws Exception {
        ModDevice device = up(newMod());
        IModBattery battery = IModBattery.Stub.asInterface(manager().getClassManager(device, 8));
        shadowOf(Host.app()).denyPermissions("com.motorola.mod.permission.MOD_INTERNAL");
        try {
            battery.setIntProperty(0, 0);
            fail("battery settings changed without MOD_INTERNAL");
        } catch (SecurityException expected) {
        }
        assertEquals(80, battery.getIntProperty(2));
        shadowOf(Host.app()).denyPermissions("com.motorola.mod.permission.MOD_ACCESS_INFO");
        try {
            manager().getConnectionsByDevice(device);
            fail("connections listed without MOD_ACCESS_INFO");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void noModListBeforeUserSetup() throws Exception {
        Settings.Secure.putInt(Host.app().getContentResolver(), "user_setup_complete", 0);
        Host.boot();
        Mod mod = newMod();
        consent(mod, 1);
        mod.attach();
        Host.run(1000);
        assertFalse(mod.isUp());
        assertNull(manager().getModList(new int[] {256}, true));
    }
}
