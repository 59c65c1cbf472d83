/*
 * Runs a firmware-update check for the first attached mod while a spinner shows, then hands off to
 * another screen. onCreate registers a broadcast receiver and binds the mod manager service.
 * onServiceConnected builds the ModManager, keeps the first device and starts
 * CheckUpdateStatusTask, which reads the update status off the main thread: 4 opens
 * DownloadSettingsActivity, any other value asks the manager to cancel the mod's update. The
 * receiver answers a cancel-status broadcast by requesting a fresh check, forwards an
 * update-available result as an activity start and routes a check error to ErrorHandlerService.
 * modManager, device and bound are shared by the connection callback, the receiver, the task and
 * onDestroy.
 */
package com.motorola.modservice.ui.settings;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.motorola.mod.IModManager;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModManager;
import com.motorola.modservice.R;
import com.motorola.modservice.ui.Logger2;
import com.motorola.modservice.ui.ModUtils;

import java.util.List;
import java.util.UUID;

public class CheckForUpdateFragment extends PreferenceFragment {
    private static final String TAG = "MODS-" + CheckForUpdateFragment.class.getSimpleName();
    protected ModDevice device;
    private ModManager modManager = null;
    ProgressBar progressBar;
    BroadcastReceiver statusReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View settingsView= inflater.inflate(R.layout.check_update, container, false);
        progressBar = (ProgressBar)(settingsView.findViewById(R.id.check_progressbar));
        // The check reports no progress, so the bar only shows that work is going on, never a
        // percentage.
        progressBar.setIndeterminate(true);
        return settingsView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug(TAG, "CheckForUpdateFragment oncreate");
        // The receiver is registered before the bind starts, but it ignores everything until
        // onServiceConnected has set modManager.
        registerStatusReceiver();
        bindModService();
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_check_for_update);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void registerStatusReceiver() {
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                Logger2.debug(TAG, "onReceive()=" + action);
                // Broadcasts arriving before the service connects, or after it disconnects, are
                // dropped here.
                if (modManager == null) {
                    Logger2.debug(TAG, "mManager is null, return");
                    return;
                }
                // getActivity is null once the fragment has been detached, and the handlers below
                // call finish on it, so they must not run then.
                if (context != null && getActivity() != null) {
                    if ("com.motorola.mod.action.MOD_FIRMWARE_UPDATE_AVAILABLE".equals(action)) {
                        int resultCode = intent.getIntExtra("code", 0);
                        String changeLog = intent.getStringExtra("release_notes");
                        String version = intent.getStringExtra("version");
                        Logger2.debug(TAG, "resultCode=" + resultCode + ", version=" + version + ", releasenotes=" + changeLog);
                        // The received broadcast intent itself is reused to start an activity,
                        // with NEW_TASK added, and this screen then finishes.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        getActivity().finish();
                    } else if ("com.motorola.mod.action.MOD_FW_UPDATE_CANCEL_STATUS".equals(action)) {
                        int resultCode = intent.getIntExtra("code", 0);
                        Logger2.error(TAG, "ACTION_MOD_FIRMWARE_UPDATE_CANCEL_STATUS = " + resultCode);
                        try {
                            // Requests a new check with the last argument true; note product ID
                            // comes before vendor ID. A RemoteException is ignored, leaving the
                            // spinner showing.
                            modManager.checkForModFirmwareUpdate(device.getProductId(), device.getVendorId(), device.getUniqueId(), true);
                        } catch (RemoteException e) {
                        }
                    } else if ("com.motorola.mod.action.MOD_FIRMWARE_CHECK_UPDATE_ERROR".equals(action)) {
                        // Error display is handed to ErrorHandlerService, started before finish
                        // while the activity is still usable as its context.
                        Intent errorIntent = new Intent("com.motorola.modservice.ui.MOD_CHECK_UPDATE_ERROR");
                        errorIntent.setClass(getActivity(), ErrorHandlerService.class);
                        getActivity().startService(errorIntent);
                        getActivity().finish();
                    }
                } else {
                    Logger2.error(TAG, "Activity null, return");
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.mod.action.MOD_FIRMWARE_UPDATE_AVAILABLE");
        intentFilter.addAction("com.motorola.mod.action.MOD_FW_UPDATE_CANCEL_STATUS");
        intentFilter.addAction("com.motorola.mod.action.MOD_FIRMWARE_CHECK_UPDATE_ERROR");
        Logger2.debug(TAG, "registerOtaStatusBroadcastReceiver()");
        // Registered on the fragment's context with the MOD_INTERNAL permission, so only holders
        // of that permission can deliver these actions; onDestroy unregisters it.
        getContext().registerReceiver(statusReceiver, intentFilter, "com.motorola.mod.permission.MOD_INTERNAL", null);
    }

    /**
     * True only between onServiceConnected and onServiceDisconnected; onDestroy unbinds only while
     * it is set.
     */
    private boolean bound;


    private void bindModService() {
        Intent intent = new Intent("com.motorola.mod.action.BIND_MANAGER");
        intent.setComponent(ModManager.MOD_SERVICE_NAME);
        Logger2.debug(TAG, " Binding to servie");
        getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            List<ModDevice> modList;
            final Context context = getContext();
            // The fragment may already be detached when the connection arrives, and ModManager
            // needs a context.
            if (context == null) {
                return;
            }

            Logger2.debug(TAG, "onServiceConnected " + service);
            IModManager binder = IModManager.Stub.asInterface(service);
            CheckForUpdateFragment.this.modManager = new ModManager(context, binder);
            bound = true;

            try {
                Logger2.debug(TAG, "getting data from service connection");
                // Only the first mod in the list is checked; with none attached there is nothing
                // to check and the activity closes.
                modList = CheckForUpdateFragment.this.modManager.getModList(false);
                if (modList != null && modList.size() > 0) {
                    device = modList.get(0);
                    Logger2.debug(TAG, "onServiceConnected getProductId():" + modList.get(0).getProductId());
                    Logger2.debug(TAG, "onServiceConnected getVendorId: " + modList.get(0).getVendorId());
                    Logger2.debug(TAG, "onServiceConnected getUniqueId(): " + modList.get(0).getUniqueId());
                    // The status lookup runs in an AsyncTask, and its result comes back on the
                    // main thread in onPostExecute.
                    new CheckUpdateStatusTask().execute(modList.get(0));
                } else {
                    Logger2.debug(TAG, "no device avaiable");
                    getActivity().finish();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            bound = false;
            // Clearing the manager makes the receiver drop later broadcasts instead of calling a
            // disconnected service.
            CheckForUpdateFragment.this.modManager = null;
        }
    };

    @Override
    public void onDestroy() {
        if (statusReceiver != null) {
            // Setting the field to null after unregistering keeps a second onDestroy pass from
            // unregistering twice.
            getContext().unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }

        if (bound) {
            getContext().unbindService(serviceConnection);
            bound = false;
        }

        super.onDestroy();
    }

    private class CheckUpdateStatusTask extends AsyncTask<ModDevice, Void, Integer> {
        @Override
        protected Integer doInBackground(ModDevice... modDevices) {
            return checkUpdateStatus(modDevices);
        }

        private int checkUpdateStatus(ModDevice... modDevices) {
            int status = 0;
            // With no device passed, status stays 0, which onPostExecute handles in its default
            // branch.
            if (modDevices.length > 0) {
                UUID uniqueId = modDevices[0].getUniqueId();
               // Runs on the background thread with the uid string plus the product and vendor
               // IDs.
               status = ModUtils.getUpdateStatus(getActivity(),
                                                            uniqueId.toString(),
                                                            modDevices[0].getProductId(),
                                                            modDevices[0].getVendorId());
            }
            Logger2.debug(TAG, "CheckUpdateStatusTask doInBackground()=" + status);
            return status;
        }

        protected void onPostExecute(Integer status) {
            Logger2.debug(TAG, "CheckUpdateStatusTask onPostExecute()=" + status);
            switch (status) {
                // Install already in progress
                case 4:
                    if (getActivity() == null) {
                        Logger2.error(TAG, "Activity null, return");
                        break;
                    }
                    // The install-in-progress action opens DownloadSettingsActivity and this
                    // screen closes without starting a check.
                    Intent intent = new Intent("com.motorola.modservice.ui.INSTALL_IN_PROGRESS_ACTION");
                    intent.setClass(getActivity(), DownloadSettingsActivity.class);
                    getContext().startActivity(intent);
                    getActivity().finish();
                    break;
                default:
                    // Any other status, including 0 from an empty lookup, cancels the pending
                    // update for the remembered device; the check continues only if a
                    // cancel-status broadcast then reaches the receiver, which requests it.
                    try {
                        modManager.cancelModFirmwareUpdate(device.getProductId(), device.getVendorId(), device.getUniqueId());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        protected void onProgressUpdate(Void... values) {
            handleProgress(values);
        }

        protected void handleProgress(Void... values) {
        }
    }
}
