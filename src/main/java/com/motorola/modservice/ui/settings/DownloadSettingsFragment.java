/*
 * Builds a download-preference dialog whose form depends on the tag it was shown with. With
 * "download settings", a Wi-Fi-only choice is saved at once and FirmwareUpdateService is notified.
 * With "download install", the firmware size is shown and the download starts with the chosen
 * network mode when the user confirms. The wifiOnly field is shared by the list click handler and
 * the confirm button, so the latest selection reaches the service. Dismissing the dialog in any
 * way finishes the hosting activity.
 */
package com.motorola.modservice.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.motorola.modservice.R;
import com.motorola.modservice.ui.ModUtils;
import com.motorola.modservice.ui.ota.FirmwareUpdateService;

public class DownloadSettingsFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private static String logTag = "MODS-" + DownloadSettingsFragment.class.getSimpleName();
    boolean wifiOnly = true;

    public static DownloadSettingsFragment newInstance() {
        DownloadSettingsFragment fragment = new DownloadSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result;
        wifiOnly = ModUtils.isWifiOnlyDownload(getContext());

        if ("download settings".equals(getTag())) {
            result = new AlertDialog.Builder(getActivity())
                    .setSingleChoiceItems(R.array.download_settings_options, ModUtils.isWifiOnlyDownload(getContext()) ? 0 : 1, this)
                    .setTitle(R.string.download_settings)
                    .setPositiveButton(R.string.ok, null)
                    .create();
        } else if ("download install".equals(getTag())) {
            // In install mode, Wi-Fi-only is preselected whatever the saved preference is, and the
            // choice is never written back to the preference.
            wifiOnly = true;
            long bytes = getArguments().getLong("size");
            // Integer division truncates toward zero. For example, 3,500,000 bytes shows as 3 MB,
            // and anything under 1,048,576 bytes shows as 0.
            long mb = bytes / (1024 * 1024);

            result = new AlertDialog.Builder(getActivity())
                    .setSingleChoiceItems(R.array.download_settings_options, wifiOnly ? 0 : 1, this)
                    .setTitle(getString(R.string.download_settings_with_size, mb))
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .setPositiveButton(R.string.button_download_install, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent("com.motorola.modservice.ui.START_FW_DOWNLOAD");
                            intent.putExtras(getArguments());
                            intent.setClass(getActivity(), FirmwareUpdateService.class);
                            // This is added after putExtras, so it overrides any extra of the same
                            // name copied from the arguments.
                            intent.putExtra("dnwld_wifi_only", wifiOnly);
                            getActivity().startService(intent);

                        }
                    }).create();
        } else {
            result = super.onCreateDialog(savedInstanceState);
        }
        return result;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int index) {
        // Index 0 is the first option of download_settings_options and means Wi-Fi only. Any other
        // index clears the flag.
        wifiOnly = (index == 0);

        // In install mode, the selection is only kept in wifiOnly until the download button is
        // pressed.
        if ("download settings".equals(getTag())) {
            ModUtils.setWifiOnlyDownload(getContext(), wifiOnly);

            Intent intent = new Intent("com.motorola.modservice.ui.CHNANE_DOWNLOAD_PREFS");
            intent.putExtras(getArguments());
            intent.setClass(getActivity(), FirmwareUpdateService.class);
            getActivity().startService(intent);
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // getActivity() returns null once the fragment is detached, so the check avoids finishing
        // a host that is already gone.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
