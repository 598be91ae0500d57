// Stand-in for Jira's ComponentAccessor, reading the host's component registry.
package com.atlassian.jira.component;

import com.atlassian.jira.component.pico.ComponentManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.jira.event.ListenerManager;

public class ComponentAccessor {
    public static <T> T getComponent(Class<T> type) {
        return ComponentManager.getInstance().getComponent(type);
    }

    public static <T> T getComponentOfType(Class<T> type) {
        return getComponent(type);
    }

    /**
     * This reads the same registry as getComponent; Jira looks this up among the services that
     * plugins publish through OSGi.
     */
    public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
        return getComponent(type);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }

    public static ServiceManager getServiceManager() {
        return getComponent(ServiceManager.class);
    }

    public static ListenerManager getListenerManager() {
        return getComponent(ListenerManager.class);
    }
}
