// Stand-in for Jira's LicensedApplications: the user limit of each licensed application.
package com.atlassian.jira.license;

import com.atlassian.application.api.ApplicationKey;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LicensedApplications {
    private final Map<ApplicationKey, Integer> userLimits = new LinkedHashMap<ApplicationKey, Integer>();

    /**
     * Holds one application only; Jira's LicensedApplications is an interface.
     */
    public LicensedApplications(ApplicationKey key, int userLimit) {
        userLimits.put(key, userLimit);
    }

    public Set<ApplicationKey> getKeys() {
        return userLimits.keySet();
    }

    public int getUserLimit(ApplicationKey key) {
        return userLimits.getOrDefault(key, 0);
    }
}
