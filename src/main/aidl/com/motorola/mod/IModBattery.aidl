package com.motorola.mod;

interface IModBattery {
    int getIntProperty(int propId);
    void setIntProperty(int propId, int val);
}
