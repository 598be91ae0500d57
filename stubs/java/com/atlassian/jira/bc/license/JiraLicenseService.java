// Stand-in for Jira's JiraLicenseService: the host's server id, a host setting.
package com.atlassian.jira.bc.license;

public class JiraLicenseService {
    private final String serverId;

    public JiraLicenseService(String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }
}
