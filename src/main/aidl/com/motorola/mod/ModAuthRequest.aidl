package com.motorola.mod;
parcelable ModAuthRequest;
