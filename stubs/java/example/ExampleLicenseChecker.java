// Example product plugin (the caller's part): checks its Marketplace licence through UPM's licence manager.
package example;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.garbelia.license.LicenseChecker;

import java.util.Date;

import org.joda.time.DateTime;

public class ExampleLicenseChecker implements LicenseChecker {
    public static final String PLUGIN_KEY = "example.product";

    private final PluginLicenseManager pluginLicenseManager;

    public ExampleLicenseChecker(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public boolean validateLicense() {
        PluginLicense license = getPluginLicense();
        if (license == null) {
            return false;
        }
        // Only the end date is checked; UPM's PluginLicense also has isValid and getError, which
        // this stub lacks.
        Option<DateTime> expiry = license.getExpiryDate();
        return !expiry.isDefined() || expiry.get().toDate().after(new Date());
    }

    @Override
    public boolean isLicenseSetup() {
        return getPluginLicense() != null;
    }

    @Override
    public String getPluginKey() {
        return PLUGIN_KEY;
    }

    @Override
    public PluginLicense getPluginLicense() {
        Option<PluginLicense> license = pluginLicenseManager.getLicense();
        return license.isDefined() ? license.get() : null;
    }
}
