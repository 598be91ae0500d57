// Stand-in for the Atlassian plugin system's PluginController, implemented by the host's plugin registry.
package com.atlassian.plugin;

public interface PluginController {
    void disablePlugin(String key);

    void disablePluginModule(String completeKey);
}
