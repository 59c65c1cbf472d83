package com.motorola.mod;

interface IModDisplay {
    int getModDisplayState();
    boolean setModDisplayState(int state);
    int getModDisplayFollowState();
    boolean setModDisplayFollowState(int state);
    int getPrivacyMode();
    boolean setPrivacyMode(int state);
}
