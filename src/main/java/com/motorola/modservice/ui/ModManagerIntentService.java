/*
 * Handles mod events one intent at a time on the IntentService worker thread. It disables the
 * settings activity inside a managed profile, records user consent, and stores the battery mode
 * chosen in settings. On attach it plays a tone. On the first attach of a mod it then either shows
 * the intro screen or marks the mod known, and broadcasts a first-attach event; on later attaches
 * it may start the connect overlay. Attach ends with a vibration and a display-name broadcast. On
 * detach it vibrates, cancels the intro notification and counts detaches, showing disconnect tips
 * on the third. Both attach and detach finish by starting BatteryMonitorService and sending a
 * local "updateUi" broadcast.
 */
package com.motorola.modservice.ui;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.motorola.modservice.ui.intro.IntroActivity;
import com.motorola.modservice.ui.intro.IntroProducts;
import com.motorola.modservice.ui.settings.ModSettingsActivity;

import java.util.UUID;

/**
 * This service handles mod attach/detach, user consent, setting change and
 * settings-disable actions and logs as needed
 *
 */
public class ModManagerIntentService extends  IntentService {
    /**
     * Created when the service object is constructed, so it is bound to that thread's looper.
     */
    private Handler handler = new Handler();

    private static String logTag = "MODS-" + ModManagerIntentService.class.getSimpleName();
	/**
	 * The name passed to the superclass names the worker thread that runs onHandleIntent.
	 */
	public ModManagerIntentService() {
        super(ModManagerIntentService.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes every pending callback and message before dropping the handler, so nothing
        // queued runs after the service is destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

	@Override
	public void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            Logger2.debug(logTag, "onHandleIntent null intent; returning");
            return;
        }

        final Context appContext = this.getApplicationContext();

        String action = intent.getAction();

        final UserHelper userHelper = new UserHelper(appContext);
        // Outside a managed profile this action matches none of the branches below, so it does
        // nothing.
        if ("com.motorola.modservice.ui.DISABLE_MOD_SETTINGS_ACTIVITY".equals(action)) {
            if ( userHelper.isProfileOwner()) {
                Logger2.debug(logTag, "Managed profile, disable ModSettingsActivity");
                // DONT_KILL_APP disables the activity without stopping the app's process.
                appContext.getPackageManager().setComponentEnabledSetting(
                        new ComponentName(appContext, ModSettingsActivity.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                return;
            }
        }

        if ("com.motorola.modservice.ui.UPDATE_USER_CONSENT".equals(action)) {
            Logger2.debug(logTag, "UPDATE_CONSENT_ACTION; update consent");
            ParcelUuid uidPU = intent.getParcelableExtra("uid");
            if (uidPU == null) {
                Logger2.error(logTag, "No UID information in intent; returning");
                return;
            }
            // The consent is stored under the uid's string form.
            final String uidStr = uidPU.getUuid().toString();
            if (uidStr != null) {
                // A missing "code" extra is recorded as false.
                ModUtils.updateUserConsent(getContentResolver(), uidStr, intent.getBooleanExtra("code", false));
            }

            // In demo charging mode, the mod is marked known at the same time as consent is
            // recorded.
            if(ModUtils.isDemoModeCharging()) {
                ModUtils.markModeAsKnown(appContext, intent);
            }
        } else if ("com.motorola.modservice.ui.action.SETTING_CHANGE".equals(action)) {
            // Mode 1 stores battery_mode "1" with efficiency_mode true; any other value, including
            // the -1 for a missing extra, stores "0" and false. Each key is written with its own
            // asynchronous apply.
            int mode = intent.getIntExtra("mode", -1);
            Logger2.debug(logTag, "SETTING_CHANGE : mode is " + mode);
            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            if (mode == 1 ) {
                sharedPref.edit()
                        .putString("battery_mode", "1")
                        .apply();
                sharedPref.edit()
                        .putBoolean("efficiency_mode", true)
                        .apply();
            }
            else {
                sharedPref.edit()
                        .putString("battery_mode", "0")
                        .apply();
                sharedPref.edit()
                        .putBoolean("efficiency_mode", false)
                        .apply();
            }
        }
        else if ("com.motorola.mod.action.MOD_ATTACH".equals(action) || "com.motorola.mod.action.MOD_DETACH".equals(action)) {

            Logger2.debug(logTag, "onHandleIntent; action " + action);
            // extract info from the intent
            int vid = intent.getIntExtra("vid",-1);
            int pid = intent.getIntExtra("pid",-1);
            Logger2.error(logTag, "Pulling uid");
            ParcelUuid parcelUid =intent.getParcelableExtra("uid");
            // A missing uid is replaced by ZeroUuidHolder.ZERO_UUID, so later calls and logs never
            // see a null UUID.
            UUID myuid = ( parcelUid == null ? ZeroUuidHolder.ZERO_UUID : parcelUid.getUuid());
            String vendor = intent.getStringExtra("vendor");
            String product = intent.getStringExtra("product");

            if ("com.motorola.mod.action.MOD_ATTACH".equals(action)){
                Logger2.debug(logTag, "Mod Attached " + vendor + ":" + product + ":" + myuid);
                Logger2.debug(logTag,"Starting service to play tone");
                // The tone service is started on every attach, whether or not it is the first.
                final Intent playToneIntent = new Intent(appContext,PlayToneService.class);
                startService(playToneIntent);
                // check if this is the first time
                if(ModUtils.isFirstTimeAttach(appContext,vid,pid,myuid)){
                    String companionPackageName = intent.getStringExtra("package");
                    // The package named in the intent is passed through ModUtils.getModPackage
                    // with vid and pid, and the result decides whether the intro screen is needed.
                    companionPackageName = ModUtils.getModPackage(companionPackageName, vid, pid);
                    Logger2.debug(logTag, "1st attach companionPackageName is "
                            + companionPackageName);

                    // The intro screen is shown for a car dock, when no companion package is
                    // known, or when that package is not installed; otherwise the mod is marked
                    // known directly.
                    if (ModUtils.isCardock(intent) || companionPackageName == null ||
                            !ModUtils.isPackageInstalled(appContext, companionPackageName)){
                        Logger2.debug(logTag," We are showing First time attach screen");
                        Intent introIntent = new Intent("com.motorola.modservice.ui.NOTIFICATION");
                        introIntent.setClass(appContext, IntroActivity.class);
                        introIntent.putExtras(intent.getExtras());
                        // Starting an activity from a service requires a new task.
                        introIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(introIntent);
                    }
                    else {
                        Logger2.debug(logTag,companionPackageName +
                                    " present do not show IntroActivity");
                            // do not start intro activity, but mark mod as known
                        if (vid != 296) {
                            // For vid 296 this step is skipped, so such a mod is not marked known
                            // on this path.
                            Logger2.debug(logTag, "1st attach; Mark Mod as known");
                            ModUtils.markModeAsKnown(appContext, intent);
                        }
                        }
                        //send broadcast to dispatch first time attach
                        Intent firstAttachIntent = new Intent("com.motorola.modservice.ui.action.MOD_FIRST_ATTACH");
                        // The first-attach broadcast is sent whether or not the intro was shown,
                        // and only receivers holding the MOD_ACCESS_INFO permission get it.
                        firstAttachIntent.putExtras(intent.getExtras());
                        sendBroadcast(firstAttachIntent,"com.motorola.mod.permission.MOD_ACCESS_INFO");
                }
                else {
                    // On later attaches the overlay is started only for non-car-dock mods and only
                    // when the app may draw over other apps.
                    if (!ModUtils.isCardock(intent) && Settings.canDrawOverlays(getApplicationContext())){
                        startConnectOverlay();
                    }
                }
                // Attach vibrates with ATTACH_VIBRATION_PATTERN and 500; detach below passes a
                // null pattern and 200.
                ModUtils.vibrateOnAttach(appContext, ModUtils.ATTACH_VIBRATION_PATTERN, 500);
                sendDisplayNameUpdate(vid, pid, product);
            }
            else {
                if ("com.motorola.mod.action.MOD_DETACH".equals(action)) {
                    Logger2.debug(logTag, "Mod Detached " + vendor + ":" + product);
                    ModUtils.vibrateOnAttach(appContext, null, 200);
                    String extras = "pid = " + pid + " | " + "vid = " + vid + " | " + "uid = " + myuid;
                    Logger2.error(logTag, "Detach Action received, extras: " + extras);
                    // get rid of the intro notification if present.
                    final ModNotificationManager modNotificationManager =
                            ModNotificationManager.getInstance(getApplicationContext());
                    modNotificationManager.cancelIntroNotification();
                    final SharedPreferences sharedPref =
                            PreferenceManager.getDefaultSharedPreferences(this);
                    // The count persists across detaches and is never reset here. For example,
                    // with stored counts of 0, 1 and 2, the third detach makes it 3 and shows the
                    // tips; the fourth and later detaches do not.
                    int detachCount = sharedPref.getInt("disconnect_count", 0);
                    detachCount++;
                    Logger2.debug(logTag, "disconnect_count: " + detachCount);
                    sharedPref.edit().putInt("disconnect_count", detachCount).apply();
                    if (detachCount == 3) {
                        Logger2.debug(logTag, "disconnect_count: " + detachCount
                                + "; Showing disconnect tips screen");
                        final Intent intentDts = new Intent(this, IntroActivity.class);
                        // The internal vendor id and the disconnect-tips product id make
                        // IntroActivity show the tips instead of a product intro.
                        intentDts.putExtra("vid",IntroProducts.getInternalVendorId());
                        intentDts.putExtra("pid",IntroProducts.getDisconnectTipsProductId());
                        intentDts.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentDts);
                    }
                }
            }

            Logger2.debug(logTag, "Starting Battery Monitor service");
            // The battery monitor receives the same attach or detach action that arrived here.
            final Intent batteryMonitorServiceIntent = new Intent(action);
            batteryMonitorServiceIntent.setClass(getApplicationContext(),BatteryMonitorService.class);
            appContext.startService(batteryMonitorServiceIntent);
            sendUiUpdateBroadcast();
        }
	}

    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this process get it.
     */
    private void sendUiUpdateBroadcast(){
        Logger2.error(logTag, "sending local broadcast");
        Intent broadCastIntent = new Intent("updateUi");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadCastIntent);
    }

    // broadcast the product display name, preferring the localized resource over the enumeration string
    private void sendDisplayNameUpdate(int vid, int pid, String product) {
        Intent intentDisplayName = new Intent("com.motorola.modservice.UPDATE_DISPLAY_NAME");
        // The product string is the fallback. A resource id above zero replaces it with the
        // localized name, with newlines turned to spaces; for example "Line one\nLine two" becomes
        // "Line one Line two".
        String display_name = product;
        int resourceId = IntroProducts.getProductNameResId(vid, pid);
        if(resourceId > 0) {
            display_name = getApplicationContext().getResources().
                    getString(resourceId).replace("\n", " ");
        }
        intentDisplayName.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentDisplayName.putExtra("display_name", display_name);
        Logger2.debug(logTag, "Sending Intent to set display name " + intentDisplayName.toUri(0));
        // Only receivers holding the MOD_INTERNAL permission get the display name.
        sendBroadcast(intentDisplayName,"com.motorola.mod.permission.MOD_INTERNAL");
    }

    private void startConnectOverlay() {
        Logger2.debug(logTag,"Mod Attached starting overlay");
        // Started only from the repeat-attach path of onHandleIntent.
        final Intent connectOverlay = new Intent(this,ConnectOverlayService.class);
        startService(connectOverlay);
    }
}
