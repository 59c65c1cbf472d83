package com.motorola.modservice.fmwkwrapper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.UserHandle;

import com.motorola.fmwkwrapper.IFrameworkProxyService;

/**
 * Stand-in for the privileged companion package's FrameworkProxyService, which does on the app's
 * behalf what only the platform may: publish a system service, grant and revoke runtime
 * permissions, set the dock state (a sticky dock broadcast) and re-broadcast attach/detach
 * intents. Each call goes to the framework call it names.
 */
public class FrameworkProxyService extends Service {

    private final IFrameworkProxyService.Stub binder = new IFrameworkProxyService.Stub() {
        @Override
        public void addService(String name, IBinder service) {
            ServiceManager.addService(name, service);
        }

        @Override
        public void grantRuntimePermission(String packageName, String permission,
                UserHandle user) {
            getPackageManager().grantRuntimePermission(packageName, permission, user);
        }

        @Override
        public void revokeRuntimePermission(String packageName, String permission,
                UserHandle user) {
            getPackageManager().revokeRuntimePermission(packageName, permission, user);
        }

        @Override
        public void onModAttachDetach(Intent intent) {
            sendBroadcast(intent);
        }

        @Override
        public void setDockState(int dockState) {
            sendStickyBroadcast(new Intent(Intent.ACTION_DOCK_EVENT)
                    .putExtra(Intent.EXTRA_DOCK_STATE, dockState));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
