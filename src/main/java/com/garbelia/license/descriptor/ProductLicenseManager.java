/*
 * Declares access to the list of product info providers a manager holds.
 */
package com.garbelia.license.descriptor;

import com.garbelia.license.provider.ProductInfoProvider;

import java.util.List;

public interface ProductLicenseManager {

    public List<ProductInfoProvider> getProductInfoProviders();
}
