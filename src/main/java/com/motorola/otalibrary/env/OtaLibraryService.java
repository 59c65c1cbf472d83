/*
 * An Android service that wires the OTA library together and implements ClientApi for bound
 * clients. onCreate builds the scheduler, polling manager, database env, target manager, message
 * manager and notification receiver in dependency order. It then restores a polling target for
 * each stored device and picks the master cloud; onDestroy tears these down again. Each client
 * call that acts on a device first checks that the target manager holds a handler for that id. If
 * it does, the call forwards the id to OTAMessageManager; if not, it throws OtaException. Static
 * accessors give the rest of the library the running instance, its scheduler, its polling manager
 * and the client callback.
 */
package com.motorola.otalibrary.env;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.motorola.cds.cdsservice.utils.CDSUtils;
import com.motorola.otalibrary.ClientApi;
import com.motorola.otalibrary.ClientCallback;
import com.motorola.otalibrary.OtaException;
import com.motorola.otalibrary.StateMachineHandler;
import com.motorola.otalibrary.settings.CloudUrl;
import com.motorola.otalibrary.shared.CheckReason;
import com.motorola.otalibrary.shared.ContentUpdateStatus;
import com.motorola.otalibrary.shared.DeviceId;
import com.motorola.otalibrary.shared.DownloadPreference;
import com.motorola.otalibrary.shared.OtaInfo;
import com.motorola.otalibrary.shared.UpdateFailureInfo;
import com.motorola.otalibrary.shared.context.ContextType;
import com.motorola.otalibrary.ui.CloudPickerActivity;
import com.motorola.otalibrary.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * OtaLibrary Service.
 *
 * Hosts the actual functionality at this layer which the feature libraries want access to. The actual
 * connectors are below.
 */
public class OtaLibraryService extends Service implements ClientApi {
    private static final String DB_LOC = "otalibrary.db";
    /**
     * Core pool size of the scheduled executor created in onCreate.
     */
    private static final int SCHEDULOR_POOL_THREAD_COUNT = 2;
    
    /**
     * onBind returns this binder; in-process clients reach the service through
     * LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();

    OTATargetManager motaTargetManager;
    OTANotificationManager motaNotificationManager;
    
    ApplicationEnv mEnv;

    /**
     * Static, so there is one callback for all clients: the last init call wins. It is null until
     * init is called.
     */
    private static ClientCallback mCallBack;

    private PollingManagerService mPollingManager;
    private MyScheduledExecutorService mScheduler;

    /**
     * Created and registered in onCreate, and unregistered first in onDestroy.
     */
    CloudIntentReceiver cloudIntentReceiver = null;
    
    private static final String ERROR_DEVICE_NOT_REGISTERED = "Device not registered with otalibrary";

    /**
     * Assigned at the start of onCreate; getInstance and the static accessors depend on it.
     */
    private static OtaLibraryService mInstance;
    
    public OtaLibraryService() {
    }

    /**
     * Returns the running service instance.
     *
     * @throws IllegalStateException if the service has not been created yet
     */
    public static OtaLibraryService getInstance() {
        // Before onCreate has run, this throws, and so do getScheduledExecutor and
        // getPollingManager, which call it.
        if (mInstance == null) {
            throw new IllegalStateException("OtaLibraryService.getInstance - Ota Library Service is not initialized");
        }
        return mInstance;
    }
    
    /**
     * Returns the scheduler that is part of the Service.
     *
     * @return the scheduler for the service
     */
    public static ScheduledThreadPoolExecutor getScheduledExecutor() {
        return getInstance().mScheduler;
    }

    /**
     * Returns the polling manager part of the service.
     *
     * @return the polling manager for the service.
     */
    public static PollingManagerService getPollingManager() {
        return getInstance().mPollingManager;
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the enclosing service instance directly, which works only for callers in the
         * same process.
         */
        public OtaLibraryService getService() {
            return OtaLibraryService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("OtaLibrary", "OtaLibraryService.onBind");
        return mBinder;
    }

    @Override
    public void onCreate() {
        Logger.debug("OtaLibrary", "OtaLibraryService.onCreate");
        // Assigned first, so getInstance and the static accessors already return this service
        // while the rest of onCreate runs.
        mInstance = this;

        // Two-thread pool whose threads run at background priority, via the factory below.
        mScheduler = new MyScheduledExecutorService(SCHEDULOR_POOL_THREAD_COUNT);
        mPollingManager = new PollingManagerService(this);
        mPollingManager.init();

        mEnv = new ApplicationEnvImpl(DB_LOC,mInstance);
        // The database is created before getDatabase is read further down to restore devices.
        mEnv.createDatabase();
                
        motaTargetManager = new OTATargetManager();
        // start must come before addTarget and setMasterCloud below, because both use the context,
        // env and settings it stores.
        motaTargetManager.start(getApplicationContext(), mEnv);

        // The message manager is initialised before the notification receiver is registered,
        // because every broadcast that receiver handles is forwarded to OTAMessageManager.
        OTAMessageManager.init(motaTargetManager);

        motaNotificationManager = new OTANotificationManager(this);
        motaNotificationManager.init();

        // Create a new intent receiver, to register for Cloud Picker intents                
        IntentFilter cloudFilter = new IntentFilter("com.motorola.otalibrary.CloudPicker");
        cloudIntentReceiver = new CloudIntentReceiver();
        // Each "com.motorola.otalibrary.CloudPicker" broadcast opens CloudPickerActivity through
        // CloudIntentReceiver.
        this.registerReceiver(cloudIntentReceiver, cloudFilter);

        List<ApplicationEnv.Database.Device> myList = mEnv.getDatabase().getAllDevices();
        
        // Every device stored in the database gets a handler that starts polling. addTarget
        // returns the existing handler for a repeated id, so duplicate ids share one handler.
        if ( myList != null && !myList.isEmpty() ) {
            for (ApplicationEnv.Database.Device device : myList) {
                if ( device != null ) {
                    StateMachineHandler smh = motaTargetManager.addTarget(device.getId());
                    smh.startPoll();
                }
            }
        }
        
        // Set the master cloud value depending on whether device is a China device, REL or ENG.
        if (CDSUtils.isChinaDevice()) {
            setMasterCloud(CloudUrl.CHINA_PRODUCTION.value());
        } else if (CDSUtils.isSecure()) {
            setMasterCloud(CloudUrl.PRODUCTION.value());
        } else {
            setMasterCloud(CloudUrl.STAGING.value());
        }           
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Teardown order: cloud receiver, message manager, polling manager, notification receiver,
        // then handlers. The database closes last, after every handler has stopped.
        this.unregisterReceiver(cloudIntentReceiver);

        OTAMessageManager.shutdown();

        mPollingManager.shutdown();

        motaNotificationManager.shutdown();

        motaTargetManager.stop();

        mEnv.closeDatabase();
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.debug("OtaLibrary", "OtaLibraryService.onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug("OtaLibrary", "OtaLibraryService.onUnbind");
        return super.onUnbind(intent);
    }
    
    @Override
    public void init(ClientCallback callback) {
        Logger.info("OtaLibrary","Received request for init");
        // Stored statically; other classes read it through getClientCallback.
        mCallBack = callback;

    }

    @Override
    public boolean registerDevice(DeviceId device, OtaInfo info) {
        boolean result = false;

        Logger.info("OtaLibrary", "OtaLibraryService.registerDevice " + device);

        // The context must be non-null and map to a known ContextType; if not, the method returns
        // false and creates no target.
        if (info.getContext() == null) {
            Logger.error("OtaLibrary", "OtaLibraryService.registerDevice failed, context is null");
        } else if (ContextType.fromValue(info.getContext()) == ContextType.UNKNOWN) {
            Logger.error("OtaLibrary", "OtaLibraryService.registerDevice failed, context: " + info.getContext()
                    + " is not recognized by OTA Library");
        } else {
            // A handler that already exists for this id is reused rather than replaced.
            StateMachineHandler smh = motaTargetManager.getTarget(device.getValue());

            if (smh == null) {
                smh = motaTargetManager.addTarget(device.getValue());
            }
    
            if (smh != null) {
                // On success, polling starts and the method returns true. On failure the target is
                // removed, whether it was just added or existed before this call.
                if (smh.onRegisterDevice(device.getValue(), info)) {
                    smh.startPoll();
                    result = true;       
               } else {
                    Logger.error("OtaLibrary", "OtaLibraryService.registerDevice failed, removing target");
                    motaTargetManager.removeTarget(device.getValue());
               }
           }
        }

        return result;
    }

    @Override
    public boolean unregisterDevice(DeviceId device) {
        boolean result = false;

        Logger.info("OtaLibrary", "OtaLibraryService.unregisterDevice");

        StateMachineHandler smh = motaTargetManager.getTarget(device.getValue());

        if (smh != null) {

            // Polling stops and any pending update is cancelled before the handler is asked to
            // unregister.
            smh.stopPoll();

            smh.cancelOTA(UpdateFailureInfo.FailureCode.UPDATE_CANCELLED_BY_CLIENT,
                    "Cancel update as device is being unregistered user declined to accept the upgrade", false);

            // If onUnRegisterDevice returns false, the target stays in the map with polling
            // stopped and the method returns false. An unknown device also gives false.
            if (smh.onUnRegisterDevice(device.getValue())) {
                motaTargetManager.removeTarget(device.getValue());
                result = true;
            }
        }
        return result;
    }

    @Override
    public List<DeviceId> getRegisteredDevices() {
        List<DeviceId> result = new ArrayList<DeviceId>();

        // Reads devices from the database, not from the target map. The list is empty when the
        // database is missing or holds no devices.
        if (mEnv.getDatabase() == null) {
            Logger.error("OtaLibrary", "OtaLibraryService - getRegisteredDevices: could not get db instance");
        } else {
            List<ApplicationEnv.Database.Device> deviceList = mEnv.getDatabase().getAllDevices();
    
            if (deviceList != null && !deviceList.isEmpty()) {
                for (ApplicationEnv.Database.Device device : deviceList) {
                    DeviceId deviceId = new DeviceId(device.getId());
                    result.add(deviceId);
                }
            }
        }
        return result;
    }
    
    @Override
    public OtaInfo getOtaInfo(DeviceId deviceId) {
        OtaInfo otaInfo = null;

        if (deviceId == null) {
            Logger.error("OtaLibrary", "OtaLibraryService - getOtaInfo: deviceId is null");
            return null;
        }
        ApplicationEnv.Database.Device device = mEnv.getDatabase().getDevice(deviceId.getValue());

        if (device != null) {
            // Rebuilt from the stored device fields, with the polling interval set afterwards. The
            // method returns null when the id is not in the database.
            otaInfo = new OtaInfo(device.getCdsContext(), device.getCdsContextKey(),
                    device.getDeviceInfo(), device.getExtraInfo(), null, device.getId(),
                    device.getIdType());
            otaInfo.setPollingInterval(device.getPollingInterval());
        }

        return otaInfo;
    }

    @Override
    public void checkForNewContent(DeviceId deviceId, CheckReason checkContext)
            throws OtaException {

        // deviceId must be non-null, because it is dereferenced here before any check.
        Logger.info("OtaLibrary", "OtaLibraryService.checkForNewContent - deviceId : " + deviceId.getValue() + "checkReason : " + checkContext);

        // Only a registered target may be asked to check; the request itself is queued by id in
        // OTAMessageManager.
        if (motaTargetManager.getTarget(deviceId.getValue()) == null) {
            Logger.error("OtaLibrary", "OtaLibraryService.checkForNewContent: could not find SMH for device: " +
                    deviceId.getValue());
            throw new OtaException(ERROR_DEVICE_NOT_REGISTERED);
        }

        OTAMessageManager.checkForNewContent(deviceId.getValue(), checkContext);
    }

    @Override
    public void downloadContent(DeviceId deviceId, DownloadPreference downloadPreference)
            throws OtaException {

        Logger.info("OtaLibrary", "OtaLibraryService.downloadContent - deviceId : " + deviceId
                + " downloadPreference:" + downloadPreference.getPreferredNetwork());

        if (motaTargetManager.getTarget(deviceId.getValue()) == null) {
            Logger.error("OtaLibrary", "OtaLibraryService.downloadContent: could not find SMH for device: " +
                    deviceId.getValue());
            throw new OtaException(ERROR_DEVICE_NOT_REGISTERED);
        }

        // The download preference is passed through unchanged after the registration check.
        OTAMessageManager.downloadContent(deviceId.getValue(), downloadPreference);
    }

    @Override
    public void cancelContentUpdate(DeviceId deviceId, String reason)
            throws OtaException {

        Logger.info("OtaLibrary", "OtaLibraryService.cancelContentUpdate - Reason : " + reason);

        if (motaTargetManager.getTarget(deviceId.getValue()) == null) {
            Logger.error("OtaLibrary", "OtaLibraryService.cancelContentUpdate: could not find SMH for device: " +
                    deviceId.getValue());

            throw new OtaException(ERROR_DEVICE_NOT_REGISTERED);
        }

        // Passes true as the third argument, whereas unregisterDevice passes false to the
        // handler's own cancelOTA.
        OTAMessageManager.cancelOTA(deviceId.getValue(), reason, true);
    }

    @Override
    public void startContentInstall(DeviceId deviceId) throws OtaException {

        Logger.info("OtaLibrary", "OtaLibraryService.startContentInstall");

        if (motaTargetManager.getTarget(deviceId.getValue()) == null) {
            Logger.error("OtaLibrary", "OtaLibraryService.startContentInstall: could not find SMH for device: " +
                    deviceId.getValue());
            throw new OtaException(ERROR_DEVICE_NOT_REGISTERED);
        }

        // Same registration check as the other client calls, then the install request is forwarded
        // by id.
        OTAMessageManager.startContentInstall(deviceId.getValue());
    }

    @Override
    public void setContentUpdateStatus(DeviceId deviceId, ContentUpdateStatus contentUpdateStatus)
            throws OtaException {

        Logger.info("OtaLibrary", "OtaLibraryService.setContentUpdateStatus");

        if (motaTargetManager.getTarget(deviceId.getValue()) == null) {
            Logger.error("OtaLibrary", "OtaLibraryService.setContentUpdateStatus: could not find SMH for device: " +
                    deviceId.getValue());
            throw new OtaException(ERROR_DEVICE_NOT_REGISTERED);
        }

        // The status object is forwarded as-is after the registration check.
        OTAMessageManager.setContentUpdateStatus(deviceId.getValue(), contentUpdateStatus);
    }
    
    /**
     * Set Master Cloud url.
     * 
     * @param cloudURL the master cloud url
     */
    public void setMasterCloud(String cloudURL) {
        // Only valid after onCreate has created the target manager; the value is stored in the
        // library's shared preferences.
        motaTargetManager.setMasterCloud(cloudURL);
    }
    
    /**
     * Get Master Cloud url.
     * 
     * @return the master cloud url
     */
    public String getMasterCloud() {
        return motaTargetManager.getMasterCloud();
    }

    private static class MyScheduledExecutorService extends ScheduledThreadPoolExecutor {

        public MyScheduledExecutorService(int poolSize) {
            // Threads are named "OtaLibraryService-MyScheduledExecutorPool-0", "-1" and so on, and
            // run at THREAD_PRIORITY_BACKGROUND.
            super(poolSize,
                    new OtaLibraryThreadFactory("OtaLibraryService-MyScheduledExecutorPool", Process.THREAD_PRIORITY_BACKGROUND));
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);

            // When the pool hands over a throwable from a task, it is logged at info level with
            // its full stack trace.
            if (t != null) {
                Logger.info("OtaLibrary", "got uncaught exception: " + t + 
                        " from runnable: " + r + 
                        " stack: " + Log.getStackTraceString(t));
            }
        }
    }

    public class CloudIntentReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context ctx,Intent intent) {
            
            Logger.info("OtaLibrary", "Received cloud picker intent");

            Intent i = new Intent();
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity
            // context such as the one a receiver gets.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setClass(ctx, CloudPickerActivity.class);
            ctx.startActivity(i);
        }
    }
    
    /**
     * Returns null until a client has called init.
     */
    public static ClientCallback getClientCallback() {
        return mCallBack;
    }
}
