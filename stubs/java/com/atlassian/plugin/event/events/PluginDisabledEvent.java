// Stand-in for the Atlassian plugin system's PluginDisabledEvent.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginDisabledEvent {
    private final Plugin plugin;

    public PluginDisabledEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
