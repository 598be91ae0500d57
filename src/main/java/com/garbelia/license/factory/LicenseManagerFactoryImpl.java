/*
 * Hands out one license plugin manager per product, taken from a shared LicenseManagerDirectory
 * and built anew only when none is found or a refresh is asked for. The two shorter overloads
 * chain into the three-argument one with refresh false and a null checker name. The plugin
 * controller and accessor stored here are passed into every JiraProductLicenseManager that gets
 * built.
 */
package com.garbelia.license.factory;

import com.garbelia.license.ao.service.ProductLicenseService;
import com.garbelia.license.directory.LicenseManagerDirectory;
import com.garbelia.license.jira.LicenseCountProxy;
import com.garbelia.license.manager.JiraProductLicenseManager;
import com.garbelia.license.manager.LicensePluginManager;
import com.garbelia.license.provider.ProductInfoProvider;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;

public class LicenseManagerFactoryImpl implements LicenseManagerFactory {

    /**
     * These two fields are static, so each new factory overwrites the values that every instance
     * passes to new managers.
     */
    private static PluginController pluginController;
    private static PluginAccessor pluginAccessor;
    private LicenseManagerDirectory licenseManagerDirectory;
    private final ProductLicenseService productLicenseService;
    private final LicenseCountProxy licenseCountProxy;

    public LicenseManagerFactoryImpl(
            final PluginController _pluginController,
            final PluginAccessor _pluginAccessor,
            final BuildUtilsInfo _buildUtilsInfo,
            final LicenseManagerDirectory _licenseManagerDirectory,
            final ProductLicenseService _productLicenseService,
            final LicenseCountProxy _licenseCountProxy) {
        pluginController = _pluginController;
        pluginAccessor = _pluginAccessor;
        this.licenseCountProxy = _licenseCountProxy;
        this.licenseManagerDirectory = _licenseManagerDirectory;
        productLicenseService = _productLicenseService;
    }

    public LicensePluginManager getLicenseManager(final ProductInfoProvider _productInfoProvider) {
        return getLicenseManager(_productInfoProvider, false);
    }

    public LicensePluginManager getLicenseManager(final ProductInfoProvider _productInfoProvider, final boolean _refresh) {
        return getLicenseManager(_productInfoProvider, null, _refresh);
    }

    public LicensePluginManager getLicenseManager(final ProductInfoProvider _productInfoProvider,
            final String _upmLicenseChecker, final boolean _refresh) {

        // With refresh false a cached manager is returned as is, and the checker name given in
        // this call is then ignored.
        LicensePluginManager licenseManager = licenseManagerDirectory.getLicenseManager(_productInfoProvider);
        // A refresh builds a replacement even when a manager is already cached.
        if (licenseManager == null || _refresh) {
            licenseManager = new JiraProductLicenseManager(pluginAccessor, pluginController, productLicenseService,
                    _productInfoProvider, _upmLicenseChecker, licenseManagerDirectory, licenseCountProxy);
            // Registering the new manager lets the directory lookup above find it on later calls.
            licenseManagerDirectory.addLicenseManager(licenseManager);
        }
        return licenseManager;
    }
}
