// Stand-in for Jira's ApplicationUser: one of the host's users, with whether it is a system administrator.
package com.atlassian.jira.user;

public class ApplicationUser {
    private final String name;
    private final boolean systemAdministrator;

    public ApplicationUser(String name, boolean systemAdministrator) {
        this.name = name;
        this.systemAdministrator = systemAdministrator;
    }

    public String getName() {
        return name;
    }

    public boolean isSystemAdministrator() {
        return systemAdministrator;
    }
}
