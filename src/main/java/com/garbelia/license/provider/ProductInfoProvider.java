/*
 * Declares the key store, alias, password and product data that license code reads, plus a Builder
 * that creates providers in private or public mode. The class-based builders construct the given
 * class reflectively, passing the mode string to its single-String constructor. The details-based
 * builder creates GarbeliaProductInfoProvider directly in private mode.
 */
package com.garbelia.license.provider;

import com.garbelia.products.GarbeliaProductInfoProvider;
import com.garbelia.products.IPluginInfos;

import java.lang.reflect.Constructor;
import java.util.Map;

@SuppressWarnings("rawtypes")
public interface ProductInfoProvider {

    /**
     * Mode strings handed to implementation constructors by the Builder.
     */
    public final static String PUBLIC = "public";
    public final static String PRIVATE = "private";

    String getStorePwd();
    String getAlias();
    String getPrivateAlias();
    String getPublicAlias();
    String getKeyPwd();
    String getKeyPwdForCipher();

    String getProductName();

    String getProductKey();

    Map<String, IPluginInfos> getProductModules();

    String getKeyStorePath();
    String getKeyStoreName();

    String getPrivateKeyStoreName();
    String getPublicKeyStoreName();


    final static class Builder {

        public static ProductInfoProvider getPrivateProductInfoProvider(final Class _productInfoProviderClass) {
            return getProductInfoProvider(_productInfoProviderClass, PRIVATE);
        }

        public static ProductInfoProvider getPrivateProductInfoProvider(final ProductDetailsProvider _productDetailsProvider) {

            // Unlike the class-based builders, this one constructs GarbeliaProductInfoProvider
            // directly, with no reflection.
            GarbeliaProductInfoProvider ppip = new GarbeliaProductInfoProvider(_productDetailsProvider, PRIVATE);
            return ppip;
        }

        public static ProductInfoProvider getPublicProductInfoProvider(final Class _productInfoProviderClass) {
            return getProductInfoProvider(_productInfoProviderClass, PUBLIC);
        }

        /**
         * Requires a public constructor taking exactly one String, since getConstructor finds only
         * public ones. Any failure returns null after printing the stack trace, so callers must
         * check for null. Failures include a missing constructor, a throwing constructor, or a
         * class not implementing this interface, which raises ClassCastException.
         */
        private static ProductInfoProvider getProductInfoProvider(final Class productInfoProviderClass, final String _mode) {

            ProductInfoProvider productInfoProvider = null;
            try {

                Constructor constructor = productInfoProviderClass.getConstructor(new Class[] {String.class});
                Object pipc = constructor.newInstance(_mode);
                productInfoProvider = (ProductInfoProvider)pipc;
            } catch (Exception e) {
                e.printStackTrace();
            }


            return productInfoProvider;
        }

    }

}
