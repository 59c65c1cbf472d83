/*
 * Adapts PackageManager permission-change callbacks to a wrapper interface and holds at most one
 * client at a time. addOnPermissionsChangeListener stores the client and registers a single inner
 * listener, which forwards each uid to that client. removeOnPermissionsChangeListener unregisters
 * only when it is given the same client instance.
 */
package com.motorola.fmwkwrapper;

import android.content.pm.PackageManager;

public class PackageManagerWrapper {
    PermissionsChangedListener mListener;
    OnPermissionsChangedListenerWrapper mClient;

    public interface OnPermissionsChangedListenerWrapper {
        public void onPermissionsChanged(int uid);
    }

    public class PermissionsChangedListener implements PackageManager.OnPermissionsChangedListener {

        @Override
        public void onPermissionsChanged(int uid) {
            // Events that arrive after the client is cleared are dropped.
            if (mClient != null) {
                mClient.onPermissionsChanged(uid);
            }
        }
    }

    public boolean addOnPermissionsChangeListener(PackageManager pm, OnPermissionsChangedListenerWrapper listener) {
        // A second registration is refused while a client is still set, until it is removed.
        if (mClient != null)
            return false;
        mClient = listener;
        // The inner listener is created once and reused, so removal unregisters the same object
        // that was added.
        if (mListener == null)
            mListener = new PermissionsChangedListener();
        pm.addOnPermissionsChangeListener(mListener);
        return true;
    }

    public void removeOnPermissionsChangeListener(PackageManager pm, OnPermissionsChangedListenerWrapper listener) {
        if (listener == mClient) {
            pm.removeOnPermissionsChangeListener(mListener);
            mClient = null;
        }
    }
}
