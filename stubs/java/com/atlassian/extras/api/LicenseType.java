// Stand-in for Atlassian extras' LicenseType: the kinds of Jira licence.
package com.atlassian.extras.api;

public enum LicenseType {
    ACADEMIC, COMMERCIAL, COMMUNITY, DEMONSTRATION, DEVELOPER, OPEN_SOURCE, PERSONAL, STARTER
}
