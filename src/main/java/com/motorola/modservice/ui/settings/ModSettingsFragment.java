/*
 * Builds the mod settings preference list and rebuilds it from scratch on each onDevicesChanged
 * call from the hosting activity. Preferences are inflated, found by key, then removed or
 * configured from three inputs: the device list, the battery type and the stored platform version.
 * The hosting activity must call setPlatformVersion first, and onActivityCreated must have run.
 * Item references are reassigned on every rebuild and nulled when their item is removed. Later
 * calls from the activity, updateBatteryLevel and showBatteryModeDialog, do nothing while the
 * matching item is absent.
 */
package com.motorola.modservice.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.mod.ModDevice;
import com.motorola.modservice.R;
import com.motorola.modservice.ui.DeviceListCallback;
import com.motorola.modservice.ui.Logger2;
import com.motorola.modservice.ui.ModUtils;
import com.motorola.modservice.ui.UserHelper;

import java.util.List;

public class ModSettingsFragment
  extends PreferenceFragment
  implements DeviceListCallback
{
  private static String logTag = "MODS-" + ModSettingsFragment.class.getSimpleName();
  private UserHelper userHelper;
  private ModViewPreference modsViewPref;
  private TwoLinesListPreference batteryModePref;
  private Preference aboutModPref;
  private Preference legalPref;
  private Preference platformSdkPref;
  /**
   * Stays 0 until setPlatformVersion is called. At 0 the SDK summary shows a formatted 0 and the
   * car mode item is always removed.
   */
  private int platformVersion;
  private Preference networkSettingsPref;
  private Preference carModePref;
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }
  
  /**
   * Replaces the default preference layout with R.layout.modsettings. That layout must still
   * provide the list view PreferenceFragment expects.
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View root = inflater.inflate(R.layout.modsettings, container, false);
    return root;
  }
  
  public void onActivityCreated(Bundle saveInstanceState)
  {
    super.onActivityCreated(saveInstanceState);
    Logger2.debug(logTag, "onActivityCreated");
    // onDevicesChanged uses userHelper for non-empty lists, so it must not run before this.
    this.userHelper = new UserHelper(getActivity().getApplicationContext());
  }
  
  public void setPlatformVersion(int platformVersion)
  {
    Logger2.debug(logTag, "Mod Platform Version is " + platformVersion);
    this.platformVersion = platformVersion;
  }
  
  public void showBatteryModeDialog()
  {
    Logger2.debug(logTag, "showBatteryModeDialog");
    if (this.batteryModePref != null) {
      this.batteryModePref.showModeDialog();
    }
  }
  
  public void updateBatteryLevel(Intent intent)
  {
    Logger2.debug(logTag, "updateBatteryLevel");
    if (this.modsViewPref != null) {
      this.modsViewPref.updateBatteryLevel(intent);
    }
  }
  
  /**
   * Only the first device in modList drives the mod-specific items. A null or empty list hides
   * them all.
   */
  @Override
  public void onDevicesChanged(List<ModDevice> modList, int battType)
  {
    Activity activity = getActivity();
    // The activity can call this after the fragment is detached. Returning here avoids using
    // resources and the user helper without a host.
    if (activity == null) {
      return;
    }
    // An open battery mode dialog would belong to the item that removeAll is about to discard, so
    // it is dismissed first.
    if ((this.batteryModePref != null) && (this.batteryModePref.getDialog() != null))
    {
      Logger2.debug(logTag, "refreshUI dismiss dialog");
      this.batteryModePref.getDialog().dismiss();
    }
    PreferenceScreen curScreen = getPreferenceScreen();
    if (curScreen != null) {
      curScreen.removeAll();
    }
    // Re-inflating after removeAll gives a fresh item set each call, so items removed on an
    // earlier pass come back before they are filtered again.
    addPreferencesFromResource(R.xml.preferences);
    
    curScreen = getPreferenceScreen();
    if (curScreen == null)
    {
      Logger2.error(logTag, "Failed to load preferences, just return");
      return;
    }
    this.aboutModPref = findPreference("about_my_mod");
    this.networkSettingsPref = findPreference("network_settings");
    this.legalPref = findPreference("legal");
    this.platformSdkPref = findPreference("platform_sdk_version");
    this.modsViewPref = ((ModViewPreference)findPreference("mods_view"));
    this.batteryModePref = ((TwoLinesListPreference)findPreference("battery_mode"));
    this.carModePref = findPreference("car_mode");
    if (this.networkSettingsPref != null)
    {
      boolean isWifiOnlyDl = ModUtils.isWifiOnlyDownload(getContext());
      
      this.networkSettingsPref.setSummary(isWifiOnlyDl ? R.string.download_wifi_only : R.string.download_any_network);
    }
    if (this.platformSdkPref != null) {
      this.platformSdkPref.setSummary(getActivity().getResources().getString(R.string.settings_platform_sdk_desc, new Object[] { ModUtils.formatVersion(this.platformVersion) }));
    }
    // carModePref is removed here but keeps its reference. modsViewPref is nulled, which makes
    // updateBatteryLevel a no-op until a device appears.
    if ((modList == null) || (modList.isEmpty()))
    {
      Logger2.debug(logTag, "refreshUI: list is null or empty");
      curScreen.removePreference(this.modsViewPref);
      curScreen.removePreference(this.batteryModePref);
      curScreen.removePreference(this.aboutModPref);
      curScreen.removePreference(this.legalPref);
      curScreen.removePreference(this.carModePref);
      
      this.modsViewPref = null;
      this.batteryModePref = null;
      this.aboutModPref = null;
      this.legalPref = null;
    }
    else
    {
      Logger2.debug(logTag, "refreshUI: list = " + modList.toString());
      Logger2.debug(logTag, "refreshUI:  batteryType is " + battType);
      
      boolean thisIsProfileOwner = this.userHelper.isProfileOwner();
      SharedPreferences batteryPreference = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
      if (this.batteryModePref != null)
      {
        // The battery mode item is shown only to a non-profile-owner user with battery type 2. For
        // example, type 0 from a failed read removes it.
        if ((thisIsProfileOwner) || (battType != 2))
        {
          curScreen.removePreference(this.batteryModePref);
          this.batteryModePref = null;
        }
        else
        {
          Logger2.debug(logTag, "BATTERY_EFFICIENCY_MODE_PREFERENCE is " + batteryPreference.getBoolean("efficiency_mode", false));
          // The list position mirrors the stored efficiency_mode flag: index 1 when true, index 0
          // when false or unset.
          if (batteryPreference.getBoolean("efficiency_mode", false)) {
            this.batteryModePref.setValueIndex(1);
          } else {
            this.batteryModePref.setValueIndex(0);
          }
          Logger2.debug(logTag, "Preference value is " + this.batteryModePref.getValue());
          Logger2.debug(logTag, "Preference entry is " + this.batteryModePref.getEntry());
          // The selected entry value is parsed as an integer and used as an index into
          // batt_mode_summary. Entry values must therefore be numeric strings within that array's
          // bounds, or this throws.
          this.batteryModePref.setSummary(getActivity().getResources().getStringArray(R.array.batt_mode_summary)[Integer.parseInt(this.batteryModePref.getValue())]);
          
          this.batteryModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
          {
            // Returning true lets the list save the new value. Only the summary is updated here,
            // with the same value-as-index lookup.
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
              Activity activity = ModSettingsFragment.this.getActivity();
              if (activity != null) {
                preference.setSummary(activity.getResources().getStringArray(R.array.batt_mode_summary)[Integer.parseInt(newValue.toString())]);
              }
              return true;
            }
          });
        }
      }
      ModDevice modDevice = modList.get(0);
      // The car mode switch is kept only when the platform version is at least 105 and the first
      // device is a car dock. Otherwise it is removed.
      if ((this.platformVersion >= 105) && (ModUtils.isCardock(modDevice)))
      {
        this.carModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
          public boolean onPreferenceChange(Preference preference, Object newValue)
          {
            if (ModSettingsFragment.this.getActivity() != null)
            {
              Intent intent = new Intent("com.motorola.modservice.ui.action.CAR_MODE_CHANGE");
              intent.putExtra("car_mode", ((Boolean)newValue).booleanValue());
              // Only receivers holding the MOD_INTERNAL permission get the new car mode value.
              ModSettingsFragment.this.getActivity().sendBroadcast(intent, "com.motorola.mod.permission.MOD_INTERNAL");
              Logger2.debug(ModSettingsFragment.logTag, "Sent broacast " + intent.toUri(0));
            }
            return true;
          }
        });
      }
      else
      {
        curScreen.removePreference(this.carModePref);
      }
      this.modsViewPref.refreshUI(getActivity().getApplicationContext(), modDevice);
    }
  }
  
  /**
   * Returns false for every preference. The network settings item additionally starts
   * DownloadSettingsActivity.
   */
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
  {
    String key = preference.getKey();
    if ("network_settings".equals(key))
    {
      Intent intent = new Intent("com.motorola.modservice.ui.DOWNLOAD_SETTINGS_SELECTION_ACTION");
      intent.setClass(getContext(), DownloadSettingsActivity.class);
      
      getContext().startActivity(intent);
      return false;
    }
    return false;
  }
  
  public void onDestroy()
  {
    super.onDestroy();
  }
}
