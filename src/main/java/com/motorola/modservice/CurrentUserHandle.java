/*
 * Static wrappers over UserHandle for the current user, for a user id's handle, and for the user
 * id contained in an app uid.
 */
package com.motorola.modservice;

import android.os.UserHandle;

/**
 * User handles for broadcasts sent on behalf of the current foreground user.
 */
public class CurrentUserHandle {

    public static UserHandle get() {
        return UserHandle.CURRENT;
    }

    public static UserHandle getUserHandle() {
        return get();
    }

    public static UserHandle getUserHandle(int userId) {
        return UserHandle.of(userId);
    }

    public static int getUserId(int uid) {
        // The user id is the per-user block of the uid; for example, uid 1010123 gives user 10.
        return UserHandle.getUserId(uid);
    }
}
