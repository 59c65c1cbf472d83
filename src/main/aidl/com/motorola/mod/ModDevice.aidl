package com.motorola.mod;
parcelable ModDevice;
parcelable ModDevice.Interface;
