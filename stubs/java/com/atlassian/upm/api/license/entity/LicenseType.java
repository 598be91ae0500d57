// Stand-in for UPM's LicenseType.
package com.atlassian.upm.api.license.entity;

public enum LicenseType {
    ACADEMIC, COMMERCIAL, COMMUNITY, DEMONSTRATION, DEVELOPER, OPEN_SOURCE, PERSONAL, STARTER
}
