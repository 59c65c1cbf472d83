/*
 * Returns CurrentUserHandle.get(), the same handle UserHandleCompat.current() returns.
 */
package com.motorola.modservice.util.os;

import android.os.UserHandle;

import com.motorola.modservice.CurrentUserHandle;

/**
 * The current user's handle, for broadcasts sent as that user.
 */
public class UserHandles {

    public static UserHandle current() {
        return CurrentUserHandle.get();
    }
}
