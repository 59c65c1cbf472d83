package com.motorola.mod;

import com.motorola.mod.ModAuthRequest;

interface IModAuthenticator {
    void requestAuth(in ModAuthRequest request);
}
