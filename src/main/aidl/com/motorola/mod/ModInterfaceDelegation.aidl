package com.motorola.mod;
parcelable ModInterfaceDelegation;
