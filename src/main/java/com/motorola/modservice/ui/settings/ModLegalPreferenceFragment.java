/*
 * Chooses which legal and open-source entries to show for the first attached mod. Two fixed vendor
 * ids and products known to IntroProducts are decided at once. Any other mod goes through a
 * background certification check first. showLegalPreferences reloads legal_preferences and removes
 * four entries, so each case keeps exactly one legal entry and one open-source entry.
 */
package com.motorola.modservice.ui.settings;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.motorola.mod.ModDevice;
import com.motorola.modservice.R;
import com.motorola.modservice.ui.DeviceListCallback;
import com.motorola.modservice.ui.Logger2;
import com.motorola.modservice.ui.ModUtils;
import com.motorola.modservice.ui.intro.IntroProducts;

import java.util.List;

public class ModLegalPreferenceFragment extends PreferenceFragment implements DeviceListCallback {
    private static String logTag = "MODS-" + ModLegalPreferenceFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDevicesChanged(List<ModDevice> modList, int position) {
        // With no mods there is nothing to describe, so the host activity is closed at once.
        if (modList == null || modList.isEmpty()) {
            Logger2.debug(logTag, "No mods, how did I get here?");
            getActivity().finish();
            return;
        }

        ModDevice modDevice = modList.get(0);
        // The flags true, true, true take the first branch of showLegalPreferences, which keeps
        // moto_legal and oss_moto.
        if(modDevice.getVendorId() == 0x128 || modDevice.getVendorId() == 0x312) {
            Logger2.debug(logTag, "Moto Mod");
            showLegalPreferences(true, true, true);
            return;
        } else if (IntroProducts.getProductNameResId(
                modDevice.getVendorId(), modDevice.getProductId()) >= 0) {
            // A non-negative resource id from IntroProducts.getProductNameResId marks a known
            // product. It is passed as isLaunchMod, which keeps partner_legal and oss_moto.
            Logger2.debug(logTag, "Launch Partner Mod");
            showLegalPreferences(false, true, true);
            return;
        }

        // Only mods that match neither check above reach this task, and its result alone picks the
        // layout.
        AsyncTask<ModDevice, Void, Boolean> task = new AsyncTask<ModDevice, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(ModDevice... devices) {
                Context context = getContext();

                // Reports false when the fragment has no context, which selects the uncertified
                // layout.
                return devices != null && devices.length > 0 && context != null
                        ? ModUtils.isCertified(context, devices[0].getUniqueId().toString())
                        : false;
            }

            @Override
            protected void onPostExecute(Boolean isCertified) {
                applyResult(isCertified);
            }

            protected void applyResult(Boolean isCertified) {
                // Both earlier flags are false, so isCertified decides alone: true keeps
                // partner_legal and oss_partner, and false keeps other_legal and oss_other.
                showLegalPreferences(false, false, isCertified.booleanValue());
            }
        };
        task.execute(modList.get(0));
    }

    /**
     * Flags are tested in the order isMotoMod, isLaunchMod, isCertifiedMod, so an earlier true
     * flag overrides the later ones. For example, (false, true, true) takes the launch branch
     * regardless of certification.
     */
    public void showLegalPreferences(
            boolean isMotoMod, boolean isLaunchMod, boolean isCertifiedMod) {
        // Returns quietly when detached, for example when the certification task completes after
        // the activity has gone.
        if(getActivity() == null) {
            return;
        }

        PreferenceScreen root = getPreferenceScreen();
        if (root != null) {
            // Cleared before reinflating so repeated calls do not stack duplicate entries from the
            // XML.
            root.removeAll();
        }
        addPreferencesFromResource(R.xml.legal_preferences);
        root = getPreferenceScreen();
        if(root == null) {
            Logger2.error(logTag, "Failed to load preferences, just return");
            return;
        }
        // Each branch removes four of the six keys looked up here.
        if (isMotoMod) {
            Logger2.debug(logTag, "Moto Mod");
            root.removePreference(findPreference("partner_legal"));
            root.removePreference(findPreference("other_legal"));
            root.removePreference(findPreference("oss_partner"));
            root.removePreference(findPreference("oss_other"));
        } else if (isLaunchMod) {
            Logger2.debug(logTag, "Launch Mod");
            root.removePreference(findPreference("moto_legal"));
            root.removePreference(findPreference("other_legal"));
            root.removePreference(findPreference("oss_partner"));
            root.removePreference(findPreference("oss_other"));
        } else if (isCertifiedMod) {
            Logger2.debug(logTag, "Certified Mod");
            root.removePreference(findPreference("moto_legal"));
            root.removePreference(findPreference("other_legal"));
            root.removePreference(findPreference("oss_moto"));
            root.removePreference(findPreference("oss_other"));
        } else {
            Logger2.debug(logTag, "Uncertified Mod");
            root.removePreference(findPreference("moto_legal"));
            root.removePreference(findPreference("partner_legal"));
            root.removePreference(findPreference("oss_moto"));
            root.removePreference(findPreference("oss_partner"));
        }
    }
}
