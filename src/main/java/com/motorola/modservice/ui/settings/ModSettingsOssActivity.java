/*
 * Shows open-source license information for the first device that the mod manager service reports.
 * onStart binds the service and onStop unbinds it. Each connection runs refreshLicenseView, which
 * gets the device list and picks one of three views: the device's legal URL loaded in a WebView, a
 * bundled HTML notice, or two static statements. The legal URL gets query parameters appended, or
 * a fixed help URL stands in for some devices. With no devices or a failed query the activity
 * finishes, and onCreate rejects launches without an intent action.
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
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.mod.IModManager;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModManager;
import com.motorola.modservice.R;
import com.motorola.modservice.ui.Logger2;
import com.motorola.modservice.ui.ModUtils;
import com.motorola.modservice.ui.intro.IntroProducts;

import java.util.List;

public class ModSettingsOssActivity extends Activity {

    private static final String logTag = ModSettingsOssActivity.class.getSimpleName();

    /**
     * Binder proxy to the mod manager; set in onServiceConnected and cleared in
     * onServiceDisconnected.
     */
    private IModManager modManagerService;

    /**
     * True only between connect and disconnect; refreshLicenseView queries the service only while
     * it is set.
     */
    private boolean serviceBound;

    /**
     * Wrapper built from modManagerService on each connect; refreshLicenseView calls getModList
     * through it.
     */
    private ModManager modManager;

    private WebView webView;

    private TextView ossStatement1;

    private TextView ossStatement2;

    /**
     * Bundled notices shown only for the explicit SHOW_OSS_INFO action when no online URL can be
     * loaded; the app name decides which one.
     */
    private final String modLicenseUrl = "file:///android_asset/NOTICE_Oss_MotoMod.html";

    private final String snapLicenseUrl = "file:///android_asset/NOTICE_Oss_MotoSnap.html";

    /**
     * Base used when a recognized device supplies no legal URI; device and locale parameters are
     * still appended.
     */
    private final String helpUrl = "https://help.vendor.example/hc/apps/mods/oss/index.php";

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger2.debug(logTag, "connected to service");
            // Each onStart rebinds, so this refresh and the choice of view happen again on every
            // return to the foreground.
            modManagerService = IModManager.Stub.asInterface(iBinder);
            modManager = new ModManager(ModSettingsOssActivity.this, modManagerService);
            serviceBound = true;
            refreshLicenseView();

        }

        public void onServiceDisconnected(ComponentName componentName) {
            Logger2.debug(logTag, "service disconnected");
            // The refresh runs before the fields are cleared, so it still takes the bound path; if
            // the query fails or returns nothing, the activity finishes.
            if (!isFinishing()) {
                refreshLicenseView();
            }
            modManager = null;
            modManagerService = null;
            serviceBound = false;
        }
    };

    /**
     * Loading the URL here and returning true keeps every followed link inside this WebView
     * instead of handing it to another app.
     */
    private class InlineWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Needs setContentView to have run, because it looks up the views it changes.
     */
    private void refreshLicenseView() {
        List<ModDevice> devices = null;

        if (serviceBound) {
            try {
                Logger2.debug(logTag, "getting data from service connection");
                // Any exception is logged and leaves devices null, which ends the activity the
                // same way an empty list does.
                devices = modManager.getModList(false);
            } catch (Exception ex) {
                Logger2.error(logTag, "error getting in mod data retrieval " + ex.getMessage());
            }
        }
        if (devices == null || devices.isEmpty()) {
            finish();
        } else {
            // Only the first device in the list is considered, whatever else is attached.
            ModDevice device = devices.get(0);
            String ossUrl = device.getLegalURI();
            Logger2.debug(logTag, "Legal URL from device is " + ossUrl);

            // If this is MotoMod and the service didn't return a URL, lets return a generic one
            if (ossUrl == null && (IntroProducts.getProductNameResId(device.getVendorId(), device.getProductId()) > 0
                    || device.getVendorId() == 296
                    || device.getVendorId() == 786)) {
                ossUrl = helpUrl;
                Logger2.debug(logTag, " Moto mod, setting oss URL to " + helpUrl);
            }

            if (ossUrl != null) {
                // Integer.decode accepts decimal, 0x or # hex, and leading-0 octal. Example: pid
                // 3, vid 296 and firmware "0x10" give "?pid=3&vid=296&fv=16&hl=<locale>". A null
                // or non-numeric firmware version leaves no URL, so the bundled notice or the
                // statements are shown instead.
                try {
                    ossUrl += "?" + "pid" + "=" + device.getProductId() + "&" + "vid" + "=" + device.getVendorId() + "&" + "fv" + "="
                            + Integer.decode(device.getFirmwareVersion()) + "&" + "hl" + "=" + ModUtils.getLocaleString(getApplicationContext())
                            ;
                } catch (NumberFormatException | NullPointerException ex) {
                    Logger2.error(logTag, "unusable firmware version " + device.getFirmwareVersion());
                    ossUrl = null;
                }
            }
            Logger2.debug(logTag, "Oss URL is " + ossUrl);

            // Views are looked up on every refresh rather than once in onCreate.
            webView = (WebView) findViewById(R.id.webView_id);
            ossStatement1 = (TextView) findViewById(R.id.oss_stmt1);
            ossStatement2 = (TextView) findViewById(R.id.oss_stmt2);

            // If the OSS url has been configured, and network is available, load it
            if (ossUrl != null && ModUtils.isNetworkConnected(getApplicationContext())) {
                webView.setVisibility(View.VISIBLE);
                webView.setWebViewClient(new InlineWebViewClient());
                webView.loadUrl(ossUrl);
                ossStatement1.setVisibility(View.GONE);
                ossStatement2.setVisibility(View.GONE);
            } else {
                // Without a usable URL, show the bundled notice only when explicitly asked for it
                if ("com.motorola.modservice.settings.SHOW_OSS_INFO".equals(getIntent().getAction())) {
                    webView.setVisibility(View.VISIBLE);
                    webView.setWebViewClient(new InlineWebViewClient());

                    // A substring check on the localized app name chooses the snap notice over the
                    // mod notice.
                    if (getResources().getString(R.string.app_name).contains("Moto Snaps")) {
                        webView.loadUrl(snapLicenseUrl);
                    } else {
                        webView.loadUrl(modLicenseUrl);
                    }
                    ossStatement1.setVisibility(View.GONE);
                    ossStatement2.setVisibility(View.GONE);
                } else {
                    ossStatement1.setVisibility(View.VISIBLE);
                    ossStatement2.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Rejected before any layout is set, so only a toast appears before the activity finishes.
        if (intent == null || intent.getAction() == null) {
            Logger2.error(logTag, "Null intent; show error and return");
            showErrorAndFinish();
            return;
        }
        setContentView(R.layout.settings_webview);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_os_license);
            actionBar.setDisplayHomeAsUpEnabled(true);

        }
    }

    private void showErrorAndFinish() {
        Toast.makeText(this, R.string.settings_license_activity_unavailable, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Logger2.debug(logTag, "up pressed, finish myself");
                finish();
                break;
        }
        // Returns true for every item; only the home/up item has an effect, which is to finish.
        return true;
    }

    private void bindModService() {
        Intent bindManager = new Intent("com.motorola.mod.action.BIND_MANAGER");
        // An explicit component targets the mod service directly, and BIND_AUTO_CREATE starts it
        // if it is not running.
        bindManager.setComponent(ModManager.MOD_SERVICE_NAME);
        bindService(bindManager, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onStart() {
        Logger2.debug(logTag, "onStart");

        super.onStart();
        bindModService();
    }

    @Override
    public void onStop() {
        Logger2.debug(logTag, "onStop");
        // Pairs with the bind in onStart so that each visible period holds exactly one binding.
        unbindService(serviceConnection);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.debug(logTag, "onDestroy");
    }
}
