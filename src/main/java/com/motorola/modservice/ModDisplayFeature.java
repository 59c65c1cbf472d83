/*
 * Serves the MODS_DISPLAY protocol by mapping display states 0 and 2 onto writes of "disconnect"
 * and "connect" to a sysfs notification file, and the "on"/"off" content of the state file back
 * onto 2 and 0. onModEvent records the sysfs directory on "add" and clears it on "remove",
 * resetting privacy to 0 each time. onConnected seeds the static powerMode and fpsNavEcBit from
 * the device's builtin config bytes, and DisplayUEventHandler reads those statics when building
 * connect intents. The privacy mode is kept in default shared preferences, and setting it
 * broadcasts privacy ON or OFF.
 */
package com.motorola.modservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IInterface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.mod.ModConnection;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModProtocol;
import com.motorola.mod.Utils;

import java.io.IOException;

/**
 * ModServiceClient for mod devices using the MODS_DISPLAY protocol.
 */
public class ModDisplayFeature extends ModServiceClient{
    static final boolean DEBUG = ModManagerService.adbInsecure;
    private Context context;
    /**
     * Static, so the value is shared by every instance and read directly by DisplayUEventHandler.
     */
    public static int powerMode = 0;
    public static int fpsNavEcBit = 0;
    /**
     * These are final fields with constant initialisers, which lets getSysPath use them as switch
     * case labels.
     */
    private final int stateIndex = 0, configIndex = 1, notificationIndex = 2;
    private final String onValue = "on", offValue = "off";
    private final String connectValue = "connect", disconnectValue = "disconnect";
    private String sysPath;
    @Override
    public IInterface createService(Object[] args) {
        return this.createStub(args);
    }

    public ModDisplayFeature(Context context) {
        super(ModProtocol.Protocol.MODS_DISPLAY, context);
        this.context = context;
    }

    /**
     * State 0 writes "disconnect" and 2 writes "connect"; 1 throws, and any other value returns
     * false without writing.
     */
    boolean setDisplayState(int state) {
        boolean ret = false;
        if (DEBUG) Log.d("ModDisplayService", "SetModDisplayState: " + state);
        switch (state){
            case 0:
                ret = writeNotification(disconnectValue);
                break;
            case 2:
                ret = writeNotification(connectValue);
                break;
            case 1:
                throw new UnsupportedOperationException("Unimplemented!");
            default:
        }
        return ret;
    }

    /**
     * Returns -1 when the state file cannot be read or holds anything other than "on" or "off".
     */
    int getDisplayState() {
        int state = -1;

        String value = readState();
        if (onValue.equals(value)){
            state = 2;
        } else if (offValue.equals(value)){
            state = 0;
        }
        if (DEBUG) Log.d("ModDisplayService", "GetModDisplayState: " + state);
        return state;
    }

    /**
     * Stores any value without checking it and always reports success.
     */
    boolean setPowerMode(int proxMode) {
        powerMode = proxMode;
        return true;
    }

    int getPowerMode() {
        return powerMode;
    }

    /**
     * Defaults to 2 (ON) when nothing is stored.
     */
    int getPrivacyMode(){
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
            "PREF_MOD_DISPLAY_PRIVACY_MODE",
            2);
    }
    /**
     * apply() saves in the background, so the broadcast below can go out before the value reaches
     * disk. Values other than 0 and 2 are stored but broadcast nothing, and the call returns true
     * either way.
     */
    boolean setPrivacyMode(int state){
        // save
        SharedPreferences.Editor e =
            PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putInt("PREF_MOD_DISPLAY_PRIVACY_MODE", state);
        e.apply();

        Intent privacyIntent = null;
        switch (state){
            case 2:
                privacyIntent = new Intent("com.motorola.mod.action.privacy.ON");
                break;
            case 0:
                privacyIntent = new Intent("com.motorola.mod.action.privacy.OFF");
                break;
        }
        //send privacy intent
        if (privacyIntent != null) {
            context.sendBroadcastAsUser(privacyIntent,
                CurrentUserHandle.get(),
                    "com.motorola.mod.permission.MOD_INTERNAL");
        }
        return true;
    }

    public DisplayBinder createStub(Object... args) {
        // args[0] must be a Context; an empty array or another type makes this cast or index
        // throw.
        return new DisplayBinder(this, (Context)args[0]);
    }

    @Override
    public void onConnected(ModDevice device, ModConnection connection) {
        // With no enabled connection, powerMode and fpsNavEcBit keep whatever values they held
        // before.
        if (!hasEnabledConnection()) {
            if (DEBUG) Log.i("ModDisplayService", "Skippng defaults for display, no active one");
            return;
        }

        if (DEBUG) Log.i("ModDisplayService", "Setting defaults for " + connection);
        int defaultPwrMode = 0;
        byte[] configBytes = device.getBuiltinConfigs();
        // Only a byte 5 equal to 1 gives power mode 1; a config of six bytes ending in 1 gives 1,
        // while a shorter array or any other byte gives 0.
        if (configBytes != null && configBytes.length > 5) {
            defaultPwrMode = (configBytes[5] == 1) ? 1 : 0;
        }

        if (configBytes != null && configBytes.length > 3) {
            // The byte is sign-extended, so 0xFF stores -1; an array of three bytes or fewer
            // leaves the previous value.
            fpsNavEcBit = configBytes[3];
        }

        this.setPowerMode(defaultPwrMode);
    }

    @Override
    public void onModEvent(ModDevice device, String action, String devPath) {
        if (DEBUG) Log.d("ModDisplayService", "display syspath: " + devPath + " action: " + action);
        if ("add".equals(action)) {
                sysPath = devPath;
                // Privacy is reset to 0 on both add and remove, and each reset broadcasts privacy
                // OFF.
                setPrivacyMode(0);
        } else if ("remove".equals(action)) {
                sysPath = null;
                setPrivacyMode(0);
        }
    }

    // Read the state from sysfs
    private String readState(){
        String path = getSysPath(stateIndex);
        if (!TextUtils.isEmpty(path)) {
            // Check the value
            try {
                // Only NumberFormatException is caught here; any other failure from the read
                // propagates.
                return Utils.readFile(path);
            } catch (NumberFormatException ex) {
                if (DEBUG) Log.e("ModDisplayService", "Invalid content of " + path);
            }
        }
        return null;
    }

   // Write the notification command
    boolean writeNotification(String notification) {
        // An IOException from the write returns false; every other path returns true.
        String path = getSysPath(notificationIndex);
        if (!TextUtils.isEmpty(path)) {
            try {
                SysfsWriter.write(path, notification);
            } catch (IOException ie) {
                ie.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Appends the file name chosen by index to sysPath; an unknown index returns null. If no "add"
     * has been seen, sysPath is null and the StringBuilder writes the text "null" in its place.
     */
    String getSysPath(int index){
        StringBuilder sb = new StringBuilder();
        sb.append(sysPath);
        switch (index){
            case stateIndex:
                sb.append("/state");
                break;
            case configIndex:
                sb.append("/config");
                break;
            case notificationIndex:
                sb.append("/notification");
                break;
            default:
                return null;
        }
        if (DEBUG) Log.d("ModDisplayService", "Feature Display syspath:" + sb.toString());
        return sb.toString();
    }
}
