package com.garbelia.jira.startup;

/**
 * Startup probe for the plugin framework; the shown body always reports it as started.
 */
public class ProxyCheckState {
    public static boolean isPluginFrameworkStarted() {
        boolean isStarted = true;
        return isStarted;
    }

}
