// Stand-in for Jira's DefaultLicenseDetails: a licence type and its applications with their user limits (-1: unlimited).
package com.atlassian.jira.license;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.extras.api.LicenseType;

public class DefaultLicenseDetails implements LicenseDetails {
    private final LicenseType licenseType;
    private final LicensedApplications licensedApplications;
    private final String licenseString;

    public DefaultLicenseDetails(LicenseType licenseType, LicensedApplications licensedApplications, String licenseString) {
        this.licenseType = licenseType;
        this.licensedApplications = licensedApplications;
        this.licenseString = licenseString;
    }

    @Override
    public LicenseType getLicenseType() {
        return licenseType;
    }

    @Override
    public LicensedApplications getLicensedApplications() {
        return licensedApplications;
    }

    @Override
    public boolean isUnlimitedNumberOfUsers() {
        for (ApplicationKey key : licensedApplications.getKeys()) {
            if (licensedApplications.getUserLimit(key) >= 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getLicenseString() {
        return licenseString;
    }
}
