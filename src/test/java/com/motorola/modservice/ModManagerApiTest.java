/*
 * Calls the service's IModManager binder and the per-protocol class managers against mods
 * simulated by Host. Results are checked through the mod's files and the broadcasts sent.
 * managerBinder follows one device through listener registration, connections, raw interface I/O,
 * current limit, USB priority, protocol support and a reset that re-attaches it. The other tests
 * cover the battery, backlight and display managers and the battery monitor.
 */
package com.motorola.modservice;

import static com.motorola.modservice.ModHotplugJobsTest.newMod;
import static com.motorola.modservice.ModHotplugJobsTest.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.host.Host.manager;
import static standin.host.Host.up;

import android.os.ParcelFileDescriptor;

import com.motorola.mod.IModBacklight;
import com.motorola.mod.IModBattery;
import com.motorola.mod.IModDisplay;
import com.motorola.mod.IModManager;
import com.motorola.mod.ModConnection;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModInterfaceDelegation;
import com.motorola.mod.ModListener;
import com.motorola.mod.ModManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.Mod;
import standin.host.Host;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The IModManager binder, the class managers, the battery monitor. */
@RunWith(RobolectricTestRunner.class)
public class ModManagerApiTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void managerBinder() throws Exception {
        Host.boot();
        IModManager manager = manager();
        List<String> calls = new ArrayList<>();
        // The proxy records the name of every listener method called. It answers hashCode with 0
        // and equals by identity, so ModManager can still store and compare the listener.
        ModListener listener = (ModListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ModListener.class}, (p, m, a) -> m.getName().equals("hashCode")
                        ? 0 : m.getName().equals("equals") ? p == a[0] : calls.add(m.getName()));
        assertTrue(new ModManager(Host.app(), manager).registerModListener(listener,
                new int[] {256}));
        // This mod declares protocol 3, whose delegation is opened below as an i2c device.
        Mod mod = new Mod(2, 0x42, 0x12, 9, 0x00010000, 0x03, 0x03);
        ModDevice device = up(mod);
        assertTrue(Host.runUntil(() -> calls.contains("onDeviceHotplug"), 1000));

        List<ModConnection> connections = manager.getConnectionsByDevice(device);
        assertEquals(ModConnection.State.ENABLED, connections.get(0).getState());
        // A short run gives the service time to finish bringing up interfaces before delegations
        // are looked up.
        Host.run(500);
        ModInterfaceDelegation i2c = manager.getModInterfaceDelegationsByProtocol(device, 3).get(0);
        // Try-with-resources closes both the descriptor and the stream; the bytes written end up
        // in the mod's i2c-dev file.
        try (ParcelFileDescriptor pfd = manager.openModInterface(i2c,
                ParcelFileDescriptor.MODE_READ_WRITE);
             FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
            out.write("ping".getBytes());
        }
        assertEquals("ping", mod.classDeviceFile("i2c-dev", null));

        assertTrue(manager.initSetupComplete(device));
        assertTrue(manager.setCurrentLimit(device, 0));
        assertTrue(manager.setUsbPriority(0));
        // After a short run, limit 0 reads back as "low" and USB priority 0 as "2" in
        // usb_priority. Splitting at NUL drops any padding the file holds.
        Host.run(20);
        assertEquals("low", mod.currentLimit);
        assertEquals("2", new String(Files.readAllBytes(Paths.get(Mod.ROOT,
                "devices/platform/mods_ap/usb_priority"))).split("\0")[0]);
        // The protocols the phone's protocol config lists
        assertArrayEquals(new int[] {0x03, 0x08, 0x0f, 0x42, 0x43, 0x44, 0x45, 0x46, 0xfe},
                manager.getSupportedProtocols());
        // Support checks use the list above: 3 is in it and 2 is not.
        assertTrue(manager.isProtocolSupported(3));
        assertFalse(manager.isProtocolSupported(2));

        // A reset detaches the mod and then brings it back, which gives a second MOD_ATTACH.
        manager.reset(device);
        assertTrue(Host.runUntil(() -> sent("MOD_DETACH"), 2000));
        assertTrue(Host.runUntil(() -> ModHotplugJobsTest.count("MOD_ATTACH") == 2, 5000));
    }

    @Test
    public void classManagersReadAndWriteTheModsFiles() throws Exception {
        // The extra ids 0x0f and 0x44 give this mod backlight and display class managers alongside
        // the battery manager at 8.
        Mod mod = new Mod(1, 0x42, 0x11, 7, 0x00010002, 0x45, 0x08, 0x45, 0x0f, 0x44);
        ModDevice device = up(mod);
        IModBattery battery = IModBattery.Stub.asInterface(manager().getClassManager(device, 8));
        assertEquals(80, battery.getIntProperty(2)); // the default set when it connected
        // Setting property 0 to 0 shows up as "0" in the charging_enabled file.
        battery.setIntProperty(0, 0);
        assertEquals("0", Mod.batteryFile("charging_enabled"));

        IModBacklight light = IModBacklight.Stub.asInterface(
                manager().getClassManager(device, 0x0f));
        assertTrue(light.setModBacklightBrightness((byte) 40));
        assertEquals("40", mod.classDeviceFile("leds", "brightness"));
        assertEquals(40, light.getModBacklightBrightness());

        IModDisplay display = IModDisplay.Stub.asInterface(manager().getClassManager(device, 0x44));
        // Display state 2 sends display.ON and writes "on" to the display state file; reading it
        // back gives 2.
        assertTrue(display.setModDisplayState(2));
        assertTrue(Host.runUntil(() -> sent("display.ON"), 1000));
        assertEquals("on", mod.classDeviceFile("display", "state"));
        assertEquals(2, display.getModDisplayState());
    }

    @Test
    public void batteryMonitorCurrentLimitAndRtcSync() throws Exception {
        Mod mod = newMod();
        mod.builtInConfigs = new byte[] {0, 2}; // warns when the phone runs low
        up(mod);
        // Right after it comes up the limit is full. Dropping the phone battery to level 5 sends
        // PB_LOW once, and the limit then drops to low.
        assertTrue(Host.runUntil(() -> "full".equals(mod.currentLimit), 1000));
        Host.battery(5);
        assertTrue(Host.runUntil(() -> Host.broadcasts("com.motorola.modservice.PB_LOW").size() == 1,
                2000));
        assertTrue(Host.runUntil(() -> "low".equals(mod.currentLimit), 1000));
        // Skipping 15 minutes leads to at least one RTC sync on the mod.
        Host.skip(15 * 60 * 1000);
        assertTrue(Host.runUntil(() -> mod.rtcSyncs > 0, 1000));
    }
}
