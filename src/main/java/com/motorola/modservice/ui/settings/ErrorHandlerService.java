/*
 * Shows system-alert dialogs from a started service for mod attach, capability, error,
 * firmware-update, network and battery events. onStartCommand picks a dialog from the intent's
 * action. Each dialog-building method first dismisses the current dialog, so only one is held in
 * mErrorDialog. Flags record which kind is showing, so later attach, capability-level-0 or
 * clear-connection intents can close it. The retry and recovery actions need the bound mod
 * manager, so they may wait for onServiceConnected to replay the last intent. Every dialog button
 * ends with stopSelf, which ends the service and runs onDestroy's cleanup.
 */
package com.motorola.modservice.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.view.WindowManager;

import com.motorola.mod.IModManager;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModManager;
import com.motorola.modservice.R;
import com.motorola.modservice.ui.Logger2;
import com.motorola.modservice.ui.ModNotificationManager;
import com.motorola.modservice.ui.ModUtils;
import com.motorola.modservice.ui.ZeroUuidHolder;
import com.motorola.modservice.ui.ota.FirmwareUpdateService;
import com.motorola.modservice.ui.ota.ModUpdateStore;

import java.util.UUID;

public class ErrorHandlerService extends Service {
    private static final String TAG = "MODS-" + ErrorHandlerService.class.getSimpleName();

    /**
     * The one dialog this service currently shows, or null; each show method replaces it after
     * dismissing the previous one.
     */
    private Dialog mErrorDialog = null;

    /**
     * When true, a later MOD_ATTACH or MOD_PRE_ATTACH_USER_CONSENT intent dismisses the showing
     * dialog. The dialog builders that take or fix this value set it; the check-update,
     * no-internet and battery dialogs leave it as it was.
     */
    private boolean mDismissWhenAttach = false;
    /**
     * Set by showNoInternetDialog and cleared only by the CLEAR_CONNECTION_ERROR branch after it
     * dismisses that dialog.
     */
    private boolean mNoWifiDialogShown = false;
    /**
     * Marks a dialog that a capability level of 0 should close; set by showAttachErrorDialog, and
     * by showModErrorDialog when asked.
     */
    private boolean mPartialModDialogShown = false;
    /**
     * True between onServiceConnected and onServiceDisconnected; decides whether retry and
     * recovery actions can use mModManager at once or must bind first.
     */
    private boolean mBound;
    /**
     * Overwritten by every start command, including a null one. Read when the mod service connects.
     */
    private Intent mLastIntent;
    /**
     * Raw binder interface to the mod service, wrapped by mModManager; both are null until
     * connected and after a disconnect.
     */
    private IModManager mModManagerBinder;
    private ModManager mModManager;

    /**
     * Receives the mod manager binder; connecting also finishes any retry or recovery action that
     * had to wait for the bind.
     */
    private ServiceConnection mModServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger2.debug(TAG, "connected to service");
            mModManagerBinder = IModManager.Stub.asInterface(service);
            mModManager = new ModManager(ErrorHandlerService.this, mModManagerBinder);
            mBound = true;
            // continue on with the lastIntent
            if (mLastIntent != null) {
                // Only these two actions call bindModService, so only they are replayed; other
                // actions stored in mLastIntent are ignored here.
                if ("com.motorola.modservice.ui.MOD_SOFTWARE_RETRY_ACTION".equals(mLastIntent.getAction())) {
                    showSoftwareRetryDialog(getApplicationContext(), mLastIntent.getExtras());
                } else if ("com.motorola.modservice.ui.PERFORM_RECOVERY".equals(mLastIntent.getAction())) {
                    showRecoveryDialog(getApplicationContext(), mLastIntent.getExtras());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger2.debug(TAG, "service disconnected");
            mModManager = null;
            mModManagerBinder = null;
            mBound = false;
        }
    };

    /**
     * Non-null only while the low-battery dialog has its receiver registered.
     */
    private BroadcastReceiver mBatteryReceiver = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        dismissErrorDialog();
        unbindModService();
        unregisterBatteryReceiver();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLastIntent = intent;

        if (intent == null) {
            // A null intent has nothing to show, and NOT_STICKY keeps the system from restarting
            // the service for it.
            return START_NOT_STICKY;
        }

        Logger2.debug(TAG,
                "action" + intent.getAction() + ", mDismissWhenAttach=" + mDismissWhenAttach
                        + ",mErrorDialog=" + mErrorDialog);

        // Attach or pre-attach means the mod is now present, so errors flagged to clear on attach
        // can go.
        if ("com.motorola.mod.action.MOD_ATTACH".equals(intent.getAction())
                || "com.motorola.mod.action.MOD_PRE_ATTACH_USER_CONSENT".equals(intent.getAction())) {
            if (mDismissWhenAttach && mErrorDialog != null && mErrorDialog
                    .isShowing()) {
                mErrorDialog.dismiss();
                mErrorDialog = null;
                mDismissWhenAttach = false;
                Logger2.debug(TAG, "mErrorDialog is dismissed 1");
            }
            // A MOD is attached to get this intent. No other useful intent to
            // process. Return.
            if (mErrorDialog == null || !mErrorDialog.isShowing()) {
                stopSelf();
            }
        } else if ("com.motorola.modservice.ui.CLEAR_CONNECTION_ERROR_ACTION".equals(intent.getAction())) {
            // Only a dialog from showNoInternetDialog is dismissed here; the service is stopped in
            // every case, and onDestroy then dismisses any other dialog.
            if (mNoWifiDialogShown && mErrorDialog != null) {
                if (mErrorDialog.isShowing()) {
                    mErrorDialog.dismiss();
                    mErrorDialog = null;
                    mNoWifiDialogShown = false;
                    Logger2.debug(TAG, "mErrorDialog is dismissed 3");
                }
            }
            stopSelf();
        } else if ("com.motorola.mod.action.MOD_DETACH".equals(intent.getAction())) {
            // A MOD is detached to get this intent. No other useful intent to
            // process. Return.
            dismissErrorDialog();
            stopSelf();
        } else if ("com.motorola.modservice.ui.MOD_SW_VERSION_NONE_COMPATIBLE".equals(intent.getAction())) {
            showModErrorDialog(getApplicationContext(), R.string.notify_sdk_mismatch_desc, false,
                    false);
        } else if ("com.motorola.mod.action.MOD_CAPABILITY_CHANGED".equals(intent.getAction())) {
            ModDevice device = intent.getParcelableExtra("mod");
            if (device != null) {
                handleCapabilityChanged(device, intent);
            } else {
                dismissErrorDialog();
                stopSelf();
                Logger2.debug(TAG, "no device");
            }
        } else if ("com.motorola.mod.action.MOD_ATTACH_FAILED".equals(intent.getAction())) {
            showModErrorDialog(getApplicationContext(), R.string.dialog_des_general_attach_error,
                    true, false);
        } else if ("com.motorola.mod.action.MOD_ERROR".equals(intent.getAction())) {
            int error = intent.getIntExtra("mod_error", -1);
            Logger2.debug(TAG, "mod error: " + error);
            // Error codes 1 and 3 share one message and 5 has its own; any other code, including
            // the -1 default for a missing extra, shows nothing and leaves the service running.
            if (error == 3 || error == 1) {
                showModErrorDialog(getApplicationContext(), R.string.dialog_des_not_align, true,
                        false);
            } else if (error == 5) {
                showModErrorDialog(getApplicationContext(),
                        R.string.dialog_des_communication_general_error, true, false);
            }
        } else if ("com.motorola.modservice.ui.RECOVERY_SUCCESS".equals(intent.getAction())) {
            showRecoveryFailureDialog(getApplicationContext(), intent.getExtras());
        } else if ("com.motorola.modservice.ui.MOD_SOFTWARE_RETRY_ACTION".equals(intent.getAction())) {
            // bind to the mod service first if not yet bound
            if (mBound) {
                showSoftwareRetryDialog(getApplicationContext(), intent.getExtras());
            } else {
                bindModService();
            }
        } else if ("com.motorola.modservice.ui.PERFORM_RECOVERY".equals(intent.getAction())) {
            // Same bind-then-replay path as the retry action; showRecoveryDialog itself does not
            // read mModManager.
            if (mBound) {
                showRecoveryDialog(getApplicationContext(), intent.getExtras());
            } else {
                bindModService();
            }
        } else if ("com.motorola.modservice.ui.NO_WIFI_CONNECTION".equals(intent.getAction())) {
            showNoInternetDialog(getApplicationContext(), intent.getExtras());
        } else if ("com.motorola.modservice.ui.MOD_UPDATE_REMINDER_CONSENT_ACTION".equals(intent.getAction())) {
            showUpdateReminderDialog(getApplicationContext(), intent.getExtras());
        } else if ("com.motorola.modservice.ui.MOD_CHECK_UPDATE_ERROR".equals(intent.getAction())) {
            showCheckUpdateErrorDialog(getApplicationContext());
        } else if ("com.motorola.modservice.PB_LOW".equals(intent.getAction())) {
            showBatteryLowDialog(getApplicationContext(), R.string.dialog_des_low_battery);
        }
        // Redelivery makes the system restart the service with this same intent if the process is
        // killed before the service stops.
        return START_REDELIVER_INTENT;
    }

    /**
     * Asks the user to fix the network after an update check failed; Settings opens the system
     * settings screen, and both buttons stop the service.
     */
    private void showCheckUpdateErrorDialog(Context context) {
        dismissErrorDialog();
        AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(context,
                R.style.MaterialSystemDialogTheme);
        errorDialogBuilder
                .setMessage(R.string.notify_check_update_network_error)
                .setNegativeButton(R.string.dialog_cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        stopSelf();
                    }
                })
                .setPositiveButton(R.string.dialog_settings, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        // The service is not an activity, so starting an activity from it needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        stopSelf();
                    }
                }).setCancelable(false);
        mErrorDialog = errorDialogBuilder.create();
        // The system-alert window type lets a dialog appear from a service context with no
        // activity window behind it.
        mErrorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mErrorDialog.show();

    }

    /**
     * Picks a reaction from the device's capability level and reason. Level 2 with reason 1 shows
     * the cooldown dialog; level 1 shows a message unless alerts are suppressed for this mod's
     * key; level 0 clears the partial-mod dialog and its notification. No branch stops the
     * service.
     */
    private void handleCapabilityChanged(ModDevice device, Intent intent) {
        if (device.getCapabilityLevel() == 2
                && device.getCapabilityReason() == 1) {
            // Passes false, so this dialog stays up across a mod attach.
            showAttachErrorDialog(getApplicationContext(), intent, R.string.dialog_des_in_cooldown_mod, false);
        } else if (device.getCapabilityLevel() == 1) {
            if (!ModUtils.isCapabilityAlertSuppressed(getApplicationContext(), ModUtils.getModKey(device))) {
                // For reason 2 on product 1 the low-battery message appears only while music is
                // playing; otherwise nothing is shown.
                if (device.getCapabilityReason() == 2
                        && device.getProductId() == 1) {
                    final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    if (audioManager.isMusicActive()) {
                        showModErrorDialog(getApplicationContext(), R.string.dialog_des_battery_low_concert, false,
                                true);
                    }
                } else if (device.getCapabilityReason() == 0) {
                    showModErrorDialog(getApplicationContext(), R.string.dialog_des_only_partial_working, false, true);
                }
            }
        } else if (device.getCapabilityLevel() == 0) {
            // Dismisses only a dialog flagged as partial-mod, so other errors stay on screen.
            if (mPartialModDialogShown && mErrorDialog != null && mErrorDialog
                    .isShowing()) {
                mErrorDialog.dismiss();
                mErrorDialog = null;
                mPartialModDialogShown = false;
                Logger2.debug(TAG, "mErrorDialog is dismissed 1");
            }
            ModNotificationManager.getInstance(getApplicationContext()).cancelCapabilityDisabledNotification();
        }
    }

    /**
     * Shows a message with Get Help and OK buttons; the two flags record whether an attach intent
     * or a capability level of 0 may close it. Get Help opens ModSettingsHelpActivity in a new
     * task and stops the service.
     */
    private void showModErrorDialog(final Context context, int error_desc, boolean needDismissWhenAttach, boolean needShowPartialModDialog) {

        dismissErrorDialog();

        AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(context,
                R.style.MaterialSystemDialogTheme);
        errorDialogBuilder
                .setMessage(error_desc)
                .setNegativeButton(R.string.dialog_get_help, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(context, ModSettingsHelpActivity.class);
                        startActivity(intent);
                        stopSelf();
                    }
                })
                .setPositiveButton(R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        stopSelf();
                    }
                }).setCancelable(false);

        mErrorDialog = errorDialogBuilder.create();
        mErrorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mErrorDialog.show();
        // The flags are set after show, and dismissErrorDialog above does not reset them, so they
        // always describe the dialog now showing.
        mDismissWhenAttach =  needDismissWhenAttach;
        mPartialModDialogShown = needShowPartialModDialog;

    }

    /**
     * Needs mModManager, so it runs only after the bind. Null extras show nothing. Otherwise an
     * attached mod gets a retry offer, a mod in bootloader mode gets the recovery dialog, and any
     * other state gets a plain failure message.
     */
    private void showSoftwareRetryDialog(Context context, Bundle extras) {
        if (extras != null) {
            if (ModUtils.isModAttached(mModManager, extras)) {
                showRetryUpdateDialog(context, extras, true);
            } else if (ModUtils.isInBootloaderMode(mModManager)) {
                // if force update is on go for the recovery process
                showRecoveryDialog(context, extras);
            } else {
                // neither a retry nor a recovery is possible
                showSimpleErrorDialog(context, R.string.dialog_update_fail_msg);
            }
        }
    }

    /**
     * The retry button hands the same extras to FirmwareUpdateService as an OTA_CHECK action, so
     * the update service receives the mod identity that came with the retry intent; null extras
     * leave the earlier dialog dismissed and show nothing.
     */
    private void showRetryUpdateDialog(final Context context, final Bundle extras,
                                       boolean dismissWhenAttach) {
        dismissErrorDialog();
        if (extras != null) {
            AlertDialog.Builder retryDialogBuilder = new AlertDialog.Builder(context,
                    R.style.MaterialSystemDialogTheme);
            retryDialogBuilder
                    .setMessage(R.string.dialog_retry_update_msg)
                    .setNegativeButton(R.string.dialog_cancel, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            stopSelf();
                        }
                    })
                    .setPositiveButton(R.string.dialog_retry_update, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent("com.motorola.modservice.ui.OTA_CHECK");
                            intent.setClass(context, FirmwareUpdateService.class);
                            intent.putExtras(extras);
                            context.startService(intent);
                            stopSelf();
                        }
                    }).setCancelable(false);

            mErrorDialog = retryDialogBuilder.create();
            mErrorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mErrorDialog.show();
            mDismissWhenAttach = dismissWhenAttach;
        }
    }

    /**
     * Confirms a recovery flash. Confirming forwards the extras to FirmwareUpdateService as
     * PERFORM_RECOVERY, and the dialog is flagged to close when a mod attaches.
     */
    private void showRecoveryDialog(final Context context, final Bundle extras) {
        dismissErrorDialog();
        if (extras != null) {
            AlertDialog.Builder recoveryDialogBuilder = new AlertDialog.Builder(context,
                    R.style.MaterialSystemDialogTheme);
            int resource_msg = R.string.dialog_reset_update_msg;
            int resource_yes = R.string.dialog_reset_mod;
            // Bundle.getInt returns 0 for a missing "vid", so the reset texts stay unless "vid" is
            // exactly 786, which swaps in the mdk_init_flash message and the Continue label.
            if (extras.getInt("vid") == 786) {
                resource_msg = R.string.mdk_init_flash_msg;
                resource_yes = R.string.dialog_continue;
            }
            recoveryDialogBuilder
                    .setMessage(resource_msg)
                    .setNegativeButton(R.string.dialog_cancel, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            stopSelf();
                        }
                    })
                    .setPositiveButton(resource_yes, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent("com.motorola.modservice.ui.PERFORM_RECOVERY");
                            intent.setClass(context, FirmwareUpdateService.class);
                            intent.putExtras(extras);
                            context.startService(intent);
                            stopSelf();
                        }
                    }).setCancelable(false);

            mErrorDialog = recoveryDialogBuilder.create();
            mErrorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mErrorDialog.show();
            mDismissWhenAttach = true;
        }
    }

    /**
     * Offers Get Help or another recovery attempt; the retry button sends the same extras to
     * FirmwareUpdateService as PERFORM_RECOVERY again.
     */
    private void showRecoveryFailureDialog(final Context context, final Bundle extras) {
        dismissErrorDialog();
        if (extras != null) {
            AlertDialog.Builder recoveryFailureDialogBuilder = new AlertDialog.Builder(context,
                    R.style.MaterialSystemDialogTheme);
            int resource_msg = R.string.dialog_reset_failure_msg;
            // Same "vid" test as showRecoveryDialog: 786 picks the mdk_init_flash failure text,
            // and any other value or a missing key keeps the reset-failure text.
            if (extras.getInt("vid") == 786) {
                resource_msg = R.string.mdk_init_flash_fail_msg;
            }
            recoveryFailureDialogBuilder
                    .setMessage(resource_msg)
                    .setNegativeButton(R.string.dialog_get_help, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClass(context, ModSettingsHelpActivity.class);
                            startActivity(intent);
                            stopSelf();
                        }
                    })
                    .setPositiveButton(R.string.dialog_retry_reset, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent("com.motorola.modservice.ui.PERFORM_RECOVERY");
                            intent.setClass(context, FirmwareUpdateService.class);
                            intent.putExtras(extras);
                            context.startService(intent);
                            stopSelf();
                        }
                    }).setCancelable(false);

            mErrorDialog = recoveryFailureDialogBuilder.create();
            mErrorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mErrorDialog.show();
            mDismissWhenAttach = true;
        }
    }

    /**
     * Stores the user's reminder choice for this mod in ModUpdateStore, keyed by the UUID string
     * from "uid": 3 for do-not-remind and -1 for yes.
     */
    private void showUpdateReminderDialog(final Context context, final Bundle extras) {
        dismissErrorDialog();
        if (extras != null) {
            AlertDialog.Builder updateReminderDialogBuilder =
                    new AlertDialog.Builder(context, R.style.MaterialSystemDialogTheme);
            updateReminderDialogBuilder
                    .setMessage(R.string.dialog_sw_update_reminder_consent_msg)
                    .setNegativeButton(R.string.dialog_do_not_reminder, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Logger2.debug(TAG, "User click do not reminder again");
                            // The store write runs on a new thread so the content resolver call
                            // stays off the main thread; stopSelf runs right after starting it
                            // without waiting for the write.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ParcelUuid parcelable = extras.getParcelable("uid");
                                    // A missing "uid" falls back to ZeroUuidHolder.ZERO_UUID, so
                                    // the write still has a key instead of failing on null.
                                    UUID uuid = (parcelable == null) ? ZeroUuidHolder.ZERO_UUID : parcelable.getUuid();
                                    ModUpdateStore.setIgnoreCount(getContentResolver(), uuid.toString(),
                                                                  3);
                                }
                            }).start();
                            stopSelf();
                        }
                    })
                    .setPositiveButton(R.string.yes, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Logger2.debug(TAG, "User click yes to receive further notification");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ParcelUuid parcelable = extras.getParcelable("uid");
                                    UUID uuid = (parcelable == null) ? ZeroUuidHolder.ZERO_UUID : parcelable.getUuid();
                                    ModUpdateStore.setIgnoreCount(getContentResolver(), uuid.toString(), -1);
                                }
                            }).start();
                            stopSelf();
                        }
                    }).setCancelable(false);

            mErrorDialog = updateReminderDialogBuilder.create();
            mErrorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mErrorDialog.show();
            mDismissWhenAttach = true;
        }
    }

    private void showSimpleErrorDialog(final Context context, int error_desc) {
        dismissErrorDialog();

        AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(context,
                R.style.MaterialSystemDialogTheme);

        errorDialogBuilder
                .setMessage(error_desc)
                .setPositiveButton(R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        stopSelf();
                    }
                }).setCancelable(false);
        mErrorDialog = errorDialogBuilder.create();
        mErrorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mErrorDialog.show();
        mDismissWhenAttach = true;
    }

    /**
     * The "status" extra picks the title and message. DOWNLOAD_STATUS_FAIL_NO_WIFI adds a Download
     * Anyway button. DOWNLOAD_STATUS_FAIL_NETWORK sets only text. Any other status, including
     * null, shows a dialog with just OK and no title or message. mNoWifiDialogShown is set in all
     * three cases.
     */
    private void showNoInternetDialog(final Context context, final Bundle extras) {
        dismissErrorDialog();
        if (extras != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context,
                    R.style.MaterialSystemDialogTheme);
            final ModManager.FirmwareDownloadStatus status =
                    (ModManager.FirmwareDownloadStatus) extras.getSerializable("status");

            Logger2.debug(TAG, "showNoInternetConnectionDialog()");
            if (ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_FAIL_NO_WIFI.equals(status)) {
                Logger2.debug(TAG, "DOWNLOAD_STATUS_FAIL_NO_WIFI");
                builder.setTitle(R.string.no_wifi_connection)
                        .setMessage(R.string.need_wifi_connection_for_mod_upgrade);
                builder.setNegativeButton(R.string.download_anyway, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent("com.motorola.modservice.ui.CHNANE_DOWNLOAD_PREFS");
                        // Forwards the extras of the no-wifi intent with "dnwld_wifi_only"
                        // overridden to false.
                        intent.putExtras(extras);
                        intent.putExtra("dnwld_wifi_only", false);
                        intent.setClass(ErrorHandlerService.this, FirmwareUpdateService.class);
                        // The no-wifi intent's extras are sent to FirmwareUpdateService as a
                        // CHNANE_DOWNLOAD_PREFS action, so the update service gets the mod
                        // identity with the wifi-only preference turned off.
                        startService(intent);
                        stopSelf();
                    }
                });
            } else if (ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_FAIL_NETWORK.equals(status)) {
                Logger2.debug(TAG, "DOWNLOAD_STATUS_FAIL_NETWORK");
                builder.setTitle(R.string.no_network_connection)
                        .setMessage(R.string.need_network_connection_for_mod_upgrade);
            }
            builder.setPositiveButton(R.string.ok, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    stopSelf();
                }
            }).setCancelable(false);

            mErrorDialog = builder.create();
            mErrorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mErrorDialog.show();
            mNoWifiDialogShown = true;
        }
    }

    /**
     * Binds by explicit component to ModManager.MOD_SERVICE_NAME; BIND_AUTO_CREATE starts the mod
     * service if needed, and the result arrives in mModServiceConnection.
     */
    private void bindModService() {
        Intent intent = new Intent("com.motorola.mod.action.BIND_MANAGER");
        intent.setComponent(ModManager.MOD_SERVICE_NAME);
        bindService(intent, mModServiceConnection, BIND_AUTO_CREATE);
    }

    private void unbindModService() {
        // unbindService on a connection that was never bound throws, so unbinding runs only while
        // mBound is true.
        if (mBound) {
            unbindService(mModServiceConnection);
        }
    }

    /**
     * Shows the capability error for the mod intent. Pressing either button posts the
     * capability-disabled notification built from modIntent, and setting mPartialModDialogShown
     * lets a capability level of 0 close the dialog.
     */
    private void showAttachErrorDialog(final Context context, final Intent modIntent, int error_desc, boolean needDismissWhenAttach) {

        dismissErrorDialog();

        AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(context,
                R.style.MaterialSystemDialogTheme);
        errorDialogBuilder
                .setMessage(error_desc)
                .setNegativeButton(R.string.dialog_get_help, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(context, ModSettingsHelpActivity.class);
                        startActivity(intent);
                        ModNotificationManager.getInstance(context.getApplicationContext())
                                .showCapabilityDisabledNotification(modIntent);
                        stopSelf();
                    }
                })
                .setPositiveButton(R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ModNotificationManager.getInstance(context.getApplicationContext())
                                .showCapabilityDisabledNotification(modIntent);
                        stopSelf();
                    }
                }).setCancelable(false);

        mErrorDialog = errorDialogBuilder.create();
        mErrorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mErrorDialog.show();
        mDismissWhenAttach = needDismissWhenAttach;
        mPartialModDialogShown = true;
        // Any earlier capability-disabled notification is cancelled while the dialog is up, so the
        // notification comes back only after the user acknowledges the dialog.
        ModNotificationManager.getInstance(context.getApplicationContext())
                .cancelCapabilityDisabledNotification();
    }

    /**
     * Shows the low-battery message and watches battery broadcasts while it is up, closing it and
     * stopping the service once ModUtils reports an active plug status.
     */
    private void showBatteryLowDialog(final Context context, int errorDesc) {
        dismissErrorDialog();
        Logger2.debug(TAG, "showBatteryLowDialog");
        AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(context,
                R.style.MaterialSystemDialogTheme);
        errorDialogBuilder
                .setMessage(errorDesc)
                .setPositiveButton(R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        stopSelf();
                    }
                }).setCancelable(false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Logger2.debug(TAG, "BatteryLowDialog onDismiss()");
                        unregisterBatteryReceiver();
                    }
                });

        mErrorDialog = errorDialogBuilder.create();
        mErrorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mErrorDialog.show();
        // The receiver is registered after show, and the dialog's dismiss listener unregisters it,
        // so it lives about as long as the dialog.
        registerBatteryReceiver();
    }

    /**
     * Unregisters any earlier receiver first, so repeated low-battery intents never leave two
     * receivers registered. ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the
     * current battery state right after registering; if power is already connected, the dialog
     * closes at once.
     */
    private void registerBatteryReceiver() {
        Logger2.debug(TAG, "registerBatteryReceiver");
        unregisterBatteryReceiver();
        mBatteryReceiver = new BatteryReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);

        registerReceiver(mBatteryReceiver, filter);
    }

    /**
     * Null-checked and nulled after unregistering, so this can run from onDestroy, the dismiss
     * listener and registerBatteryReceiver in any order without unregistering twice.
     */
    private void unregisterBatteryReceiver() {
        Logger2.debug(TAG, "unregisterBatteryReceiver");
        if (mBatteryReceiver != null) {
            unregisterReceiver(mBatteryReceiver);
            mBatteryReceiver = null;
        }
    }

    /**
     * Ends the low-battery dialog when a battery update shows a plug status that
     * ModUtils.isActiveStatus accepts.
     */
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.debug(TAG, "receive intent: " + intent.toUri(0));

            if (intent != null && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // Prefers the "plugged_raw" extra and falls back to EXTRA_PLUGGED. If neither is
                // present, 0 is passed to isActiveStatus.
                int plugType = intent.getIntExtra("plugged_raw",
                        intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
                if (ModUtils.isActiveStatus(plugType)) {
                    dismissErrorDialog();
                    stopSelf();
                }
            }
        }
    }

    /**
     * Does nothing unless a dialog is showing. It clears mErrorDialog but not the flags; each
     * builder sets the flags it uses after showing its dialog.
     */
    private void dismissErrorDialog() {
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
            Logger2.debug(TAG, "mErrorDialog is dismissed");
        }
    }
}
