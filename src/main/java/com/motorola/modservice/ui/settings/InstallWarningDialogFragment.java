/*
 * Builds an informational alert whose only button has no listener, so tapping it simply dismisses
 * the dialog.
 */
package com.motorola.modservice.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.motorola.modservice.R;

/**
 * Tells the user that a mod update is being installed. Closing it ends the host activity.
 */
public class InstallWarningDialogFragment extends DialogFragment {

    public static InstallWarningDialogFragment newInstance() {
        return new InstallWarningDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.noti_text_upgrade_install_inprogress)
                .setMessage(R.string.notify_installing_desc)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // getActivity() is null once the fragment is detached, so the finish is skipped then.
        // Otherwise any dismissal, whether by button, back or outside tap, finishes the activity.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
