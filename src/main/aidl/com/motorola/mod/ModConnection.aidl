package com.motorola.mod;
parcelable ModConnection;
