// Stand-in for Atlassian extras' LicenseManager: only what compiles the kit's JiraLicenseServiceProxy.
package com.atlassian.extras.api;

import com.atlassian.extras.api.jira.JiraLicense;

public interface LicenseManager {
    JiraLicense getLicense(String licenseString);
}
