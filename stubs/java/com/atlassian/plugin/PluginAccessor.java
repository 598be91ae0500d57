// Stand-in for the Atlassian plugin system's PluginAccessor, implemented by the host's plugin registry.
package com.atlassian.plugin;

import java.util.Collection;

public interface PluginAccessor {
    Plugin getPlugin(String key);

    boolean isPluginEnabled(String key);

    Collection<Plugin> getPlugins();
}
