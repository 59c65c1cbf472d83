/*
 * Returns the handle from CurrentUserHandle.get(), the same value UserHandles.current() gives.
 */
package com.motorola.modservice.compat.hidden;

import android.os.UserHandle;

import com.motorola.modservice.CurrentUserHandle;

/**
 * Access to the hidden UserHandle.CURRENT.
 */
public class UserHandleCompat {

    public static UserHandle current() {
        return CurrentUserHandle.get();
    }
}
