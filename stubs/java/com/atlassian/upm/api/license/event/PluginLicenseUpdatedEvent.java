// Stand-in for UPM's PluginLicenseUpdatedEvent.
package com.atlassian.upm.api.license.event;

public class PluginLicenseUpdatedEvent {
    private final String pluginKey;

    public PluginLicenseUpdatedEvent(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    public String getPluginKey() {
        return pluginKey;
    }
}
