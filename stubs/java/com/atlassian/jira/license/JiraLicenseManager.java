// Stand-in for Jira's JiraLicenseManager: answers the host's Jira licence for the applications it covers.
package com.atlassian.jira.license;

import com.atlassian.application.api.ApplicationKey;

import io.atlassian.fugue.Option;

public class JiraLicenseManager {
    private volatile LicenseDetails license;

    public JiraLicenseManager(LicenseDetails license) {
        this.license = license;
    }

    public Option<LicenseDetails> getLicense(ApplicationKey key) {
        LicenseDetails current = license;
        return current != null && current.getLicensedApplications().getKeys().contains(key) ? Option.some(current) : Option.none();
    }

    public void setLicense(LicenseDetails license) {
        this.license = license;
    }
}
