package com.motorola.fmwkwrapper;

import android.content.Intent;
import android.os.UserHandle;

interface IFrameworkProxyService {
    void addService(String name, IBinder service);
    void grantRuntimePermission(String packageName, String permission, in UserHandle user);
    void revokeRuntimePermission(String packageName, String permission, in UserHandle user);
    void onModAttachDetach(in Intent intent);
    void setDockState(int dockState);
}
