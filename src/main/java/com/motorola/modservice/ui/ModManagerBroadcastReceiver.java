/*
 * Routes mod-related broadcasts to the service or activity that handles them, but only for the
 * foreground user outside a managed profile. Firmware actions go to FirmwareUpdateService, and
 * pre-attach consent goes to PreAttachService once a uid is present. Unsecure-firmware consent and
 * USB conflict actions open ModWarningActivity, and MOD_EVENT only clears notifications. Every
 * other action is handed to ModManagerIntentService. Attach first also starts the OTA and
 * error-handler services and a background certification check, and detach first cancels OTA alarms
 * and firmware notifications. Each forwarded intent carries the broadcast's action and a copy of
 * its extras.
 */
package com.motorola.modservice.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelUuid;

import com.motorola.modservice.R;
import com.motorola.modservice.ui.ota.FirmwareAlarmUtils;
import com.motorola.modservice.ui.ota.FirmwareUpdateService;
import com.motorola.modservice.ui.settings.ErrorHandlerService;

import java.util.List;
import java.util.UUID;

public class ModManagerBroadcastReceiver extends BroadcastReceiver {

    /**
     * Every log line from this receiver is tagged with the "MODS-" prefix and the class's simple
     * name.
     */
    private static String logTag = "MODS-" + ModManagerBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final UserHelper userHelper = new UserHelper(context);
        // The user check runs before the intent is inspected, so broadcasts in a managed profile
        // or for a background user are dropped even when malformed.
        if (userHelper.isProfileOwner() || !userHelper.isCurrentUser()) {
            Logger2.debug(logTag, "Managed profile or Not Foreground user, ignore broadcast");
            return;
        }

        // Every branch below calls intent.getAction() repeatedly, so a missing action must be
        // rejected here.
        if (intent == null || intent.getAction() == null) {
            Logger2.error(logTag, "Received Null intent; returning");
            return;
        }

        // check if it's ota related
        Logger2.debug(logTag, "Received " + intent.toUri(0));
        // Eight firmware actions, including the app's own USER_SELECT_DOWNLOAD, all go to the same
        // service unchanged.
        if (intent.getAction().equals("com.motorola.mod.action.MOD_FIRMWARE_UPDATE_AVAILABLE") ||
                intent.getAction().equals("com.motorola.mod.action.MOD_FIRMWARE_DOWNLOAD_STATUS") ||
                intent.getAction().equals("com.motorola.mod.action.MOD_FIRMWARE_UPDATE_DONE") ||
                intent.getAction().equals("com.motorola.mod.action.MOD_FW_UPDATE_CANCEL_STATUS") ||
                intent.getAction().equals("com.motorola.mod.action.MOD_ENUMERATION_DONE") ||
                intent.getAction().equals("com.motorola.mod.action.MOD_FW_UPDATE_CANCELLED") ||
                intent.getAction().equals("com.motorola.modservice.ui.USER_SELECT_DOWNLOAD") ||
                intent.getAction().equals("com.motorola.mod.action.MOD_REQUEST_FIRMWARE") ) {
            Logger2.debug(logTag, "Starting ota service for firmware download action:" + intent.getAction());
            // Only the action and the extras are carried over; the broadcast's data, categories
            // and flags are not.
            final Intent otaIntent = new Intent(intent.getAction());
            otaIntent.setClass(context, FirmwareUpdateService.class);
            // getExtras() is null when the broadcast had no extras, so the copy is skipped rather
            // than passing null.
            if (intent.getExtras() != null) {
                otaIntent.putExtras(intent.getExtras());
            }
            context.startService(otaIntent);
        }
        else if ( intent.getAction().equals("com.motorola.mod.action.MOD_PRE_ATTACH_USER_CONSENT") ) {
            // handle the consent related action / extras
            // strategy is to do basic necessary checks here then to fire the
            // start of the relevant service in case those checks pass.
            ParcelUuid uidPU = intent.getParcelableExtra("uid");
            // Without a uid extra the consent service is never started.
            if (uidPU == null) {
                Logger2.error(logTag, "No UID information in intent; returning");
                return;
            }
            // The protocol list is read only for the log line; the service receives it through the
            // copied extras.
            List<Integer> protocols = intent.getIntegerArrayListExtra("protocols");
            Logger2.debug(logTag, "Protocols:" + protocols);
            UUID myuid = uidPU.getUuid();
            // Only a non-null UUID lets the consent request continue.
            if ((null == myuid) || (myuid.toString() == null)) {
                Logger2.error(logTag, "Invalid UID information in intent; returning");
                return;
            }
            // An explicit component intent keeps the request inside this app; the original action
            // is set so PreAttachService can tell what it received.
            final Intent consentIntent = new Intent(context, PreAttachService.class);
            consentIntent.setAction(intent.getAction());
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                consentIntent.putExtras(extras);
            }
            context.startService(consentIntent);
        }
        else if ( intent.getAction().equals("com.motorola.mod.action.UNSEC_FMW_CONSENT_REQ")
                || intent.getAction().equals("com.motorola.mod.action.MOD_USB_CONFLICT_DETECTED")) {
            Logger2.debug(logTag, intent.getAction() + " Starting Warning activity");
            final Intent warningIntent = new Intent(intent.getAction());
            warningIntent.setClass(context, ModWarningActivity.class);
            // An activity started from a receiver context needs FLAG_ACTIVITY_NEW_TASK; CLEAR_TASK
            // clears that task before the warning is shown.
            warningIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (intent.getExtras() != null) {
                warningIntent.putExtras(intent.getExtras());
            }
            context.startActivity(warningIntent);
        }
        else if ( "com.motorola.mod.action.MOD_EVENT".equals(intent.getAction()) ) {
               // Only mod_event value 1 clears the two notifications; a missing extra reads as -1
               // and does nothing, and MOD_EVENT is never passed to the intent service.
               if (intent.getIntExtra("mod_event", -1) == 1) {
                   // clear any capability/unknown mod notifications
                   ModNotificationManager.getInstance(context.getApplicationContext()).
                           cancelUnknownDeviceNotification();
                   ModNotificationManager.getInstance(context.getApplicationContext()).
                           cancelCapabilityDisabledNotification();
               }
            }
            else {
                // Attach starts three things: the OTA update check, the error-handler service, and
                // an asynchronous certification check, before falling through to the common
                // hand-off below.
                if (intent.getAction().equals("com.motorola.mod.action.MOD_ATTACH")) {
                    Logger2.debug(logTag, "Starting ota service to check for updates");
                    final Intent otaIntent = new Intent(intent.getAction());
                    otaIntent.setClass(context, FirmwareUpdateService.class);
                    otaIntent.putExtras(intent.getExtras());
                    context.startService(otaIntent);

                    // The error handler gets the same MOD_ATTACH action and extras as the OTA
                    // service.
                    final Intent errorHandlerIntent = new Intent(intent.getAction());
                    errorHandlerIntent.setClass(context, ErrorHandlerService.class);
                    errorHandlerIntent.putExtras(intent.getExtras());
                    context.startService(errorHandlerIntent);

                    // The certification check runs on a new thread that onReceive does not wait
                    // for; it reads the final intent and context captured from the method.
                    new Thread(new Runnable() {
                        public void run() {
                            ParcelUuid uidPU = intent.getParcelableExtra("uid");
                            if (uidPU == null) {
                                Logger2.error(logTag, "No UID information in intent; returning");
                                return;
                            }
                            UUID myuid = uidPU.getUuid();
                            if ((null == myuid) || (myuid.toString() == null)) {
                                Logger2.error(logTag, "Invalid UID information in intent; returning");
                                return;
                            }
                            // When the uid is not certified, an unknown-device notification is
                            // posted whose tap opens the learn-more URL from resources in a
                            // viewer.
                            if (!ModUtils.isCertified(context, myuid.toString())) {
                                // not a certified device: show the learn-more notification
                                final Intent learnMoreIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(context.getResources().
                                                getString(R.string.learn_more_about_mods_url)));
                                // The view intent is launched from a notification outside any
                                // activity, so it needs a new task.
                                learnMoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ModNotificationManager.getInstance(context).
                                        showUnknownDeviceNotification(learnMoreIntent, true);
                            }
                        }
                    }).start();
                }
                else if (intent.getAction().equals("com.motorola.mod.action.MOD_DETACH")) {
                    // get rid of any known dangling warnings or notifications...
                    FirmwareAlarmUtils.cancelTimer(context, "com.motorola.modservice.ui.OTA_CHECK");
                    // Together with the line above, both the OTA check and repost alarms are
                    // cancelled, so neither fires after detach.
                    FirmwareAlarmUtils.cancelTimer(context, "com.motorola.modservice.ui.OTA_REPOST");
                    ModNotificationManager.getInstance(context.getApplicationContext()).
                            cancelFirmwareNotifications(intent.getExtras());
                    // The error handler is told about the detach with the same extras it received
                    // on attach.
                    final Intent errorHandlerIntent = new Intent("com.motorola.mod.action.MOD_DETACH");
                    errorHandlerIntent.setClass(context, ErrorHandlerService.class);
                    errorHandlerIntent.putExtras(intent.getExtras());
                    context.startService(errorHandlerIntent);
                }

                // hand the action on to the intent service
                final Intent intentServiceIntent = new Intent(context, ModManagerIntentService.class);
                // Attach, detach and any action not matched earlier all reach
                // ModManagerIntentService with the original action and extras.
                intentServiceIntent.setAction(intent.getAction());
                final Bundle extras = intent.getExtras();
                if (extras != null) {
                    intentServiceIntent.putExtras(extras);
                }
                context.startService(intentServiceIntent);
            }
        }
}
