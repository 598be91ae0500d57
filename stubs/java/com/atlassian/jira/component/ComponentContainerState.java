// Stand-in for Jira's ComponentContainerState: the host reports every phase done once loading is over.
package com.atlassian.jira.component;

public class ComponentContainerState {
    private volatile boolean started;

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isComponentsRegistered() {
        return started;
    }

    public boolean isContainerInitialised() {
        return started;
    }

    public boolean isPluginSystemStarted() {
        return started;
    }

    public boolean isStarted() {
        return started;
    }
}
