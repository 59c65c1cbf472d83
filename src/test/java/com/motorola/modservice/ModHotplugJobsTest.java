/*
 * Runs the service against simulated mods through the Host harness and checks the broadcasts it
 * sends and the rows it keeps in the mod content provider. A mod made by newMod is brought up
 * either by Host.up or by attach after Host.boot. answer records consent by writing the
 * user-consent column, as the consent screen does. The static helpers here are shared with the
 * other job tests.
 */
package com.motorola.modservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.DropBoxManager;

import com.motorola.mod.ModContract;
import com.motorola.mod.ModDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.Mod;
import standin.host.Host;

import java.util.List;

/**
 * Boot, a mod's attach/enumeration/detach, its authentication and user consent, mod
 * error/event uevents, capability change.
 */
@RunWith(RobolectricTestRunner.class)
public class ModHotplugJobsTest {
    /**
     * Prefix of every action the service broadcasts; count and sent append the short name to it.
     */
    static final String ACTION = "com.motorola.mod.action.";

    @Before
    public void setUp() {
        Host.setUp();
    }

    static Mod newMod() {
        // Vendor 0x42 and product 0x11 appear as 66 and 17 in the provider selections used below.
        return new Mod(1, 0x42, 0x11, 7, 0x00010002, 0x45, 0x08, 0x45);
    }

    /** The user's answer on the consent screen, as that screen records it. */
    static void answer(Mod mod, int consent) {
        ContentValues v = new ContentValues();
        v.put(ModContract.USER_CONSENT, consent);
        // vid and pid go into the selection as decimal strings, matching the "66", "17" form used
        // in the other queries.
        Host.app().getContentResolver().update(ModContract.CONTENT_URI_MOD, v, "vid=? AND pid=?",
                new String[] {Integer.toString(mod.vid), Integer.toString(mod.pid)});
    }

    static boolean sent(String action) {
        return count(action) > 0;
    }

    static int count(String action) {
        return Host.broadcasts(ACTION + action).size();
    }

    /**
     * Counts rows by running a full query; with a null where clause the whole table is counted.
     */
    static int rows(android.net.Uri uri, String where, String... args) {
        try (Cursor c = Host.app().getContentResolver().query(uri, null, where, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void bootStartsServiceAndColdBootScanFindsModPresentAtBoot() {
        Mod mod = newMod();
        mod.attach(); // plugged in before boot: nobody listens yet
        // Consent is stored before boot, so the cold-boot scan can bring the mod up without
        // asking.
        Host.consent(mod);
        Host.boot();
        assertNotNull(Host.running(ModManagerService.class));
        assertEquals(1, Host.broadcasts(ACTION + "SERVICE_STARTED").size());
        AlarmManager alarms = Host.app().getSystemService(AlarmManager.class);
        String eod = "com.motorola.modservice.EOD";
        // The EOD alarm is found by the action of the intent saved in each scheduled alarm's
        // PendingIntent.
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(
                a -> eod.equals(shadowOf(a.operation).getSavedIntent().getAction())));
        // The wide 20-second budget covers the cold-boot scan finding a mod that was attached
        // before any listener existed.
        assertTrue(Host.runUntil(() -> sent("MOD_ATTACH"), 20000));
    }

    @Test
    public void attachEnumerateDetach() throws Exception {
        Mod mod = newMod();
        Host.up(mod);
        assertEquals(1, count("MOD_ATTACH"));
        // The key 256 asks for mods of any protocol, as in ModManager.intersectProtocol.
        List<ModDevice> mods = Host.manager().getModList(new int[] {256}, true);
        assertEquals(1, mods.size());
        assertEquals(0x42, mods.get(0).getVendorId());
        assertEquals(1, rows(ModContract.CONTENT_URI_MOD, "vid=? AND pid=?", "66", "17"));
        assertEquals(2, rows(ModContract.CONTENT_URI_PROTOCOLS, null));

        mod.detach();
        assertTrue(Host.runUntil(() -> sent("MOD_DETACH"), 5000));
        assertEquals(0, Host.manager().getModList(new int[] {256}, false).size());
    }

    @Test
    public void unknownModAsksConsentStaysDownWhenRefusedAndComesUpWhenAllowed() {
        Host.boot();
        Mod mod = newMod();
        mod.attach();
        assertTrue(Host.runUntil(() -> sent("MOD_PRE_ATTACH_USER_CONSENT"), 5000));
        answer(mod, 0);
        // hotplugAnswer is the character the service wrote back to the mod. '0' goes with the mod
        // staying down, and '1' with it coming up, as the later assertions show.
        assertTrue(Host.runUntil(() -> mod.hotplugAnswer == '0', 5000));
        // Two more seconds with no attach show the refusal stands for this plug-in.
        Host.run(2000);
        assertFalse(mod.isUp());
        assertFalse(sent("MOD_ATTACH"));

        // A refusal does not carry over: plugging the mod in again asks once more, which the
        // second consent request shows.
        mod.detach();
        mod.attach();
        assertTrue(Host.runUntil(() -> count("MOD_PRE_ATTACH_USER_CONSENT") == 2, 5000));
        Host.run(1000);
        assertFalse(mod.isUp());
        answer(mod, 1);
        assertTrue(Host.runUntil(mod::isUp, 5000));
        assertEquals('1', mod.hotplugAnswer);
        assertTrue(Host.runUntil(() -> sent("MOD_ATTACH"), 5000));
    }

    @Test
    public void certifiedModComesUpWithoutAsking() {
        Host.boot();
        Mod mod = newMod();
        // A signed mod is stored as certified and consented, and it comes up without any consent
        // screen opening.
        mod.signed = true;
        mod.attach();
        assertTrue(Host.runUntil(mod::isUp, 5000));
        assertEquals('1', mod.hotplugAnswer);
        assertEquals(1, rows(ModContract.CONTENT_URI_MOD, "is_certified=1 AND has_user_consent=1"));
        assertTrue(Host.activities().isEmpty());
    }

    @Test
    public void errorAndEventUevents() {
        Host.boot();
        Mod mod = newMod();
        mod.report("MOD_ERROR=COMMUNICATION_RESET", "RECOVERY_RETRIES=2", "INTERFACE_ID=1",
                "RECOVERY_VID=66", "RECOVERY_PID=17", "RECOVERY_UID=0x7",
                "RECOVERY_FW_VERSION=0x00010002");
        assertTrue(Host.runUntil(() -> sent("MOD_ERROR"), 2000));
        // COMMUNICATION_RESET arrives as mod_error 5. It also files a MOD_COMM_RESET DropBox entry
        // whose JSON carries the recovery vid as mvid.
        assertEquals(5, Host.broadcasts(ACTION + "MOD_ERROR").get(0).getIntExtra("mod_error", -1));
        DropBoxManager.Entry entry = Host.app().getSystemService(DropBoxManager.class)
                .getNextEntry("MOD_COMM_RESET", 0);
        assertTrue(entry.getText(4096).contains("\"mvid\": \"66\""));
        mod.report("MOD_EVENT=DETACHED");
        assertTrue(Host.runUntil(() -> sent("MOD_EVENT"), 2000));
        // MOD_EVENT=DETACHED is broadcast as mod_event 1.
        assertEquals(1, Host.broadcasts(ACTION + "MOD_EVENT").get(0).getIntExtra("mod_event", -1));
    }

    @Test
    public void capabilityChange() throws Exception {
        Mod mod = newMod();
        Host.up(mod);
        mod.changeCapability(2);
        assertTrue(Host.runUntil(() -> sent("MOD_CAPABILITY_CHANGED"), 2000));
        // Once the broadcast is out, the listed device reports the new level 2.
        assertEquals(2, Host.manager().getModList(new int[] {256}, true).get(0).getCapabilityLevel());
    }
}
