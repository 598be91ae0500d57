// Stand-in for UPM's per-plugin PluginLicenseManager. It answers no licence: only a test's own call to setLicense gives it one.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class PluginLicenseManager {
    private PluginLicense license;

    public Option<PluginLicense> getLicense() {
        return Option.option(license);
    }

    public void setLicense(PluginLicense license) {
        this.license = license;
    }
}
