/*
 * getToken always throws IOException, where the real call returns a token.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for the sign-in service's GoogleAuthUtil, which a phone gets from Google Play
 * services: there is no sign-in here, so no token is ever given.
 */
public final class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope)
            throws IOException {
        throw new IOException("no sign-in service");
    }
}
