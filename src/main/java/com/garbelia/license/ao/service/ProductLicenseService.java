package com.garbelia.license.ao.service;

import static com.garbelia.license.ao.ProductLicense.ID;
import static com.garbelia.license.ao.ProductLicense.LICENSE_CONTROLLER;
import static com.garbelia.license.ao.ProductLicense.LICENSE_KEY;
import static com.garbelia.license.ao.ProductLicense.PRODUCT_KEY;
import static com.google.common.base.Preconditions.checkNotNull;
import static net.java.ao.Query.select;

import com.garbelia.license.ao.ProductLicense;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.collect.Lists;

import java.util.Collection;

import net.java.ao.DBParam;

/**
 * Service to manage ProductLicense through AO
 */
public class ProductLicenseService {
    /**
     * Never null after construction; the constructor rejects a null ActiveObjects with a
     * NullPointerException.
     */
    private final ActiveObjects ao;

    /**
     * Constructor.
     *
     * @param _ao the AO
     */
    public ProductLicenseService(ActiveObjects _ao) {
        ao = checkNotNull(_ao);
    }

    /**
     * @param _productKey prod key
     * @param _licenseController license controller
     * @param _licenseKey license key
     */
    public ProductLicense createProductLicense(String _productKey, String _licenseController, String _licenseKey) {
        // The ID column is left to auto-increment, and the validation key stays unset until a
        // later update.
        ProductLicense productLicense = ao.create(ProductLicense.class, new DBParam(PRODUCT_KEY, _productKey), new DBParam(LICENSE_KEY,
                _licenseKey), new DBParam(LICENSE_CONTROLLER, _licenseController));
        return productLicense;
    }

    /**
     * Sync product license fields with database
     *
     * @param _productLicense
     * @return ProductLicense
     */
    public ProductLicense updateProductLicense(ProductLicense _productLicense) {
        // Reloads the stored row by id, so an entity with no matching row is not re-created; null
        // is returned instead.
        ProductLicense productLicense = getProductLicense(_productLicense.getId());
        if (productLicense != null) {
            productLicense.setProductKey(_productLicense.getProductKey());
            productLicense.setLicenseKey(_productLicense.getLicenseKey());
            productLicense.setLicenseController(_productLicense.getLicenseController());
            productLicense.setValidationKey(_productLicense.getValidationKey());
            productLicense.setLicenseKey(_productLicense.getLicenseKey());

            // Nothing is written until save(); all copied fields are persisted together.
            productLicense.save();
        }
        return productLicense;
    }

    /**
     * Delete product license
     *
     * @param _productLicense
     */
    public void deleteProductLicense(ProductLicense _productLicense) {
        // A null entity is ignored rather than passed to delete.
        if (_productLicense != null) {
            ao.delete(_productLicense);
        }
    }

    public ProductLicense getProductLicense(String _productKey) {
        return getProductLicense(_productKey, ProductLicense.GARBELIA_LICENSE_CONTROLLER);
    }

    /**
     * When several rows share the same product key and controller, the first row returned by the
     * query wins; no ordering is applied here.
     */
    public ProductLicense getProductLicense(String _productKey, String _licenseController) {

        ProductLicense[] productLicenses = ao.find(ProductLicense.class, select().where(PRODUCT_KEY + " = ? and " + LICENSE_CONTROLLER
                + " = ? ", _productKey, _licenseController));
        // Returns null, not an empty result, when no row matches.
        if (productLicenses != null && productLicenses.length != 0) {
            return productLicenses[0];
        }
        return null;
    }

    /**
     * Retrieves the product license
     *
     * @param _id the id
     * @return the product license or null if not found
     */
    public ProductLicense getProductLicense(Long _id) {
        ProductLicense[] productLicenses = ao.find(ProductLicense.class, select().where(ID + "= ?", _id));
        if (productLicenses != null && productLicenses.length != 0) {
            return productLicenses[0];
        }
        return null;
    }

    /**
     * @param _productKey the product key
     * @return the product licenses of that key, or null if there are none
     */
    public Collection<ProductLicense> getProductLicenses(String _productKey) {
        // Ordered by ID so callers see rows in creation order; an empty match yields null, not an
        // empty collection.
        ProductLicense[] productLicenses = ao.find(ProductLicense.class, select().where(PRODUCT_KEY + "= ?", _productKey).order(ID));
        if (productLicenses != null && productLicenses.length != 0) {
            return Lists.newArrayList(productLicenses);
        }
        return null;
    }

}
