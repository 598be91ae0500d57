// Stand-in for the Atlassian plugin system's PluginFrameworkWarmRestartedEvent.
package com.atlassian.plugin.event.events;

public class PluginFrameworkWarmRestartedEvent {
}
