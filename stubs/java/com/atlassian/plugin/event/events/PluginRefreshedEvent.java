// Stand-in for the Atlassian plugin system's PluginRefreshedEvent.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginRefreshedEvent {
    private final Plugin plugin;

    public PluginRefreshedEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
