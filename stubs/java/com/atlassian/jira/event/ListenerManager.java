// Stand-in for Jira's ListenerManager.
package com.atlassian.jira.event;

public interface ListenerManager {
    void refresh();
}
