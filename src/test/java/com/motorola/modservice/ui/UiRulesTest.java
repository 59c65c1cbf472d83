/*
 * Checks the rules behind the UI jobs through the Host harness. setUp resets it, and each test
 * brings a mod up with UiJobsTest's helpers, changes one input (a profile owner, a preference, a
 * battery level or a boot), then runs the harness until the expected result shows. Charging is
 * read through UiJobsTest.charging() as the string "1" or "0".
 */
package com.motorola.modservice.ui;

import static com.motorola.modservice.ui.UiJobsTest.charging;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.motorola.modservice.modstore.ModStoreReceiver;
import com.motorola.modservice.ui.intro.IntroActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.Mod;
import standin.host.Host;

/** The rules the UI jobs rest on: who reacts, the charging levels, the store reminder's gates. */
@RunWith(RobolectricTestRunner.class)
public class UiRulesTest {
    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void managedProfileLeavesModBroadcastsToTheOwner() {
        // Any profile owner will do, since only its presence matters. With one set, bringing a mod
        // up must show no intro screen and send no first-attach broadcast.
        shadowOf(Host.app().getSystemService(android.app.admin.DevicePolicyManager.class))
                .setProfileOwner(new ComponentName("com.example.mdm", ".Admin"));
        UiJobsTest.up();
        Host.run(500);
        assertNull(UiJobsTest.shown(IntroActivity.class));
        assertTrue(Host.broadcasts("com.motorola.modservice.ui.action.MOD_FIRST_ATTACH").isEmpty());
    }

    @Test
    public void efficiencyModeChargesBelowItsStartAndStopsAtItsStopLevel() {
        Mod mod = UiJobsTest.up(2);
        // commit writes the preference synchronously, so efficiency mode is already on when the
        // battery levels below are handled.
        android.preference.PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean("efficiency_mode", true).commit();
        // Levels traced: at 85 charging is off, at 80 it turns on, back at 85 it stays on, and at
        // 90 it turns off. So it starts at 80 or below and stops at 90.
        Host.battery(85, mod);
        assertTrue(Host.runUntil(() -> "0".equals(charging()), 1000)); // above the start, 80
        Host.battery(80, mod);
        assertTrue(Host.runUntil(() -> "1".equals(charging()), 1000));
        Host.battery(85, mod);
        // A fixed run and a plain check are used here, because waiting until something holds
        // cannot show that a state stays the same.
        Host.run(100);
        assertEquals("1", charging()); // between the levels: stays on
        Host.battery(90, mod);
        assertTrue(Host.runUntil(() -> "0".equals(charging()), 1000));
    }

    @Test
    public void emergencyBatteryAlwaysCharges() {
        Mod mod = UiJobsTest.up(3);
        // Even a full battery at 100 must give charging "1" for the mod from up(3).
        Host.battery(100, mod);
        assertTrue(Host.runUntil(() -> "1".equals(charging()), 1000));
    }

    @Test
    public void storeReminderWithoutAMarketAppTurnsItselfOff() {
        Host.boot();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                Host.app().getPackageManager().getComponentEnabledSetting(
                        new ComponentName(Host.app(), ModStoreReceiver.class)));
        // Alarms without a PendingIntent operation are skipped before their saved intent is read,
        // since shadowOf would otherwise be given null.
        assertTrue(shadowOf(Host.app().getSystemService(AlarmManager.class)).getScheduledAlarms()
                .stream().noneMatch(a -> a.operation != null && ModStoreReceiver.class.getName()
                        .equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));
    }
}
