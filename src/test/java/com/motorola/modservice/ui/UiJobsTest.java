/*
 * Drives the app's screens, notifications, dialogs and background services under Robolectric, each
 * test starting from Host.setUp and usually a Mod attached through up(). Tests act as the user
 * does, clicking views, list rows, dialog buttons and notification actions, and advance time with
 * Host.run, Host.runUntil or Host.skip. They then inspect shown activities, started intents,
 * broadcasts, toasts, notifications, the mod content provider and files the app writes for the
 * mod. The helpers return the newest activity, dialog or intent of each kind, so each assertion
 * sees what the last step produced.
 */
package com.motorola.modservice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.mod.ModContract;
import com.motorola.modservice.R;
import com.motorola.modservice.ui.intro.IntroActivity;
import com.motorola.modservice.ui.settings.ModSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.device.Mod;
import standin.host.Host;

import java.util.List;

/** The screens and UI services, each from its start with the stand-in mod. */
@RunWith(RobolectricTestRunner.class)
public class UiJobsTest {
    /**
     * Prefix of the mod framework's broadcasts that count() reads.
     */
    static final String ACTION = "com.motorola.mod.action.";
    /**
     * Prefix of the app's own actions, such as its notification and setting change intents.
     */
    static final String UI = "com.motorola.modservice.ui.";

    @Before
    public void setUp() {
        Host.setUp();
    }

    static Mod newMod() {
        // A new mod on each call, so changes made by one test never carry over; the vendor and
        // product names appear in the screens' texts.
        Mod mod = new Mod(1, 0x42, 0x11, 7, 0x00010002, 0x45, 0x08, 0x45);
        mod.vendor = "Acme";
        mod.product = "Power Pack";
        return mod;
    }

    /** Boots and attaches the mod, the user's consent given at an earlier attach. */
    static Mod up() {
        Mod mod = newMod();
        // Boots the host and attaches the mod in one step, with consent already on record.
        Host.up(mod);
        return mod;
    }

    /** As up(), the mod's battery of this type (2 supplemental, 3 emergency). */
    static Mod up(int batteryType) {
        Mod mod = newMod();
        // Set before attach, so the battery monitor sees the type from the start.
        mod.batteryType = batteryType;
        Host.up(mod);
        return mod;
    }

    /** What the app last wrote to the mod battery's charge_mode file. */
    static String charging() {
        // Trimmed so comparisons with "1" or "0" ignore any trailing newline in the file.
        return Mod.batteryFile("charge_mode").trim();
    }

    static int count(String action) {
        return Host.broadcasts(ACTION + action).size();
    }

    static int column(String name) {
        // No selection: the first row is read, which is the attached mod when only one is up; -1
        // when there is none.
        try (Cursor c = Host.app().getContentResolver().query(ModContract.CONTENT_URI_MOD,
                new String[] {name}, null, null, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** The last shown activity of this class, or null. */
    static <T extends Activity> T shown(Class<T> cls) {
        // Walks all shown activities and keeps the last match, so a newer instance of the same
        // screen wins.
        T found = null;
        for (Activity a : Host.activities()) {
            if (cls.isInstance(a)) {
                found = cls.cast(a);
            }
        }
        return found;
    }

    static Intent started() {
        List<Intent> all = Host.startedActivities();
        // The most recent started intent; throws if no activity was started.
        return all.get(all.size() - 1);
    }

    /** The texts a screen shows, in view order. */
    static String texts(Activity a) {
        // Tests match texts with surrounding brackets, as "[" + name + "]", against this string.
        return Host.texts(a.getWindow().getDecorView());
    }

    static List<Notification> notifications() {
        return shadowOf(Host.app().getSystemService(NotificationManager.class))
                .getAllNotifications();
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Taps the row of a preference list with this key, as the user does. */
    static void tap(ListView list, String key) {
        // Only Preference rows are matched by key; the click is followed by Host.run so any screen
        // it opens is shown.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof android.preference.Preference
                    && key.equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                Host.run(100);
                return;
            }
        }
        // A missing key fails the test rather than clicking nothing.
        throw new AssertionError("no row " + key);
    }

    static ModSettingsActivity settings() {
        // NEW_TASK is needed since the activity is started from the application context.
        Host.app().startActivity(new Intent(Host.app(), ModSettingsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Host.run(200);
        return shown(ModSettingsActivity.class);
    }

    static ListView settingsList() {
        // The first fragment is taken as the settings preference fragment.
        PreferenceFragment f = (PreferenceFragment) settings().getFragmentManager()
                .getFragments().get(0);
        return (ListView) f.getView().findViewById(android.R.id.list);
    }

    @Test
    public void attachDispatchesTheIntroAndTheThirdDetachShowsTheTips() {
        Mod mod = up();
        // The first attach opens the intro with the notification action and the product name.
        assertTrue(Host.runUntil(() -> shown(IntroActivity.class) != null, 2000));
        IntroActivity intro = shown(IntroActivity.class);
        assertEquals(UI + "NOTIFICATION", intro.getIntent().getAction());
        assertTrue(texts(intro).contains("[Power Pack]"));
        // The provider marks setup as complete after the intro is shown.
        assertEquals(1, column("setup_complete"));
        assertNotNull(Host.running(PlayToneService.class));
        assertNotNull(Host.running(BatteryMonitorService.class));
        assertEquals(1, Host.broadcasts(UI + "action.MOD_FIRST_ATTACH").size());
        assertEquals("Power Pack", Host.broadcasts("com.motorola.modservice.UPDATE_DISPLAY_NAME")
                .get(0).getStringExtra("display_name"));
        intro.findViewById(R.id.single_buttonbar).performClick();
        assertTrue(intro.isFinishing());
        // With overlay permission granted, each reattach starts ConnectOverlayService.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        // Three detaches, with a reattach after the first two; the third detach brings up the
        // tips.
        for (int i = 1; i <= 3; i++) {
            mod.detach();
            int n = i;
            assertTrue(Host.runUntil(() -> count("MOD_DETACH") == n, 5000));
            if (i < 3) {
                mod.attach();
                assertTrue(Host.runUntil(() -> count("MOD_ATTACH") == n + 1, 5000));
                Host.run(200);
                assertNotNull(Host.running(ConnectOverlayService.class));
            }
        }
        Host.run(200);
        IntroActivity tips = shown(IntroActivity.class);
        // The tips intent carries vid -1 and pid 2, which choose the tips page rather than a mod's
        // intro.
        assertEquals(-1, tips.getIntent().getIntExtra("vid", 0));
        assertEquals(2, tips.getIntent().getIntExtra("pid", 0));
        // A positive movie width shows the tip's animation was loaded.
        assertTrue(((com.motorola.modservice.ui.intro.GifView) tips.findViewById(R.id.tip_image))
                .getMovieWidth() > 0);
    }

    @Test
    public void introOfAnInstalledCompanionAppOpensIt() {
        // The companion activity is given a launcher filter, so the package manager can resolve a
        // launch intent for it.
        ComponentName companion = new ComponentName("com.google.android.gm", "com.example.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(companion);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(companion, launcher);
        Host.boot();
        // The app's own launch intent opens MainActivity.
        Host.app().startActivity(Host.app().getPackageManager()
                .getLaunchIntentForPackage(Host.app().getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Host.run(200);
        ((ListView) shown(MainActivity.class).findViewById(R.id.drawer_list))
                .performItemClick(null, 1, 1); // the demo intro of an app package
        Host.run(200);
        TextView button = shown(IntroActivity.class).findViewById(R.id.done_button);
        // With the companion installed, the done button reads as opening the companion app.
        assertEquals(Host.app().getString(R.string.open_companion_app), button.getText());
        button.performClick();
        Host.run(10);
        List<Intent> started = Host.startedActivities();
        assertEquals(companion, started.get(started.size() - 1).getComponent());
    }

    @Test
    public void consentScreenAllowAndNotAllowWriteTheAnswer() {
        // Booted without a mod, so the attach below has no consent on record and shows the consent
        // screen.
        Host.boot();
        Mod mod = newMod();
        mod.attach();
        assertTrue(Host.runUntil(() -> shown(ModWarningActivity.class) != null, 5000));
        ModWarningActivity screen = shown(ModWarningActivity.class);
        // Declining asks for confirmation; the positive button confirms it.
        screen.findViewById(R.id.button_not_alllow_access).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        assertTrue(Host.runUntil(() -> column("has_user_consent") == 0, 2000));
        // The app writes '0' as the mod's hotplug answer after a refusal.
        assertTrue(Host.runUntil(() -> mod.hotplugAnswer == '0', 2000));

        mod.detach();
        Host.run(500);
        mod.attach();
        // Reattaching shows a new consent screen instance, not the old one.
        assertTrue(Host.runUntil(() -> shown(ModWarningActivity.class) != screen, 5000));
        shown(ModWarningActivity.class).findViewById(R.id.button_allow).performClick();
        assertTrue(Host.runUntil(() -> column("has_user_consent") == 1, 2000));
        // Allowing access writes consent 1 and lets the mod come up.
        assertTrue(Host.runUntil(mod::isUp, 5000));
    }

    @Test
    public void firmwareConsentDialogAnswersContinue() throws Exception {
        up();
        java.io.File file = new java.io.File(Host.app().getCacheDir(), "update.img");
        // A signed image file whose Uri is handed to requestUpdateFirmware.
        java.nio.file.Files.write(file.toPath(), newMod().tftfImage(2, 3));
        com.motorola.mod.IModManager manager = Host.manager();
        manager.requestUpdateFirmware(manager.getModList(new int[] {256}, true).get(0),
                java.util.Collections.singletonList(android.net.Uri.fromFile(file)));
        assertTrue(Host.runUntil(() -> shown(ModWarningActivity.class) != null, 2000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains("Power Pack"));
        // Continue answers the consent broadcast with code 0 and the flash proceeds.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(50);
        assertEquals(0, Host.broadcasts(ACTION + "UNSEC_FMW_CONSENT_RESP").get(0)
                .getIntExtra("code", -1));
        // The long timeout leaves room for the whole flash to finish.
        assertTrue(Host.runUntil(() -> count("MOD_FIRMWARE_UPDATE_DONE") > 0, 20000));
    }

    @Test
    public void usbConflictShowsTheWarning() {
        Mod mod = new Mod(1, 0x42, 0x30, 5, 0x00010000, 0x44, 0x44, 0x46, 0x42);
        Host.up(mod);
        // USB disabled while attached as USB 3.0 triggers the USB warning dialog.
        mod.report("EXT_USB=DISABLED", "EXT_USB_STATE=ATTACHED", "EXT_USB_PROTOCOL=USB3.0");
        assertTrue(Host.runUntil(() -> shown(ModWarningActivity.class) != null, 2000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message text equals the warning title string.
        assertEquals(Host.app().getString(R.string.warning_usb_title), message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(10);
        assertTrue(shown(ModWarningActivity.class).isFinishing());
    }

    @Test
    public void modGoneEventCancelsTheNotificationsAndClosesTheConsentScreen() {
        up(); // uncertified: the learn-more notification
        assertTrue(Host.runUntil(() -> notifications().size() == 1, 2000));
        // A second mod attached without consent opens the consent screen.
        Mod other = new Mod(2, 0x43, 0x12, 8, 0x00010000, 0x45, 0x45);
        other.attach();
        assertTrue(Host.runUntil(() -> shown(ModWarningActivity.class) != null, 5000));
        // A DETACHED event from that mod closes its screen and clears the first mod's
        // notification.
        other.report("MOD_EVENT=DETACHED");
        assertTrue(Host.runUntil(() -> count("MOD_EVENT") > 0, 2000));
        assertTrue(shown(ModWarningActivity.class).isFinishing());
        assertEquals(0, notifications().size());
    }

    @Test
    public void batteryMonitorNotifiesAndItsModeDialogSwitchesCharging() throws Exception {
        Mod mod = up(2);
        // After this battery report the intro's close triggers a level toast and a charge_mode
        // write.
        Host.battery(85, mod);
        // The first-attach intro closes: a toast tells the mod's battery level
        assertTrue(Host.runUntil(() -> shown(IntroActivity.class) != null, 2000));
        shown(IntroActivity.class).findViewById(R.id.single_buttonbar).performClick();
        assertTrue(Host.runUntil(() -> ShadowToast.shownToastCount() == 1, 2000));
        assertEquals(Host.app().getString(R.string.mod_connected_battery_level, "60%"),
                ShadowToast.getTextOfLatestToast());
        // The app first writes "1" to charge_mode for a supplemental battery.
        assertTrue(Host.runUntil(() -> "1".equals(charging()), 2000));
        Notification ongoing = shadowOf(Host.app().getSystemService(NotificationManager.class))
                .getNotification(100);
        assertNotNull(ongoing);
        assertEquals(1, Host.broadcasts("com.motorola.modservice.BATTERY_MODE").size());
        ongoing.actions[0].actionIntent.send(); // "Change battery mode"
        Host.run(200);
        assertEquals(UI + "CHANGE_BATTERY_MODE", started().getAction());
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Populating the items creates child rows so getChildAt can reach them.
        shadowOf(rows).populateItems();
        // The second row selects efficiency mode, which turns charging to "0".
        rows.getChildAt(1).findViewById(R.id.two_lines_list_view_row_text).performClick();
        Host.run(100);
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(Host.app())
                .getBoolean("efficiency_mode", false));
        assertTrue(Host.runUntil(() -> "0".equals(charging()), 2000));
        // The settings screen shows the summary for the chosen mode, index 1.
        assertTrue(texts(shown(ModSettingsActivity.class)).contains(
                Host.app().getResources().getStringArray(R.array.batt_mode_summary)[1]));

        // A low level reported twice gives only one more toast, so the count ends at 2.
        mod.batteryLevel = 10;
        Host.battery(85, mod);
        Host.run(50);
        Host.battery(85, mod);
        Host.run(50);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(Host.app().getString(R.string.notify_mod_battery_low, "10%"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingChangeStoresTheModeAndTheMonitorAppliesIt() {
        Mod mod = up(2);
        Host.battery(85, mod);
        assertTrue(Host.runUntil(() -> "1".equals(charging()), 2000));
        // Mode 1 is stored as the string "1" with efficiency mode on, and the monitor then writes
        // "0".
        Host.app().sendBroadcast(new Intent(UI + "action.SETTING_CHANGE").putExtra("mode", 1));
        Host.run(100);
        android.content.SharedPreferences prefs =
                android.preference.PreferenceManager.getDefaultSharedPreferences(Host.app());
        assertEquals("1", prefs.getString("battery_mode", null));
        assertTrue(prefs.getBoolean("efficiency_mode", false));
        assertTrue(Host.runUntil(() -> "0".equals(charging()), 2000));
    }

    @Test
    public void aboutShowsUidAndVersionAndCopiesOnLongPress() {
        Mod mod = up();
        tap(settingsList(), "about_my_mod");
        PreferenceActivity about = shown(
                com.motorola.modservice.ui.settings.ModSettingsAboutActivity.class);
        String shown = texts(about);
        assertTrue(shown, shown.contains(Host.uid(mod).toString()));
        ListView list = about.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("uid".equals(((android.preference.Preference) list.getAdapter().getItem(i)).getKey())) {
                // Long-pressing the uid row copies the uid to the clipboard.
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
            }
        }
        assertEquals(Host.uid(mod).toString(), Host.app().getSystemService(android.content.ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
        // Reset shows a restarting toast and the mod attaches again, so MOD_ATTACH reaches 2.
        tap(list, "reset");
        assertEquals(Host.app().getString(R.string.restarting_moto_mod),
                ShadowToast.getTextOfLatestToast());
        assertTrue(Host.runUntil(() -> count("MOD_ATTACH") == 2, 5000));
    }

    @Test
    public void legalShowsTheStatementForAnUncertifiedMod() {
        up();
        tap(settingsList(), "legal");
        ListView list = (ListView) shown(com.motorola.modservice.ui.settings.ModSettingsLegalActivity
                .class).findViewById(android.R.id.list);
        // For an uncertified mod the legal screen offers the other-legal statement.
        tap(list, "other_legal");
        assertTrue(texts(shown(com.motorola.modservice.ui.settings.ModLegalStmtActivity.class))
                .contains("[" + Host.app().getString(R.string.legal_stmt_other) + "]"));
    }

    @Test
    public void helpOpensTheHelpPageForTheMod() {
        up();
        tap(settingsList(), "help");
        Activity help = shown(com.motorola.modservice.ui.settings.ModSettingsHelpActivity.class);
        String url = shadowOf((android.webkit.WebView) help.findViewById(R.id.webView_id))
                .getLastLoadedUrl();
        // The help URL carries the mod's ids in decimal: 0x11 gives pid=17 and 0x42 gives vid=66.
        assertTrue(url, url.contains("pid=17") && url.contains("vid=66"));
    }

    @Test
    public void storeLinkWithoutBrowserSaysSo() {
        up();
        tap(settingsList(), "store");
        // No browser is registered, so the store link shows the no-browser toast.
        assertEquals(Host.app().getString(R.string.notify_no_browser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadSettingsSavesTheChoice() {
        up();
        tap(settingsList(), "network_settings");
        assertNotNull(shown(com.motorola.modservice.ui.settings.DownloadSettingsActivity.class));
        // The first item chooses Wi-Fi only, which is saved and starts FirmwareUpdateService.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.run(100);
        assertTrue(ModUtils.isWifiOnlyDownload(Host.app()));
        assertNotNull(Host.running(com.motorola.modservice.ui.ota.FirmwareUpdateService.class));
    }

    @Test
    public void oneDialogPerErrorCase() {
        Mod mod = newMod();
        mod.builtInConfigs = new byte[] {0, 2}; // warns when the phone runs low
        Host.up(mod);
        // A communication reset with recovery details raises the general communication error
        // dialog.
        mod.report("MOD_ERROR=COMMUNICATION_RESET", "RECOVERY_RETRIES=2", "INTERFACE_ID=1",
                "RECOVERY_VID=66", "RECOVERY_PID=17", "RECOVERY_UID=0x7",
                "RECOVERY_FW_VERSION=0x00010002");
        assertTrue(Host.runUntil(() -> count("MOD_ERROR") > 0, 2000));
        assertEquals(Host.app().getString(R.string.dialog_des_communication_general_error),
                message(ShadowAlertDialog.getLatestAlertDialog()));
        // A capability change replaces it with the partial-working dialog.
        mod.changeCapability(1);
        assertTrue(Host.runUntil(() -> count("MOD_CAPABILITY_CHANGED") > 0, 2000));
        assertEquals(Host.app().getString(R.string.dialog_des_only_partial_working),
                message(ShadowAlertDialog.getLatestAlertDialog()));
        // A low phone battery, with the mod's config set to warn, raises the low-battery dialog.
        Host.battery(5);
        assertTrue(Host.runUntil(() -> !Host.broadcasts("com.motorola.modservice.PB_LOW").isEmpty(), 2000));
        Host.run(50);
        assertEquals(Host.app().getString(R.string.dialog_des_low_battery),
                message(ShadowAlertDialog.getLatestAlertDialog()));
        // Only one dialog is still showing, so each new error dialog replaced the previous one.
        int shownDialogs = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            shownDialogs += d.isShowing() ? 1 : 0;
        }
        assertEquals(1, shownDialogs);
    }

    @Test
    public void managedProfileDisablesSettingsAtBoot() {
        // A profile owner set before boot makes boot disable the settings activity.
        shadowOf(Host.app().getSystemService(android.app.admin.DevicePolicyManager.class))
                .setProfileOwner(new android.content.ComponentName("com.example.mdm", ".Admin"));
        Host.boot();
        assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                Host.app().getPackageManager().getComponentEnabledSetting(
                        new android.content.ComponentName(Host.app(), ModSettingsActivity.class)));
    }

    @Test
    public void bootStartsTheBatteryMonitor() {
        Host.boot();
        assertNotNull(Host.running(BatteryMonitorService.class));
    }

    @Test
    public void storeReminderAfterFourteenDaysOpensTheStore() throws Exception {
        // A resolvable market activity lets the reminder's store intent open.
        android.content.pm.ResolveInfo market = new android.content.pm.ResolveInfo();
        market.activityInfo = new android.content.pm.ActivityInfo();
        market.activityInfo.packageName = "com.example.market";
        market.activityInfo.name = "Store";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(
                com.motorola.modservice.modstore.ModStoreUtils.createMarketIntent(), market);
        Host.boot();
        // Fourteen skips of one day each bring up the store reminder.
        for (int day = 0; day < 14; day++) {
            Host.skip(24 * 3600 * 1000L);
        }
        Notification reminder = shadowOf(Host.app().getSystemService(NotificationManager.class))
                .getNotification(1000);
        assertNotNull(reminder);
        reminder.contentIntent.send();
        Host.run(100);
        assertNotNull(shown(com.motorola.modservice.modstore.ModStoreDummyActivity.class));
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        // Opening the reminder also removes it.
        assertEquals(0, notifications().size());
    }

    @Test
    public void launcherShowsDrawerAndTheAttachedMod() {
        up();
        Host.app().startActivity(Host.app().getPackageManager()
                .getLaunchIntentForPackage(Host.app().getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Host.run(200);
        MainActivity main = shown(MainActivity.class);
        String shown = texts(main);
        // The header shows product and vendor with their ids in decimal.
        assertTrue(shown, shown.contains("[Power Pack (Product ID: 17)][Acme (Vendor ID: 66)]"));
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // Nine drawer rows, with settings at index 6.
        assertEquals(9, drawer.getAdapter().getCount());
        assertEquals(Host.app().getString(R.string.launch_settings), drawer.getAdapter().getItem(6));
        drawer.performItemClick(null, 6, 6);
        Host.run(200);
        assertNotNull(shown(ModSettingsActivity.class));
        drawer.performItemClick(null, 8, 8); // demo mode rebuilds the drawer, not the page
        Host.run(200);
        // Demo mode changes the last row's label to its exit entry and keeps a single fragment.
        assertEquals("Exit Demo Mode", drawer.getAdapter().getItem(8));
        assertEquals(1, main.getFragmentManager().getFragments().size());
    }
}
