/*
 * Declares three overloads for getting a license plugin manager for a product, with an optional
 * forced refresh and an optional license checker name.
 */
package com.garbelia.license.factory;

import com.garbelia.license.manager.LicensePluginManager;
import com.garbelia.license.provider.ProductInfoProvider;

public interface LicenseManagerFactory {

    public LicensePluginManager getLicenseManager(ProductInfoProvider _productInfoProvider);

    public LicensePluginManager getLicenseManager(ProductInfoProvider _productInfoProvider, boolean _refresh);

    public LicensePluginManager getLicenseManager(ProductInfoProvider _productInfoProvider, String _upmLicenseChecker, boolean _refresh);
}
