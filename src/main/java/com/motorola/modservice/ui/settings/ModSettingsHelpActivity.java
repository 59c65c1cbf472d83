/*
 * Shows a help web page for the attached mod inside a WebView. The service is bound in onStart and
 * unbound in onStop. Each connect or disconnect callback rebuilds the help URL through loadHelpUrl
 * and loads it. The URL carries the first mod's product and vendor ids, the locale and the Android
 * version. Its root depends on a region system property read once when the class loads.
 */
package com.motorola.modservice.ui.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.motorola.mod.IModManager;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModManager;
import com.motorola.modservice.R;
import com.motorola.modservice.ui.Logger2;
import com.motorola.modservice.ui.ModUtils;

import java.util.List;

public class ModSettingsHelpActivity
  extends Activity
{
  /**
   * Read once per process from the system property, with "US" used when the property is not set.
   */
  private static final String region = ModUtils.getSystemProperty("ro.product.locale.region", "US");
  private static final String logTag = "MODS-" + ModSettingsHelpActivity.class.getSimpleName();
  private IModManager modManagerService;
  private ModManager modManager;
  private boolean serviceBound = false;
  private WebView webView;
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    // Loading the page only after connecting means the first request already carries the attached
    // mod's ids when one is present.
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      Logger2.debug(ModSettingsHelpActivity.logTag, "connected to service");
      ModSettingsHelpActivity.this.modManagerService = IModManager.Stub.asInterface(service);
      ModSettingsHelpActivity.this.modManager = new ModManager(ModSettingsHelpActivity.this, ModSettingsHelpActivity.this.modManagerService);
      ModSettingsHelpActivity.this.serviceBound = true;
      ModSettingsHelpActivity.this.loadHelpUrl();
    }
    
    public void onServiceDisconnected(ComponentName className)
    {
      Logger2.debug(ModSettingsHelpActivity.logTag, "service disconnected");
      if (!ModSettingsHelpActivity.this.isFinishing()) {
        ModSettingsHelpActivity.this.loadHelpUrl();
      }
      ModSettingsHelpActivity.this.modManager = null;
      ModSettingsHelpActivity.this.modManagerService = null;
      ModSettingsHelpActivity.this.serviceBound = false;
    }
  };
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Logger2.debug(logTag, "onCreate");
    
    setContentView(R.layout.settings_webview);
    this.webView = ((WebView)findViewById(R.id.webView_id));
    this.webView.setWebViewClient(new HelpWebViewClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    
    ActionBar myActionBar = getActionBar();
    if (myActionBar != null)
    {
      myActionBar.setTitle(R.string.settings_help);
      myActionBar.setDisplayHomeAsUpEnabled(true);
    }
  }
  
  public void onStart()
  {
    Logger2.debug(logTag, "onStart");
    super.onStart();
    
    bindModService();
  }
  
  public void onStop()
  {
    Logger2.debug(logTag, "onStop");
    unbindService(this.serviceConnection);
    super.onStop();
  }
  
  public void onDestroy()
  {
    super.onDestroy();
    Logger2.debug(logTag, "onDestroy");
  }
  
  private void bindModService()
  {
    Intent intent = new Intent("com.motorola.mod.action.BIND_MANAGER");
    intent.setComponent(ModManager.MOD_SERVICE_NAME);
    
    bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
  }
  
  /**
   * Builds the query from the first mod, or from the literal string "null" for both ids when the
   * list is empty, unbound or the read throws. For example, product id 4 and vendor id 2 give
   * "pid=4&vid=2". The locale and OS version parameters are then appended.
   */
  private void loadHelpUrl()
  {
    List<ModDevice> modList = null;
    if (this.serviceBound) {
      try
      {
        Logger2.debug(logTag, "getting data from service connection");
        
        modList = this.modManager.getModList(false);
      }
      catch (Exception e)
      {
        Logger2.error(logTag, "error getting in mod data retrieval " + e.getMessage());
      }
    }
    String pid = "null";
    String vid = "null";
    String query = "";
    if ((modList != null) && (!modList.isEmpty()))
    {
      ModDevice modDevice = modList.get(0);
      pid = String.valueOf(modDevice.getProductId());
      vid = String.valueOf(modDevice.getVendorId());
    }
    query = "pid=" + pid + "&vid=" + vid;
    String URL_ROOT = "https://help.example/hc/apps/mods/index.php?";
    // Only the exact region value "CN" switches the URL root; every other value keeps the default.
    if ("CN".equals(region)) {
      URL_ROOT = "https://help-cn.example/hc/apps/mods/index.php?";
    }
    String helpUrl = URL_ROOT + query + "&hl=" + ModUtils.getLocaleString(getApplicationContext()) + "&os=" + ModUtils.getAndroidVersion(getApplicationContext());
    
    Logger2.debug(logTag, "Help URL is " + helpUrl);
    this.webView.loadUrl(helpUrl);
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
  
  /**
   * Loads each clicked link in the same WebView and returns true, so navigation stays in this
   * activity instead of opening an external browser.
   */
  private class HelpWebViewClient
    extends WebViewClient
  {
    private HelpWebViewClient() {}
    
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      view.loadUrl(url);
      return true;
    }
  }
}
