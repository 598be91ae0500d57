// Stand-in for the Atlassian plugin system's PluginFrameworkStartedEvent.
package com.atlassian.plugin.event.events;

public class PluginFrameworkStartedEvent {
}
