/*
 * Supplies a product's name, key and module keys.
 */
package com.garbelia.license.provider;

import java.util.Collection;

public interface ProductDetailsProvider {

    String getProductName();

    String getProductKey();

    Collection<String> getProductModuleKeys();

}
