/*
 * Checks that the service refuses bad input. The cases are manifests that are truncated or carry
 * other ids, TFTF images that are cut short, built for another mod or refused by the user, callers
 * missing a permission, and enumeration before user setup completes. The firmware cases reuse
 * ModFirmwareJobsTest.update, and refused gathers the three signs of a refused attach.
 */
package com.motorola.modservice;

import static com.motorola.modservice.ModFirmwareJobsTest.update;
import static com.motorola.modservice.ModHotplugJobsTest.ACTION;
import static com.motorola.modservice.ModHotplugJobsTest.newMod;
import static com.motorola.modservice.ModHotplugJobsTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static standin.host.Host.manager;
import static standin.host.Host.up;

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

import java.util.Arrays;

/** The rules the service jobs rest on: manifest checks, TFTF checks, permission checks. */
@RunWith(RobolectricTestRunner.class)
public class ModRulesTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** Attaches a mod showing a bad manifest; tells whether the app refused it. */
    static boolean refused(Mod mod) {
        // Consent is granted first, so any refusal comes from the manifest and not from the
        // consent step.
        Host.consent(mod);
        mod.attach();
        assertTrue(Host.runUntil(() -> sent("MOD_ATTACH_FAILED"), 2000));
        // A refused attach means the mod was answered '0', stayed down, and the first
        // MOD_ATTACH_FAILED carries EINVAL.
        return mod.hotplugAnswer == '0' && !mod.isUp() && Host.broadcasts(ACTION
                + "MOD_ATTACH_FAILED").get(0).getIntExtra("code", -1) == OsConstants.EINVAL;
    }

    @Test
    public void truncatedManifestIsRefused() {
        Host.boot();
        Mod mod = newMod();
        // Only the first 20 bytes of an otherwise valid manifest are presented.
        mod.manifest = Arrays.copyOf(mod.manifestBytes(), 20);
        assertTrue(refused(mod));
    }

    @Test
    public void manifestWithOtherIdsIsRefused() {
        Host.boot();
        Mod mod = newMod();
        // The manifest comes from a mod with vendor 0x99, which does not match the attaching mod's
        // 0x42.
        mod.manifest = new Mod(1, 0x99, 0x11, 7, 0, 0x45, 0x08, 0x45).manifestBytes();
        assertTrue(refused(mod));
    }

    @Test
    public void tftfRules() throws Exception {
        Mod mod = newMod();
        ModDevice device = up(mod);
        byte[] image = mod.tftfImage(2, 3);
        // An image missing its last 10 bytes ends the update with ENODATA.
        assertEquals(OsConstants.ENODATA, update(device, Arrays.copyOf(image, image.length - 10),
                0));
        Mod other = new Mod(1, 0x43, 0x11, 7, 0, 0x45, 0x45);
        // An image built for vendor 0x43 ends with EINVAL, and a consent answer of -1 ends with
        // EPERM.
        assertEquals(OsConstants.EINVAL, update(device, other.tftfImage(2, 3), 0));
        assertEquals(OsConstants.EPERM, update(device, image, -1));
        // None of the failed updates changed the firmware, which is still 0x00010002.
        assertEquals(0x00010002, mod.firmwareVersion);
    }

    @Test
    public void permissionRules() throws Exception {
        ModDevice device = up(newMod());
        IModBattery battery = IModBattery.Stub.asInterface(manager().getClassManager(device, 8));
        // Denying MOD_INTERNAL blocks the setter but not the getter, which still reads 80.
        shadowOf(Host.app()).denyPermissions("com.motorola.mod.permission.MOD_INTERNAL");
        try {
            battery.setIntProperty(0, 0);
            fail("battery settings changed without MOD_INTERNAL");
        } catch (SecurityException expected) {
        }
        assertEquals(80, battery.getIntProperty(2));
        // Denying MOD_ACCESS_INFO makes getConnectionsByDevice throw SecurityException.
        shadowOf(Host.app()).denyPermissions("com.motorola.mod.permission.MOD_ACCESS_INFO");
        try {
            manager().getConnectionsByDevice(device);
            fail("connections listed without MOD_ACCESS_INFO");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void noModListBeforeUserSetup() throws Exception {
        // With user_setup_complete at 0 the consented mod is never brought up, and getModList
        // returns null rather than an empty list.
        Settings.Secure.putInt(Host.app().getContentResolver(), "user_setup_complete", 0);
        Host.boot();
        Mod mod = newMod();
        Host.consent(mod);
        mod.attach();
        Host.run(1000);
        assertFalse(mod.isUp());
        assertNull(manager().getModList(new int[] {256}, true));
    }
}
