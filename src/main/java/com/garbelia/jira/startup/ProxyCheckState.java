package com.garbelia.jira.startup;

/**
 * Startup probe for the plugin framework; it always reports the framework as started.
 */
public class ProxyCheckState {
    public static boolean isPluginFrameworkStarted() {
        return true;
    }

}
