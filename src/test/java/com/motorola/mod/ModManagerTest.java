/*
 * Unit checks of ModManager's client-side helpers: intersecting protocol sets, looking up protocol
 * and subclass ids, and wrapping a ModListener as an IModListener. The last test replaces the
 * service with an IModManager.Default that only records the binders it receives. It then calls the
 * recorded binder by hand, as the service would.
 */
package com.motorola.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.ArraySet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ModManagerTest {

    @Test
    public void intersectProtocolTreats256AsAny() {
        ArraySet<Integer> battery = new ArraySet<>(Arrays.asList(0x08));
        // Intersection is true when any requested id is in the declared set. 0x08 is declared and
        // 0x0f is not, so {0x0f, 0x08} matches and {0x0f} alone does not.
        assertTrue(ModManager.intersectProtocol(battery, new int[]{0x0f, 0x08}));
        assertFalse(ModManager.intersectProtocol(battery, new int[]{0x0f}));
        assertTrue(ModManager.intersectProtocol(battery, new int[]{256}));
        // The id 256 matches even against a null declared set, while an ordinary id against null
        // does not.
        assertTrue(ModManager.intersectProtocol(null, new int[]{256}));
        assertFalse(ModManager.intersectProtocol(null, new int[]{0x08}));
        assertNull(ModManager.getDeclaredProtocols(null));
    }

    @Test
    public void protocolIdsMapBothWays() {
        assertEquals(ModProtocol.Protocol.CONTROL, ModProtocol.Protocol.toProtocol(0));
        assertEquals(ModProtocol.Protocol.VENDOR, ModProtocol.Protocol.toProtocol(0xff));
        // Both 256 and 0x30 are ids toProtocol does not know, and both come back as INVALID.
        assertEquals(ModProtocol.Protocol.INVALID, ModProtocol.Protocol.toProtocol(256));
        assertEquals(ModProtocol.Protocol.INVALID, ModProtocol.Protocol.toProtocol(0x30));
        // Every constant must round-trip through its numeric value, which also requires each
        // constant to have a distinct value.
        for (ModProtocol.Protocol p : ModProtocol.Protocol.values()) {
            assertEquals(p, ModProtocol.Protocol.toProtocol(p.getValue()));
        }
        // Subclass ids share the protocol numbering, so the SVC protocol value maps to the SVC
        // subclass.
        assertEquals(ModDevice.Subclass.SVC,
                ModDevice.Subclass.toSubclass(ModProtocol.Protocol.SVC.getValue()));
        assertEquals(ModDevice.Subclass.UNKNOWN, ModDevice.Subclass.toSubclass(256));
    }

    @Test
    public void listenerGetsCallbacksSentThroughIModListener() throws Exception {
        final List<IModListener> registered = new ArrayList<>();
        // The service is replaced by a Default whose registerModListener records each IModListener
        // the manager passes and reports success.
        ModManager manager = new ModManager(null, new IModManager.Default() {
            @Override
            public boolean registerModListener(IModListener listener, int[] key) {
                registered.add(listener);
                return true;
            }
        });
        final List<String> events = new ArrayList<>();
        ModListener listener = new ModListener() {
            public void onDeviceHotplug(ModDevice d, boolean connected) {
                events.add("hotplug " + connected);
            }
            public void onInterfaceUpDown(ModDevice d, ModDevice.Interface i, boolean up) { }
            public void onConnectionStatusChanged(ModDevice d, ModConnection c) { }
            public void onLinuxDeviceChanged(ModDevice d, ModInterfaceDelegation i, boolean a) { }
            public void onEnumerationDone(ModDevice d) {
                events.add("enumerated");
            }
            public void onEnumerationDone(ModDevice d, ModDevice.Interface i, boolean ok) {
                events.add("interface enumerated " + ok);
            }
            public void onCapabilityChanged(ModDevice d) { }
        };
        ModDevice mod = new ModDevice((byte) 0, (byte) 1, 0x42, 1, "v", "p", new UUID(0, 0),
                (short) 1, "/sys/mod", null);

        assertTrue(manager.registerModListener(listener, new int[]{256}));
        IModListener sent = registered.get(0);
        sent.onDeviceHotplug(mod, true);
        // onEnumerationDoneD reaches the one-argument onEnumerationDone, and onEnumerationDoneI
        // reaches the overload that takes an interface and a result, as the event list shows.
        sent.onEnumerationDoneD(mod);
        sent.onEnumerationDoneI(mod, null, false);
        // Registering the same listener again with a null key also goes through the service's
        // registerModListener and records a second binder. The final assertion depends on that
        // second entry.
        assertTrue(manager.registerModListener(listener, null));

        // Callbacks with empty bodies add nothing, so exactly these three events are expected, in
        // call order.
        assertEquals(Arrays.asList("hotplug true", "enumerated", "interface enumerated false"),
                events);
        // Unregistering hands the service the same binder it registered.
        assertSame(sent.asBinder(), registered.get(1).asBinder());
    }
}
