// Stand-in for UPM's PluginLicense: the Marketplace licence of one plugin, as UPM reports it.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

public interface PluginLicense {
    String getPluginKey();

    String getPluginName();

    String getDescription();

    String getRawLicense();

    Organization getOrganization();

    Iterable<Contact> getContacts();

    Option<Partner> getPartner();

    DateTime getCreationDate();

    DateTime getPurchaseDate();

    Option<DateTime> getExpiryDate();

    Option<DateTime> getMaintenanceExpiryDate();

    boolean isEvaluation();

    LicenseType getLicenseType();
}
