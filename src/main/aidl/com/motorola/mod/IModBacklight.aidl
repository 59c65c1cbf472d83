package com.motorola.mod;

interface IModBacklight {
    int getModBacklightMode();
    boolean setModBacklightMode(int mode);
    byte getModBacklightBrightness();
    boolean setModBacklightBrightness(byte brightness);
}
