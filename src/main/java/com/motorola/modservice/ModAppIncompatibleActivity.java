/*
 * Shows a dialog saying this app is incompatible, with a button that opens the system app-details
 * settings screen for this package. Closing the dialog, by the button or otherwise, finishes the
 * activity, so the activity only ever shows this dialog.
 */
package com.motorola.modservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class ModAppIncompatibleActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showIncompatibleDialog(this);
    }

    private void showIncompatibleDialog(Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(R.string.app_incompatible_error_title)
            .setMessage(R.string.app_incompatible_error_message)
            .setPositiveButton(R.string.app_uninstall_label,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getPackageName() is this activity's own package, so the URI "package:"
                        // plus that name opens the details page of this app.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                        // The settings screen is started with the new-task flag, in a task of its
                        // own.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // AlertDialog buttons dismiss the dialog after their click handler, so
                    // pressing uninstall also ends up here.
                    finish();
                }
            })
            .create();
        dialog.show();
    }
}
