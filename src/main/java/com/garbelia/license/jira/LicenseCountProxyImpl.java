/*
 * Reports active users as Jira's total billable user count, asking the injected
 * LicenseCountService on every call with no caching.
 */
package com.garbelia.license.jira;

import com.atlassian.jira.license.LicenseCountService;

public class LicenseCountProxyImpl implements LicenseCountProxy {

    private final LicenseCountService licenseCountService;

    public LicenseCountProxyImpl(final LicenseCountService _licenseCountService) {
        this.licenseCountService = _licenseCountService;
    }

    public int getActiveUserCount() {
        int activeUserCount = -1;
        activeUserCount = licenseCountService.totalBillableUsers();
        return activeUserCount;
    }
}
