/*
 * Maps context strings to one plugin instance per context, built when the class loads; the keys
 * come from ContextType values, so they are lowercase.
 */
package com.motorola.otalibrary.shared.context;

import com.google.common.collect.ImmutableMap;
import com.motorola.otalibrary.shared.context.accessory.AccessoryContextPlugin;
import com.motorola.otalibrary.shared.context.ota.OtaContextPlugin;

import java.util.Map;

public class ContextPlugins {

    /**
     * Keys are "accessory" and "ota", and each lookup of a key returns the same instance every
     * time.
     */
    private static Map<String, ContextPlugin> registeredPlugins = ImmutableMap.of(ContextType.ACCESSORY.value(), new AccessoryContextPlugin(), ContextType.OTA.value(),
            new OtaContextPlugin());

    /**
     * Returns null for any string not among the keys, including "unknown" and differently cased
     * names.
     */
    public static ContextPlugin get(final String contextValue) {
        return registeredPlugins.get(contextValue);
    }

}
