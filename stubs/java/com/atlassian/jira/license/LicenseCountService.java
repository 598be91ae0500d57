// Stand-in for Jira's LicenseCountService: the host's count of active (billable) users, a host setting.
package com.atlassian.jira.license;

public class LicenseCountService {
    private volatile int billableUsers;

    public LicenseCountService(int billableUsers) {
        this.billableUsers = billableUsers;
    }

    public int totalBillableUsers() {
        return billableUsers;
    }

    public void setTotalBillableUsers(int billableUsers) {
        this.billableUsers = billableUsers;
    }
}
