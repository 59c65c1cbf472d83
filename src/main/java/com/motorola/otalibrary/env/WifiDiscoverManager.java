/*
 * Registers a fixed app name with a polling manager service so that Wi-Fi discovery polls recur.
 * init stores the interval in seconds and binds to the service. When the connection arrives, the
 * callback stores the proxy and registers, so registration needs init to run first. onDestroy
 * unregisters and then unbinds, and the bound flag keeps bind and unbind from repeating.
 */
package com.motorola.otalibrary.env;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.motorola.otalibrary.aidl.IPollingManagerService;
import com.motorola.otalibrary.utils.Logger;

public class WifiDiscoverManager {
    public static final String INTENT_ACTION_POLLING_MANAGER = "com.motorola.otalibrary.WiFiDiscoveryManager.pollingManagerIntent";
    /**
     * Created on the first getInstance call and reused; the context in later calls is ignored.
     */
    private static WifiDiscoverManager mInstance = null;
    private static final String APP_SECRET_POLLING_MANAGER = "WIFI_DISCOVERY_SECRET_PLACEHOLDER";
    private static final String APP_NAME_POLLING_MANAGER = "WiFiDiscoveryManager";
    private static final int MINIMUM_WIFI_DISCOVERY_INTERVAL = 3600;
    private static final int MAXIMUM_WIFI_DISCOVERY_INTERVAL = 604800;
    /**
     * 86400 - 3600 = 82800 seconds, used whenever the stored time is out of range.
     */
    private static final int DEFAULT_WIFI_DISCOVERY_INTERVAL = 86400 - MINIMUM_WIFI_DISCOVERY_INTERVAL;

    private Context ctx;
    private long mDiscoveryTime;
    private IPollingManagerService pollingManager;
    /**
     * True from the bind request until an unbind or a disconnect.
     */
    private boolean mIsBound = false;

    protected ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.debug("OtaLibrary", "OtaLibraryWifiDiscoverManager,successfully bound to 3C Polling Manger Service");
            // The proxy must be stored before registerApp, which uses it; each reconnect registers
            // again.
            WifiDiscoverManager.this.pollingManager = IPollingManagerService.Stub.asInterface(service);
            WifiDiscoverManager.this.registerApp();
        }

        public void onServiceDisconnected(ComponentName className) {
            Logger.debug("OtaLibrary", "disconnected from PollingManager service");
            WifiDiscoverManager.this.mIsBound = false;
            // After this, unRegisterApp fails with a null proxy, and that exception is caught and
            // logged.
            WifiDiscoverManager.this.pollingManager = null;
        }
    };

    public void onDestroy() {
        Logger.debug("OtaLibrary", "shutting down OtaLibraryWifiDiscoverManager, mIsbound :" + this.mIsBound);
        unRegisterApp();
        doUnbindService();
    }

    public static WifiDiscoverManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WifiDiscoverManager(context);
        }
        return mInstance;
    }

    public WifiDiscoverManager(Context context) {
        this.ctx = context;

    }

    /**
     * A second call while bound updates the time but neither rebinds nor re-registers.
     */
    public void init(long wifiDiscoverytime ) {
        Logger.debug("OtaLibrary", "Starting OtaLibraryWifiDiscoverManager, mIsbound :" + this.mIsBound);
        this.mDiscoveryTime = wifiDiscoverytime;
        doBindService();

    }


    private long getWifiDiscoverytime() {
        // The lower bound is exclusive: 3600 or 0 falls back to 82800, while 604800 is kept.
        if (this.mDiscoveryTime > MINIMUM_WIFI_DISCOVERY_INTERVAL
                && this.mDiscoveryTime <= MAXIMUM_WIFI_DISCOVERY_INTERVAL) {
            return this.mDiscoveryTime;
        }
        return DEFAULT_WIFI_DISCOVERY_INTERVAL;
    }

    private void doBindService() {

        if (!this.mIsBound) {
            Logger.debug("OtaLibrary", "binding to PollingManager Service");
            // The bound flag is set whatever bindService returns, which prevents a second bind.
            this.ctx.bindService(new Intent("com.motorola.otalibrary.pm.BIND_POLLINGMANAGER_WSPROXY_SVC"), this.mConnection, Context.BIND_AUTO_CREATE);
            this.mIsBound = true;
        }
    }


    private void registerApp() {
        try {

            // Seconds to milliseconds, so 82800 becomes 82800000; the first poll comes one full
            // interval from now.
            long wifiDiscoverytime = getWifiDiscoverytime() * 1000L;
            Logger.info("OtaLibrary", "registerApp(), WiFi Discover interval: " + wifiDiscoverytime);
            int registerApp = this.pollingManager.registerApp(APP_NAME_POLLING_MANAGER, APP_SECRET_POLLING_MANAGER, INTENT_ACTION_POLLING_MANAGER, null, System.currentTimeMillis() + wifiDiscoverytime, wifiDiscoverytime, -1, -1, true);
            // A result of -1 retries through modifyApp with the same schedule.
            if (-1 == registerApp) {
                registerApp = this.pollingManager.modifyApp(APP_NAME_POLLING_MANAGER, APP_SECRET_POLLING_MANAGER, System.currentTimeMillis() + wifiDiscoverytime, wifiDiscoverytime, -1, -1, true);
            }
            if (registerApp != 0) {
                Logger.error("OtaLibrary", "registerApp(): got an error trying to register with polling manager: " + registerApp);
            }
        } catch (Exception e) {
            Logger.error("OtaLibrary", "registerApp(): got exception " + e);
        }
    }

    private void unRegisterApp() {
        try {
            this.pollingManager.unregisterApp(APP_NAME_POLLING_MANAGER, APP_SECRET_POLLING_MANAGER);
        } catch (Exception e) {
            Logger.debug("OtaLibrary", "OtaLibraryWifiDiscoverManager, Exception while trying to unregister with polling manager: " + e.getMessage());
        }
    }

    private void doUnbindService() {
        // The check lets onDestroy run more than once without a second unbind.
        if (this.mIsBound) {
            this.ctx.unbindService(this.mConnection);
            this.mIsBound = false;
        }
    }
}
