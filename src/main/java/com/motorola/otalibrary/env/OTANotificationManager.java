package com.motorola.otalibrary.env;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.motorola.otalibrary.Permissions;
import com.motorola.otalibrary.utils.Logger;
import com.motorola.otalibrary.utils.OtaLibraryUtils;

/**
 * OTA notification manager
 *
 * Used by the Ota Library to process all the intents sent around.
 * Interesting is registering for the internal messages generated from the 
 * SPI to control the state machine. As well registering for connection
 * messages and processing them.
 *
 */
public class OTANotificationManager extends BroadcastReceiver {
    private static Context mContext;

    /**
     * Stores the context used to register for the intent messages that
     * notify the OTA manager of network conditions and internal events.
     *
     */
    public OTANotificationManager(Context context) {
        mContext = context;
    }

    /**
     * Initialization routines once all the data structures are created.
     *
     * This calls the routine which registers all the private notification
     * channels.
     *
     */
    public void init() {
        registerForPollingIntents();

        registerForInternalIntents();
    }

    /**
     * Method necessary to register with the polling broadcast intents to determine
     * if the radio is available, if the device is roaming and when a poll expired.
     *
     */
    private void registerForPollingIntents() {
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.motorola.otalibrary.pm.POLLINGMGR_CONNECTIVITY");
        filter.addAction("com.motorola.otalibrary.pm.POLLINGMGR_ROAMING_CHANGE");
        filter.addAction("com.motorola.otalibrary.pollingManagerIntent");

        registerLocalReceiver(filter);
    }

    /**
     * Register internal notification handlers.
     *
     */
    private void registerForInternalIntents() {
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.motorola.otalibrary.INTERNAL_NOTIFICATION");
        filter.addAction("com.motorola.otalibrary.START_DOWNLOAD_NOTIFICATION");
        filter.addAction("com.motorola.otalibrary.ACTION_GET_DESCRIPTOR");

        registerLocalReceiver(filter);
    }

    /**
     * Registers this receiver so that it only gets broadcasts from this
     * application and the system.
     *
     */
    private void registerLocalReceiver(IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(this, filter, Permissions.INTERACT_OTA_LIBRARY, null);
        }
    }
    
    /**
     * Unregister from receiving future notifications
     *
     */
    public void shutdown() {
        mContext.unregisterReceiver(this);
    }

    /**
     * Handle intent notifications
     *
     * @param context The context in use as defined by the system
     * @param intent The intent that has been received
     *
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.info("OtaLibrary", "OTANotificationManager.onReceive");

        // handle radio up/down events
        if (intent.getAction().equals("com.motorola.otalibrary.pm.POLLINGMGR_CONNECTIVITY")) {
            if (OtaLibraryUtils.isRadioUp(intent)) {
                OTAMessageManager.radioUp();
            } else {
                OTAMessageManager.radioDown();
            }
        }
        
        //Handle roaming on/off events
        if (intent.getAction().equals("com.motorola.otalibrary.pm.POLLINGMGR_ROAMING_CHANGE")) {
            if (OtaLibraryUtils.isRoaming(intent)) {
                OTAMessageManager.roaming();
            } else {
                OTAMessageManager.notRoaming();
            }
        } else if (intent.getAction().equals("com.motorola.otalibrary.INTERNAL_NOTIFICATION")) {
            OTAMessageManager.internalNotification(OtaLibraryUtils.getDeviceId(intent), 
                                                   OtaLibraryUtils.versionFromIntent(intent), 
                                                   OtaLibraryUtils.typeFromIntent(intent),
                                                   OtaLibraryUtils.resultFromIntent(intent));
        } else if (intent.getAction().equals("com.motorola.otalibrary.START_DOWNLOAD_NOTIFICATION")) {
            OTAMessageManager.startDownloadNotification(OtaLibraryUtils.getDeviceId(intent), 
                                                        OtaLibraryUtils.versionFromIntent(intent));
        } else if (intent.getAction().equals("com.motorola.otalibrary.ACTION_GET_DESCRIPTOR")) {
            OTAMessageManager.actionGetDescriptor(OtaLibraryUtils.getDeviceId(intent),
                    OtaLibraryUtils.versionFromIntent(intent), 
                    OtaLibraryUtils.reportStatusFromIntent(intent));
        } else if (intent.getAction().equals("com.motorola.otalibrary.pollingManagerIntent")) {
            OTAMessageManager.pollExpiredNotification(OtaLibraryUtils.getDeviceId(intent));
        }
    }
}
