/*
 * Maps stored product licenses through Active Objects, one row each, with ID as the auto-increment
 * primary key. The getter and setter pairs define the columns, and the string constants name them
 * for DBParam creation and where-clauses. The license and validation keys may be null and have
 * unlimited length.
 */
package com.garbelia.license.ao;

import javax.annotation.Nullable;

import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;

/**
 * Active Object storing data about product licenses.
 *
 * @see com.atlassian.upm.api.license.entity.PluginLicense
 */
public interface ProductLicense extends RawEntity<Long> {
    //license controller values
    public static final String UPM_LICENSE_CONTROLLER = "UPM";
    /**
     * Default controller used by ProductLicenseService's lookup that takes only a product key.
     */
    public static final String GARBELIA_LICENSE_CONTROLLER = "ALK";

    //constants for the database column names
    public static final String ID = "ID";
    /**
     * ProductLicenseService writes these names into DBParam and raw where-clause text, so a
     * renamed column must be changed here as well.
     */
    public static final String PRODUCT_KEY = "PRODUCT_KEY";
    public static final String LICENSE_KEY = "LICENSE_KEY";
    public static final String LICENSE_CONTROLLER = "LICENSE_CONTROLLER";
    public static final String VALIDATION_KEY = "VALIDATION_KEY";

    /*
     * ID key is auto-generated identifier.
     */
    @AutoIncrement
    @NotNull
    @PrimaryKey(ID)
    long getId();

    void setId(long pId);

    String getLicenseController();

    void setLicenseController(String pLicenseController);

    @Nullable
    @StringLength(StringLength.UNLIMITED)
    String getValidationKey();

    void setValidationKey(String pValidationKey);

    String getProductKey();

    void setProductKey(String pProductKey);

    @Nullable
    @StringLength(StringLength.UNLIMITED)
    String getLicenseKey();

    void setLicenseKey(String pLicenseKey);
}
