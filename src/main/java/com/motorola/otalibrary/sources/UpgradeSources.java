/*
 * Keeps one upgrade source per type, built once in the constructor from the shared handler,
 * environment and settings, and lets callers look them up, initialize them together and drop them.
 */
package com.motorola.otalibrary.sources;

import com.motorola.otalibrary.StateMachineHandler;
import com.motorola.otalibrary.env.ApplicationEnv;
import com.motorola.otalibrary.settings.OtaSettingsUtil;
import com.motorola.otalibrary.sources.upgrade.OtaUpgradeSource;
import com.motorola.otalibrary.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UpgradeSources {
    private final Map<UpgradeSourceType, UpgradeSource> sources = new HashMap<UpgradeSourceType, UpgradeSource>();

    public UpgradeSources(StateMachineHandler handler, ApplicationEnv env, OtaSettingsUtil otaSettings){
        OtaUpgradeSource otaUpdates = new OtaUpgradeSource(handler, env, otaSettings);

        sources.put(UpgradeSourceType.upgrade, otaUpdates);
    }

    public UpgradeSource getUpgradeSource(UpgradeSourceType type) {
        // Returns null for a type with no registered source, including every type after
        // releasePlugins.
        return sources.get(type);
    }

    public void initializePlugins(List<ApplicationEnv.Database.Descriptor> list) {
        for(UpgradeSource source: sources.values()){
            source.plugin_init(list);
        }
    }

    public void releasePlugins() {
        Logger.info("OtaLibrary", "UpgradeSources.releasePlugins: clearing plugins");
        // Afterwards the map stays empty, so initializePlugins visits nothing.
        sources.clear();
    }
}
