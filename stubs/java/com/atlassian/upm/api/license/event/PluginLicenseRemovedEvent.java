// Stand-in for UPM's PluginLicenseRemovedEvent.
package com.atlassian.upm.api.license.event;

public class PluginLicenseRemovedEvent {
    private final String pluginKey;

    public PluginLicenseRemovedEvent(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    public String getPluginKey() {
        return pluginKey;
    }
}
