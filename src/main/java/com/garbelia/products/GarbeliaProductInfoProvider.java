/*
 * Adapts a ProductDetailsProvider into a product info provider. Name, key and plugin keys are read
 * from the details provider on every call. The product infos are built once, on first request,
 * with one PluginInfos added per module key. The mode string goes unchanged to the superclass.
 */
package com.garbelia.products;

import com.garbelia.license.content.PluginInfos;
import com.garbelia.license.provider.ProductDetailsProvider;

import java.util.Collection;

/**
 * Product info provider built from a ProductDetailsProvider: name, key and module keys come from
 * it, with one PluginInfos per module key.
 */
public class GarbeliaProductInfoProvider extends AbstractGarbeliaProductInfoProvider {

    private final ProductDetailsProvider productDetailsProvider;

    private AbstractProductInfos productInfos;

    /**
     * The constructor only stores the details provider, so a null one is accepted here and fails
     * only when a getter dereferences it.
     */
    public GarbeliaProductInfoProvider(ProductDetailsProvider _productDetailsProvider, String _mode) {
        super(_mode);
        this.productDetailsProvider = _productDetailsProvider;
    }

    @Override
    public String getProductName() {
        return productDetailsProvider.getProductName();
    }

    @Override
    public String getProductKey() {
        return productDetailsProvider.getProductKey();
    }

    @Override
    protected Collection<String> getPluginsKeys() {
        return productDetailsProvider.getProductModuleKeys();
    }

    @Override
    protected AbstractProductInfos getProductInfos() {
        // Cached after the first call. The module keys are read when the anonymous infos run init,
        // not when this provider is constructed.
        if (null == productInfos) {
            productInfos = new AbstractProductInfos() {
                @Override
                protected void init() {
                    for (String pluginKey : getPluginsKeys()) {
                        addProductModules(new PluginInfos(pluginKey));
                    }
                }
            };
        }
        return productInfos;
    }
}
