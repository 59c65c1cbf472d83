/*
 * Shows one of three consent or warning screens, chosen by the launching intent's action: a
 * full-screen pre-attach consent layout, a firmware update consent dialog, or a USB conflict
 * alert. onCreate stores the action in a field once, and onStart, onStop and the dialogs branch on
 * it later. While the activity is started, a receiver listens for mod events, and event code 1
 * marks consent and closes the screen. Firmware answers are broadcast with the original extras
 * plus a code. Pre-attach answers go as an intent to ModManagerIntentService. finish is overridden
 * to call ModUtils.setExcludeFromRecents with true before closing.
 */
package com.motorola.modservice.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.mod.ModDevice;
import com.motorola.modservice.R;
import com.motorola.modservice.CurrentUserHandle;

public class ModWarningActivity extends Activity {
    /**
     * Log tag shared by every Logger2 call here, giving "MODS-ModWarningActivity".
     */
    private static String logTag = "MODS-" + ModWarningActivity.class.getSimpleName();

    /**
     * The launching intent, whose extras are forwarded in consent responses; on the pre-attach
     * path onStop also hands it to showUnknownDeviceNotification.
     */
    private Intent intent;

    private BroadcastReceiver modEventReceiver;

    /**
     * Set when the user allows access or a mod event 1 arrives; onStop reads it to skip reposting
     * the unknown-device notification.
     */
    private boolean consented = false;

    /**
     * Action of the launching intent, kept because onStart and onStop branch on it; it stays null
     * if onCreate finished early, and then every string comparison on it is false.
     */
    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();

        // Without an action no screen can be chosen, so the activity closes before any layout is
        // set.
        if (intent == null || intent.getAction() == null) {
            Logger2.error(logTag, "Invalid intent; returning");
            finish();
            return;
        }
        action = intent.getAction();

        if ("com.motorola.mod.action.MOD_PRE_ATTACH_USER_CONSENT".equals(action)) {
            showPreAttachConsent();
        } else if ("com.motorola.mod.action.UNSEC_FMW_CONSENT_REQ".equals(action)) {
            showFirmwareConsent();
        } else if ("com.motorola.mod.action.MOD_USB_CONFLICT_DETECTED".equals(action)) {
            // Id 3 goes through onCreateDialog to the USB conflict alert; this branch sets no
            // content view of its own.
            showDialog(3);
        } else {
            // Any other action ends the activity at once.
            Logger2.debug(logTag, "unexpected intent");
            finish();
        }
    }

    @Override
    protected void onStart() {
         super.onStart();
        // The unknown-device notification is cancelled while this consent screen is visible, and
        // onStop posts it again unless consent was given.
        if ("com.motorola.mod.action.MOD_PRE_ATTACH_USER_CONSENT".equals(action)) {
            ModNotificationManager notificationManager =
                    ModNotificationManager.getInstance(getApplicationContext());
            notificationManager.cancelUnknownDeviceNotification();
        }
        // Registered with the MOD_INTERNAL permission, so only broadcasters holding it reach this
        // receiver.
        modEventReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if("com.motorola.mod.action.MOD_EVENT".equals(intent.getAction())) {
                    // A missing extra reads as -1; only event 1 closes the screen, and it counts
                    // as consent so onStop leaves the notification alone.
                    int event = intent.getIntExtra("mod_event", -1);
                    if (event == 1) {
                        consented = true;
                        finish();
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.mod.action.MOD_EVENT");
        registerReceiver(modEventReceiver, intentFilter, "com.motorola.mod.permission.MOD_INTERNAL", null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the pre-attach screen without allowing, for example by pressing Home, posts the
        // unknown-device notification again with the launch intent and false.
        if ("com.motorola.mod.action.MOD_PRE_ATTACH_USER_CONSENT".equals(action) && !consented) {
            ModNotificationManager notificationManager =
                    ModNotificationManager.getInstance(getApplicationContext());
            notificationManager.showUnknownDeviceNotification(intent, false);
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers onCreate finishing early, in which case onStart never ran and
        // nothing was registered.
        if (modEventReceiver != null) {
            unregisterReceiver(modEventReceiver);
            modEventReceiver = null;
        }
        super.onDestroy();
    }

    private void showPreAttachConsent() {
        // The theme is set before setContentView so the layout inflates with it.
        setTheme(android.R.style.Theme_Black_NoTitleBar);
        setContentView(R.layout.unknown_device_attached);
        Button notAllowAccess = (Button) findViewById(R.id.button_not_alllow_access);
        Button allow = (Button) findViewById(R.id.button_allow);
        notAllowAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining does not finish here; id 2 opens a confirmation dialog, and only that
                // dialog sends the refusal.
                showDialog(2);
            }
        });
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local intent shadows the field: it opens the learn-more URL and is passed
                // to the notification with true, unlike onStop, which passes the launch intent
                // with false.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources().getString(R.string.learn_more_about_mods_url)));
                ModNotificationManager notificationManager =
                        ModNotificationManager.getInstance(getApplicationContext());
                notificationManager.showUnknownDeviceNotification(intent, true);
                // consented is set before finish so onStop does not post the notification again;
                // sendUpdateConsent(true) forwards the launch extras to the service.
                consented = true;
                sendUpdateConsent(true);
                finish();
            }
        });
    }

    private void showFirmwareConsent() {
        // Only checks that the extra is present; createFirmwareConsentDialog reads it again to
        // fill the message.
        ModDevice device = intent.getParcelableExtra("mod");
        if (device == null) {
            Logger2.error(logTag, "No mod device in intent; returning");
            finish();
        } else {
            showDialog(1);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The platform calls this the first time showDialog uses an id: 1 is firmware consent, 2
        // is the not-allow confirmation, 3 is the USB conflict alert, and any other id falls to
        // the superclass.
        Dialog dialog = null;
        switch (id){
            case 1:
                dialog = createFirmwareConsentDialog();
                break;
            case 2:
                dialog = createNotAllowAccessDialog();
                break;
            case 3:
                dialog = createUsbConflictDialog();
                break;
            default :
                 dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private Dialog createUsbConflictDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this, R.style.MaterialSystemDialogTheme);
        builder.setMessage(R.string.warning_usb_title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Logger2.debug(logTag, "ConsentForUpdateDialog: positive");
                finish();
            }
        });
        // Dismissal by any route also finishes the activity, so the empty screen never stays open
        // without its dialog.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        Logger2.debug(logTag, "createUsbWarningDialog");
        AlertDialog dialog = builder.create();
        Window win = dialog.getWindow();
        // The dialog is given a system alert window type before it is returned for showing.
        win.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        return dialog;
    }

    private Dialog createFirmwareConsentDialog() {
        ModDevice device = intent.getParcelableExtra("mod");

        LayoutInflater factory = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View warningDialog = factory.inflate(R.layout.mod_warning_dialog,null);
        final TextView title = (TextView) warningDialog.findViewById(R.id.warning_title);
        title.setText(R.string.warning_title_update);
        final TextView text = (TextView) warningDialog.findViewById(R.id.warning_text);
        // The product and vendor strings fill the format arguments of the warning text, which is
        // parsed as HTML so markup in the resource renders.
        Spanned msg = Html.fromHtml(getResources().getString(R.string.warning_desc_update,
                device.getProductString(), device.getVendorString()));
        text.setText(msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(warningDialog);
        builder.setPositiveButton(R.string.prompt_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Logger2.debug(logTag, "ConsentForUpdateDialog: positive");
                // Code 0 means continue and -1 means exit; the button then dismisses the dialog,
                // and the dismiss listener finishes the activity.
                sendConsentResponse(ModWarningActivity.this, intent, 0);
            }
        });
        builder.setNegativeButton(R.string.prompt_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Logger2.debug(logTag, "ConsentForUpdateDialog: negative");
                sendConsentResponse(ModWarningActivity.this, intent, -1);
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        Logger2.debug(logTag, "Show dialog, Msg is " + msg);
        AlertDialog dialog = builder.create();
        Window win = dialog.getWindow();
        win.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        return dialog;
    }

    /**
     * Copies the launching intent's extras, including the "mod" device, adds the integer code, and
     * broadcasts to the current user, reaching only receivers holding MOD_INTERNAL.
     */
    private void sendConsentResponse(Context context, Intent intent, int code) {
        Intent responseIntent = new Intent("com.motorola.mod.action.UNSEC_FMW_CONSENT_RESP");
        responseIntent.putExtras(intent.getExtras());
        responseIntent.putExtra("code", code);
        context.sendBroadcastAsUser(responseIntent,
                CurrentUserHandle.get(),
                "com.motorola.mod.permission.MOD_INTERNAL");
    }

    /**
     * Unlike the firmware path, the answer here is a boolean "code" sent with action
     * UPDATE_USER_CONSENT to ModManagerIntentService; null extras are skipped.
     */
    private void sendUpdateConsent(boolean allow) {
        Intent updateConsentIntent = new Intent(this, ModManagerIntentService.class);
        updateConsentIntent.setAction("com.motorola.modservice.ui.UPDATE_USER_CONSENT");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            updateConsentIntent.putExtras(extras);
        }
        updateConsentIntent.putExtra("code", allow);
        startService(updateConsentIntent);
    }

    private Dialog createNotAllowAccessDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this, R.style.WarningDialog);
        builder.setTitle(R.string.dialog_access_allow_title);
        builder.setMessage(R.string.dialog_access_allow_body);
        // Cancel only logs; the dialog closes and the pre-attach screen stays open for another
        // choice.
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Logger2.debug(logTag, "NotAllowAccessDialog: neagative");
            }
        });
        builder.setPositiveButton(R.string.button_allowed, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Logger2.debug(logTag, "NotAllowAccessDialog: positive");
                // Confirms the refusal by sending false and closing; consented stays false, so
                // onStop posts the unknown-device notification again.
                sendUpdateConsent(false);
                finish();
            }
        });

        return builder.create();
    }

    @Override
    public void finish() {
        // Every close path in this activity goes through here, so the recents flag is set before
        // finishing.
        ModUtils.setExcludeFromRecents(this, true);
        super.finish();
    }
}
