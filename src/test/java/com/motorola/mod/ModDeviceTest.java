/*
 * Sends a fully populated ModDevice through a Parcel and checks the result. The copy must be a
 * separate object that still equals the original, and it must carry the same declared protocols,
 * type and interfaces. Because the copy is equal, it can find and remove the original from a list.
 */
package com.motorola.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ModDeviceTest {

    @Test
    public void parcelledDeviceStillEqualsTheTrackedOne() {
        ModDevice tracked = new ModDevice((byte) 0, (byte) 1, 0x42, 0x10, "vendor", "product",
                new UUID(1, 2), (short) 3, "/sys/bus/greybus/devices/1-3", null);
        tracked.setDeclaredProtocols(Arrays.asList(ModProtocol.Protocol.BATTERY,
                ModProtocol.Protocol.PTP));
        tracked.setCategory(ModDevice.ModCategory.DOCK);
        tracked.setType(ModDevice.ModTypeDock.CAR);
        tracked.addInterface(new ModDevice.Interface((byte) 1, (short) 3,
                ModDevice.Subclass.BATTERY, "/sys/bus/greybus/devices/1-3.1",
                new ArrayList<>(Arrays.asList(ModProtocol.Protocol.BATTERY))));
        List<ModDevice> devices = new ArrayList<>(Arrays.asList(tracked));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(tracked, 0);
        // The parcel must be rewound to position 0 before reading, or readParcelable would start
        // after the written data.
        parcel.setDataPosition(0);
        ModDevice copy = parcel.readParcelable(ModDevice.class.getClassLoader());
        parcel.recycle();
        // A field outside the identity changes on the tracked one meanwhile.
        tracked.setCapLevel(2);

        assertNotSame(tracked, copy);
        // This passes only if equals ignores capLevel, because capLevel was set to 2 on the
        // tracked device after the copy was taken.
        assertEquals(tracked, copy);
        // List.remove matches by equals, so a parcelled copy is enough to remove the tracked
        // entry.
        assertTrue(devices.remove(copy));
        assertTrue(copy.hasDeclaredProtocol(ModProtocol.Protocol.PTP));
        assertEquals(ModDevice.ModTypeDock.CAR, copy.getType());
        ModDevice.Interface iface = copy.getInterfaceList().get(0);
        assertEquals(tracked.getInterfaceList().get(0), iface);
        assertEquals(ModDevice.Subclass.BATTERY, iface.getSubclass());
        assertTrue(iface.hasDeclaredProtocol(ModProtocol.Protocol.BATTERY));
    }
}
