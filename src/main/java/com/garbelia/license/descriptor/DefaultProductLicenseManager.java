/*
 * Lazily creates the provider list on first access and then returns that same list, so callers
 * fill it by adding to what they get back.
 */
package com.garbelia.license.descriptor;

import com.garbelia.license.provider.ProductInfoProvider;

import java.util.ArrayList;
import java.util.List;

public class DefaultProductLicenseManager implements ProductLicenseManager {

    private List<ProductInfoProvider> productInfoProviders;

    @Override
    public List<ProductInfoProvider> getProductInfoProviders() {
        if(null == productInfoProviders){
            productInfoProviders = new ArrayList<ProductInfoProvider>();
        }
        return productInfoProviders;
    }
}
