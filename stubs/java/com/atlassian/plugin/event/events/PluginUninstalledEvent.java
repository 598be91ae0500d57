// Stand-in for the Atlassian plugin system's PluginUninstalledEvent.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginUninstalledEvent {
    private final Plugin plugin;

    public PluginUninstalledEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
