/*
 * Keeps one StateMachineHandler per target id in a map and controls each handler's lifecycle.
 * addTarget creates and starts a handler, removeTarget destroys it and drops it, and stop stops
 * polling on every handler and destroys it. start must run first: it builds the settings utility
 * from the "otalibrary_prefs" preferences and stores the context and env that every new handler
 * receives. The master cloud getter and setter go straight to that settings utility.
 */
package com.motorola.otalibrary.env;

import android.content.Context;
import android.content.SharedPreferences;

import com.motorola.otalibrary.StateMachineHandler;
import com.motorola.otalibrary.settings.OtaSettingsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OTA Target Manager
 *
 * Manages all targets in the system.
 *
 * Each target is identified by its id and gets its own state machine handler.
 * After a target is added, its state is controlled by the individual state
 * machine and events come in to it.
 *
 */
public class OTATargetManager {

    /** List of targets as identified by associated SMHs */
    Map<String, StateMachineHandler> mTargetList = new HashMap<String, StateMachineHandler>();

    /** Application's context and appenv*/
    Context mContext;
    /**
     * Passed to every handler that addTarget creates; stays null until start runs.
     */
    ApplicationEnv mEnv;
    
    /** Settings Utility object */
    OtaSettingsUtil mSettingsUtil;
    
    /**
     * Start service to initiate access to right targets..
     *
     */
    public void start(Context context, ApplicationEnv env) {
        // MODE_PRIVATE keeps the preferences file readable only by this application.
        SharedPreferences settingsPrefs = context.getSharedPreferences("otalibrary_prefs",
                Context.MODE_PRIVATE);
        mSettingsUtil = new OtaSettingsUtil(settingsPrefs);
        // Defaults are written before any handler exists, so every handler built by addTarget sees
        // initialised settings.
        mSettingsUtil.setupDefaults();
        mEnv = env;
        mContext = context;
    }

    /**
     * Stop querying for new information
     *
     */
    public void stop() {
        // Handlers stay in the map after stop, so doesTargetExist and getTarget still report them.
        for (StateMachineHandler stateMachineHandler : mTargetList.values()) {
            stateMachineHandler.stopPoll();
            stateMachineHandler.onDestroy();
        }
    }

    /**
     * Adds a new target.
     *
     * Once added, the target will be maintained by the particular state machine 
     * handler. An existing target is returned as is.
     *
     * @param targetId Identification of target to add
     * @return StateMachine for which items are added
     */
    public StateMachineHandler addTarget(String targetId) {
        // A duplicate id returns the existing handler without calling onStart again, so repeated
        // adds create only one handler per id.
        if (mTargetList.containsKey(targetId)) {
            return mTargetList.get(targetId);
        }

        // Uses the context, env and settings stored by start; before start has run, all three are
        // null.
        mTargetList.put(targetId, new StateMachineHandler(targetId, mContext, mEnv, mSettingsUtil));
        // onStart runs once, right after the handler is stored, so the handler is already
        // reachable by id while it starts.
        mTargetList.get(targetId).onStart();

        return mTargetList.get(targetId);
    }

    /**
     * Remove the target from the list
     *
     * @param targetId Target to remove from system.
     *
     */
    public void removeTarget(String targetId) {
        if (mTargetList.containsKey(targetId)) {
            // onDestroy runs before the entry is dropped; an unknown id is ignored.
            mTargetList.get(targetId).onDestroy();
            mTargetList.remove(targetId);
        }
    }
    
    /**
     * Check to determine if target exists in the list
     *
     * @param targetId Target to look up.
     * @return true if it exists, false if not
     *
     */
    public boolean doesTargetExist(String targetId) {
        return mTargetList.containsKey(targetId);
    }

    /**
     * Obtain the SMH for the target.
     *
     * @param targetId Target to locate in targetList
     * @return SMH if it exists. Null if not in
     *
     */
    public StateMachineHandler getTarget(String targetId) {
        if (mTargetList.containsKey(targetId)) {
            return mTargetList.get(targetId);
        }
        return null;
    }
    
    /**
     * Obtain the ids of all targets.
     *
     * @return a new list with the ids of all targets, empty if there are none
     *
     */
    public List<String> getTargets() {
        // Returns a copy, so callers can change it without touching the map. Order follows HashMap
        // iteration, not insertion order.
        List<String> importedList = new ArrayList<String>();
        
        if (mTargetList != null && !mTargetList.isEmpty()) {
            importedList.addAll(mTargetList.keySet());
        }
        return importedList;
    }
    
    /**
     * Obtain the whether target map is empty or not
     *
     * @return true if no targets are in the list
     *
     */
    public boolean isListEmpty() {
        return mTargetList.isEmpty();
    }
    
    /**
     * Set master Cloud url.
     * 
     * @param url the master cloud url
     */
    public void setMasterCloud(String url) {
        // Requires start to have run, because mSettingsUtil is assigned there.
        mSettingsUtil.setMasterCloud(url);
    }
    
    /**
     * Get master Cloud url.
     * 
     * @return master cloud url
     */
    public String getMasterCloud() {
        return mSettingsUtil.getMasterCloud();
    }
}
