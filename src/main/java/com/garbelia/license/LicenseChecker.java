/*
 * Contract for checking a plugin's license: validity, setup state, plugin key and the UPM license.
 */
package com.garbelia.license;

import com.atlassian.upm.api.license.entity.PluginLicense;

public interface LicenseChecker {
    public boolean validateLicense();

    public boolean isLicenseSetup();

    public String getPluginKey();

    public PluginLicense getPluginLicense();
}
