/*
 * Builds the about screen for the first attached mod as a preference list, and rebuilds it each
 * time onDevicesChanged receives a device list. If the first mod is vendor-update-blocked, a
 * background task checks its certification first; otherwise the list is built at once with
 * isCertified false. updatePreferences reloads the preference XML from scratch and fills in the
 * unique id and firmware summaries. It then removes the playstore, check_for_update and play_intro
 * entries that do not apply, and finishes the host activity when there are no mods.
 */
package com.motorola.modservice.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.motorola.mod.ModDevice;
import com.motorola.modservice.R;
import com.motorola.modservice.ui.DeviceListCallback;
import com.motorola.modservice.ui.Logger2;
import com.motorola.modservice.ui.ModUtils;

import java.util.List;

public class ModAboutPreferenceFragment extends PreferenceFragment
        implements DeviceListCallback {
    private static String logTag = "MODS-" + ModAboutPreferenceFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug(logTag, "onCreate");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment object across configuration changes rather than recreating it with
        // the activity.
        setRetainInstance(true);
    }

    @Override
    public void onDevicesChanged(final List<ModDevice> modList, final int position) {
        // Certification only matters for a vendor-update-blocked first mod. Every other case,
        // including a null or empty list, goes straight to updatePreferences with false, which
        // then closes the activity when there are no mods.
        if (modList != null && !modList.isEmpty()
                && ModUtils.isVendorUpdateBlocked(modList.get(0))) {
            AsyncTask<ModDevice, Void, Boolean> task = new AsyncTask<ModDevice, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(ModDevice... devices) {
                    // getContext() is null once the fragment is detached, and in that case the
                    // task reports false instead of calling ModUtils.isCertified.
                    Context context = getContext();

                    return devices != null && devices.length > 0 && context != null
                            ? ModUtils.isCertified(context, devices[0].getUniqueId().toString())
                            : false;
                }

                @Override
                protected void onPostExecute(Boolean isCertified) {
                    applyResult(isCertified);
                }

                // Runs on the UI thread through onPostExecute. It checks the context again because
                // the fragment may have detached while the check ran, and skips the rebuild if so.
                protected void applyResult(Boolean isCertified) {
                    Context context = getContext();
                    if (isCertified != null && context != null) {
                        updatePreferences(modList, position, isCertified.booleanValue());
                    }
                }
            };
            // Only the first device is checked, which matches updatePreferences reading only
            // modList.get(0).
            task.execute(modList.get(0));
        } else {
            updatePreferences(modList, position, false);
        }
    }

    /**
     * Edits the preference hierarchy, so it must run on the UI thread. It is reached either
     * directly from onDevicesChanged or from the task's onPostExecute, and it does nothing while
     * detached.
     */
    public void updatePreferences(List<ModDevice> modList, int position, boolean isCertified) {
        if (getActivity() != null) {
            PreferenceScreen root = getPreferenceScreen();
            if (root != null) {
                // addPreferencesFromResource adds to the existing screen, so clearing first keeps
                // repeated refreshes from stacking duplicate entries.
                root.removeAll();
            }
            addPreferencesFromResource(R.xml.about_preferences);
            root = getPreferenceScreen();
            Preference playstoreLink = findPreference("playstore");
            Preference introLink = findPreference("play_intro");
            Preference uidPref = findPreference("uid");
            Preference fwPref = findPreference("fw_version");
            Preference updatePref = findPreference("check_for_update");
            if (modList != null && !modList.isEmpty() && root != null) {
                ModDevice modDevice = modList.get(0);
                uidPref.setSummary(modDevice.getUniqueId().toString());
                fwPref.setSummary(ModUtils.parseFirmwareVersion(modDevice.getFirmwareVersion()));
                String companionPkg = ModUtils.getModPackage(modDevice);
                Logger2.debug(logTag, "companionPackageName is " + companionPkg);
                // The store entry is dropped when no companion package is known or when it is
                // already installed, so it shows only when there is something to get.
                if (companionPkg == null || ModUtils.isPackageInstalled(
                        getActivity().getApplicationContext(), companionPkg)) {
                    Logger2.debug(logTag, "Removing Playstore preference");
                    root.removePreference(playstoreLink);
                }
                // The update entry stays only for certified mods. Through the non-blocked branch
                // of onDevicesChanged, isCertified arrives as false, so it is removed there.
                if (!isCertified) {
                    Logger2.debug(logTag, "Removing sw update preference for uncertified mod");
                    root.removePreference(updatePref);
                }
                if (ModUtils.isPackageInstalled(
                        getActivity().getApplicationContext(), companionPkg)) {
                    // setPackage limits resolution to the companion package, so the intro entry
                    // stays only if that package handles the SHOW_INTRO action.
                    Intent introIntent = new Intent("com.motorola.modservice.settings.SHOW_INTRO");
                    introIntent.setPackage(companionPkg);
                    if (!ModUtils.canHandleIntent(getActivity()
                            .getApplicationContext(), introIntent)) {
                        Logger2.debug(logTag, "Removing intro preference");
                        root.removePreference(introLink);
                    }
                }
            } else {
                // A null or empty list leaves nothing to describe, so the host activity is closed.
                Logger2.debug(logTag, "We should not get here wihout mods");
                getActivity().finish();
            }
        }
    }
}
