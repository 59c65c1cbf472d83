/*
 * Shows legal information for the attached mod in a ModLegalPreferenceFragment and closes itself
 * when no mod is attached. The service binding and a permission-protected receiver for enumeration
 * and detach broadcasts are set up in onStart and released in onStop. Service callbacks and
 * broadcasts all funnel into refreshData. refreshData either pushes the mod list to the fragment
 * or finishes the activity.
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
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;

import com.motorola.mod.IModManager;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModManager;
import com.motorola.modservice.R;
import com.motorola.modservice.ui.Logger2;

import java.util.List;

public class ModSettingsLegalActivity
  extends Activity
{
  private static final String logTag = "MODS-" + ModSettingsLegalActivity.class.getSimpleName();
  private IModManager modManagerService;
  private ModManager modManager;
  private boolean serviceBound = false;
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      Logger2.debug(ModSettingsLegalActivity.logTag, "connected to service");
      ModSettingsLegalActivity.this.modManagerService = IModManager.Stub.asInterface(service);
      ModSettingsLegalActivity.this.modManager = new ModManager(ModSettingsLegalActivity.this, ModSettingsLegalActivity.this.modManagerService);
      ModSettingsLegalActivity.this.serviceBound = true;
      ModSettingsLegalActivity.this.refreshData();
    }
    
    public void onServiceDisconnected(ComponentName className)
    {
      Logger2.debug(ModSettingsLegalActivity.logTag, "service disconnected");
      if (!ModSettingsLegalActivity.this.isFinishing()) {
        ModSettingsLegalActivity.this.refreshData();
      }
      ModSettingsLegalActivity.this.modManager = null;
      ModSettingsLegalActivity.this.modManagerService = null;
      ModSettingsLegalActivity.this.serviceBound = false;
    }
  };
  /**
   * Registered with the MOD_INTERNAL permission, so only senders holding it can trigger a refresh.
   * Every received action is handled the same way.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      ModSettingsLegalActivity.this.refreshData();
    }
  };
  
  /**
   * The service and receiver are not set up here. onStart does that, so they are active only while
   * the activity is visible.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Logger2.debug(logTag, "onCreate");
    
    getFragmentManager().beginTransaction().replace(android.R.id.content, new ModLegalPreferenceFragment()).commit();
    
    ActionBar myActionBar = getActionBar();
    if (myActionBar != null)
    {
      myActionBar.setTitle(R.string.settings_legal_info);
      myActionBar.setDisplayHomeAsUpEnabled(true);
    }
  }
  
  public void onStart()
  {
    Logger2.debug(logTag, "onStart");
    super.onStart();
    
    bindServicesAndReceiver();
  }
  
  /**
   * Unbinds and unregisters in the reverse of the order used in onStart. Each must be paired with
   * the registration from the same start, or Android throws.
   */
  public void onStop()
  {
    Logger2.debug(logTag, "onStop");
    unbindService(this.serviceConnection);
    unregisterReceiver(this.receiver);
    super.onStop();
  }
  
  public void onDestroy()
  {
    super.onDestroy();
    Logger2.debug(logTag, "onDestroy");
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case android.R.id.home: 
      Logger2.debug(logTag, "up pressed, finish myself");
      finish();
    }
    return true;
  }
  
  private void bindServicesAndReceiver()
  {
    Intent intent = new Intent("com.motorola.mod.action.BIND_MANAGER");
    intent.setComponent(ModManager.MOD_SERVICE_NAME);
    bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
    
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.motorola.mod.action.MOD_ENUMERATION_DONE");
    intentFilter.addAction("com.motorola.mod.action.MOD_DETACH");
    registerReceiver(this.receiver, intentFilter, "com.motorola.mod.permission.MOD_INTERNAL", null);
  }
  
  /**
   * A null or empty list finishes the activity. This covers a detached mod, a failed read, and a
   * broadcast that arrives before the connection completes. Otherwise the fragment receives the
   * list with battery type 0.
   */
  private void refreshData()
  {
    List<ModDevice> modList = null;
    if (this.serviceBound) {
      try
      {
        Logger2.debug(logTag, "getting data from service connection");
        
        modList = this.modManager.getModList(true);
      }
      catch (Exception e)
      {
        Logger2.error(logTag, "error getting in mod data retrieval " + e.getMessage());
      }
    }
    if ((modList == null) || (modList.isEmpty()))
    {
      finish();
    }
    else
    {
      Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
      if ((fragment instanceof ModLegalPreferenceFragment)) {
        ((ModLegalPreferenceFragment)fragment).onDevicesChanged(modList, 0);
      }
    }
  }
}
