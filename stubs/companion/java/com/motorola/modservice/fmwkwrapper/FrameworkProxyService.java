package com.motorola.modservice.fmwkwrapper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Process;
import android.os.ServiceManager;
import android.os.UserHandle;

import com.motorola.fmwkwrapper.IFrameworkProxyService;

/**
 * Stand-in for the privileged companion package's FrameworkProxyService, which does on the app's
 * behalf what only the platform may: publish a system service, grant and revoke runtime
 * permissions, set the dock state (a sticky dock broadcast) and re-broadcast attach/detach
 * intents. Each call goes to the framework call it names. A grant or revoke is also recorded for
 * the package's uid where Robolectric's per-uid check (Context.checkPermission(perm, pid, uid))
 * reads it, which is one permission state with the package's on the phone; it is recorded first,
 * as the permission listeners that the call notifies read it.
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
            int uid = uid(packageName);
            shadowOf(getApplication()).grantPermissions(Process.INVALID_PID, uid, permission);
            try {
                getPackageManager().grantRuntimePermission(packageName, permission, user);
            } catch (RuntimeException e) {
                shadowOf(getApplication()).denyPermissions(Process.INVALID_PID, uid, permission);
                throw e;
            }
        }

        @Override
        public void revokeRuntimePermission(String packageName, String permission,
                UserHandle user) {
            shadowOf(getApplication()).denyPermissions(Process.INVALID_PID, uid(packageName),
                    permission);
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

    private int uid(String packageName) {
        try {
            return getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("Unknown package " + packageName, e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
