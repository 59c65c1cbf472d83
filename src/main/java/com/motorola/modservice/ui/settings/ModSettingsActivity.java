/*
 * Hosts the mod settings screen and keeps it in step with the mod service and battery broadcasts.
 * onCreate puts a ModSettingsFragment in the content area, binds the mod manager service and
 * registers the receiver; onDestroy undoes both. Every refresh goes through updateData, which
 * reads the attached mod list and battery type and hands them to the fragment. Triggers are
 * service connect or disconnect, enumeration or detach broadcasts, and onResume once bound.
 * Battery-level broadcasts skip the service and go straight to the fragment. An intent with the
 * CHANGE_BATTERY_MODE action makes the next refresh open the battery mode dialog once.
 */
package com.motorola.modservice.ui.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;

import com.motorola.mod.IModManager;
import com.motorola.mod.ModBattery;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModManager;
import com.motorola.modservice.R;
import com.motorola.modservice.ui.Logger2;

import java.util.List;

public class ModSettingsActivity
  extends Activity
{
  private static final String logTag = "MODS-" + ModSettingsActivity.class.getSimpleName();
  private IModManager modManagerService;
  private ModManager modManager;
  private boolean serviceBound = false;
  private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener()
  {
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
      Logger2.debug(ModSettingsActivity.logTag, "Settings key changed: " + key);
      if (key.equals("efficiency_mode")) {
        ModSettingsActivity.this.updateData();
      }
    }
  };
  /**
   * Receives the three actions registered in registerBatteryReceiver. Only BATTERY_CHANGED takes
   * the light path that updates the battery level. Enumeration-done and detach rebuild the whole
   * screen through updateData.
   */
  private BroadcastReceiver batteryReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      Logger2.debug(ModSettingsActivity.logTag, "receive intent: " + intent.toUri(0));
      if ((intent != null) && ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction()))) {
        ModSettingsActivity.this.handleBatteryIntent(intent);
      } else {
        ModSettingsActivity.this.updateData();
      }
    }
  };
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    // Sets serviceBound only after modManager is assigned, because updateData uses serviceBound as
    // its guard before calling modManager.
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      Logger2.debug(ModSettingsActivity.logTag, "connected to service");
      ModSettingsActivity.this.modManagerService = IModManager.Stub.asInterface(service);
      ModSettingsActivity.this.modManager = new ModManager(ModSettingsActivity.this, ModSettingsActivity.this.modManagerService);
      ModSettingsActivity.this.serviceBound = true;
      ModSettingsActivity.this.updateData();
    }
    
    // The refresh runs before the fields are cleared, so updateData still sees the old manager. If
    // getModList fails it is caught and logged, and the fragment gets a null list.
    public void onServiceDisconnected(ComponentName className)
    {
      Logger2.debug(ModSettingsActivity.logTag, "service disconnected");
      if (!ModSettingsActivity.this.isFinishing()) {
        ModSettingsActivity.this.updateData();
      }
      ModSettingsActivity.this.modManager = null;
      ModSettingsActivity.this.modManagerService = null;
      ModSettingsActivity.this.serviceBound = false;
    }
  };
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    getFragmentManager().beginTransaction().replace(android.R.id.content, new ModSettingsFragment()).commit();
    
    setupActionBar();
    
    Intent intent = new Intent("com.motorola.mod.action.BIND_MANAGER");
    intent.setComponent(ModManager.MOD_SERVICE_NAME);
    // The binding and the receiver registered below live until onDestroy, so broadcasts keep
    // reaching this activity while it is stopped.
    bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
    
    registerBatteryReceiver();
  }
  
  /**
   * Replacing the stored intent lets the next updateData see a new CHANGE_BATTERY_MODE request,
   * for example from onResume.
   */
  public void onNewIntent(Intent intent)
  {
    Logger2.debug(logTag, "onNewIntent" + intent.toUri(0));
    setIntent(intent);
  }
  
  public void onResume()
  {
    Logger2.debug(logTag, "onResume");
    if (getIntent() != null) {
      Logger2.debug(logTag, "onResume" + getIntent().toUri(0));
    }
    super.onResume();
    // Before the first connection there is nothing to read; onServiceConnected performs the first
    // refresh instead.
    if (this.serviceBound)
    {
      Logger2.debug(logTag, "onResume; updating data");
      updateData();
    }
  }
  
  public void onStop()
  {
    Logger2.debug(logTag, "onStop");
    super.onStop();
  }
  
  public void onDestroy()
  {
    unbindService(this.serviceConnection);
    
    unregisterBatteryReceiver();
    
    super.onDestroy();
  }
  
  private void setupActionBar()
  {
    ActionBar myActionBar = getActionBar();
    if (myActionBar != null)
    {
      myActionBar.setTitle(R.string.settings_title);
      myActionBar.setDisplayHomeAsUpEnabled(true);
    }
  }
  
  private void registerBatteryReceiver()
  {
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.motorola.mod.action.MOD_ENUMERATION_DONE");
    filter.addAction("com.motorola.mod.action.MOD_DETACH");
    filter.addAction("android.intent.action.BATTERY_CHANGED");
    registerReceiver(this.batteryReceiver, filter);
  }
  
  private void unregisterBatteryReceiver()
  {
    unregisterReceiver(this.batteryReceiver);
  }
  
  /**
   * Rebuilds the fragment from service state. The list stays null when the service is unbound or
   * getModList throws, and the fragment treats that as no mod attached. battType stays 0 when
   * there is no manager, no battery class manager, or an IllegalStateException.
   */
  private void updateData()
  {
    Logger2.debug(logTag, "start to updateData");
    
    List<ModDevice> list = null;
    if (this.serviceBound) {
      try
      {
        Logger2.debug(logTag, "getting data from service connection");
        
        list = this.modManager.getModList(true);
      }
      catch (Exception e)
      {
        Logger2.error(logTag, "error getting in mod data retrieval " + e.getMessage());
      }
    }
    int battType = 0;
    try
    {
      if (this.modManager != null)
      {
        ModBattery modBattery = this.modManager.getClassManager(ModBattery.class);
        if (modBattery != null)
        {
          // property 6 holds the battery type
          battType = modBattery.getIntProperty(6);
          Logger2.debug(logTag, "Battery type is " + battType);
        }
      }
    }
    catch (IllegalStateException e)
    {
      Logger2.errorWithCause(logTag, "Error reading Battery Type", e);
    }
    Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
    if ((fragment instanceof ModSettingsFragment))
    {
      // Without a manager the fragment keeps whatever platform version it last received, which is
      // 0 if none was ever set.
      if (this.modManager != null) {
        ((ModSettingsFragment)fragment).setPlatformVersion(ModManager.getModPlatformSDKVersion());
      }
      ((ModSettingsFragment)fragment).onDevicesChanged(list, battType);
      if ((getIntent() != null) && ("com.motorola.modservice.ui.CHANGE_BATTERY_MODE".equals(getIntent().getAction())))
      {
        // Clearing the intent consumes the request, so later refreshes from broadcasts or onResume
        // do not reopen the dialog.
        setIntent(null);
        Logger2.debug(logTag, "BATTERY_MODE_CHANGE_ACTION showBatteryModeDialog");
        ((ModSettingsFragment)fragment).showBatteryModeDialog();
      }
    }
  }
  
  private void handleBatteryIntent(Intent intent)
  {
    Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
    if ((fragment instanceof ModSettingsFragment)) {
      ((ModSettingsFragment)fragment).updateBatteryLevel(intent);
    }
  }
  
  /**
   * Returns true for every item; only Up (home) has an effect, and it finishes the activity.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case android.R.id.home: 
      finish();
    }
    return true;
  }
}
