// Stand-in for Jira's ServiceManager.
package com.atlassian.jira.service;

public interface ServiceManager {
    void refreshAll();
}
