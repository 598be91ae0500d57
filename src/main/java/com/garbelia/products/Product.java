package com.garbelia.products;

import java.util.List;

/**
 * A product plugin: its key, the plugin keys it licenses and its licence checks.
 */
public interface Product {

    String getPluginKey();

    List<String> getLicensedPluginKeys();

    /**
     * Each check comes in two forms, with a verbose flag and without one.
     */
    boolean isLicenseValid(boolean _verbose);

    boolean isLicenseValid();

    boolean isLicenseInstalled(boolean _verbose);

    boolean isLicenseInstalled();

    boolean isLicenseSetup(boolean _verbose);

    boolean isLicenseSetup();
}
