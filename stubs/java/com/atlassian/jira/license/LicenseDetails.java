// Stand-in for Jira's LicenseDetails: the host's own Jira licence.
package com.atlassian.jira.license;

import com.atlassian.extras.api.LicenseType;

public interface LicenseDetails {
    LicenseType getLicenseType();

    LicensedApplications getLicensedApplications();

    boolean isUnlimitedNumberOfUsers();

    String getLicenseString();
}
