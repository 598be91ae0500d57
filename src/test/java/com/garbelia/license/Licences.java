/*
 * Test fixtures that build licences in code. content makes a legacy LicenseContent whose extra map
 * carries licence type, maintenance end and server id. upm makes an anonymous UPM PluginLicense
 * whose raw text, evaluation flag and expiry come from the caller. give installs a licence in UPM
 * and makes the manager read it.
 */
package com.garbelia.license;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.Contact;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.Organization;
import com.atlassian.upm.api.license.entity.Partner;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.garbelia.license.manager.JiraProductLicenseManager;

import de.schlichtherle.license.LicenseContent;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Host;

import org.joda.time.DateTime;

/**
 * Licences the tests build themselves: legacy licence contents and UPM plugin licences.
 */
public class Licences {

    public static Date daysFromNow(int days) {
        // The multiplier is a long, so 30 days gives 2,592,000,000 ms, which is beyond the int
        // maximum of 2,147,483,647, without overflow. Negative days give a past date.
        return new Date(System.currentTimeMillis() + days * 86400000L);
    }

    public static LicenseContent content(String type, String consumerType, int consumers, Date maintenanceEnd, String serverId) {
        Map<String, Object> extra = new HashMap<String, Object>();
        extra.put("licenseType", type);
        extra.put("maintenanceEndDate", maintenanceEnd);
        extra.put("sid", serverId);
        LicenseContent content = new LicenseContent();
        content.setConsumerType(consumerType);
        content.setConsumerAmount(consumers);
        // The type, maintenance end and server id travel only in the extra map; consumer type and
        // amount are set directly.
        content.setExtra(extra);
        return content;
    }

    /** UPM gets the licence; the manager reads it, so the directory stores it. */
    public static void give(Host host, JiraProductLicenseManager manager, PluginLicense licence) {
        // UPM must hold the licence before the manager reads it; the read's result is ignored, as
        // only its storing side effect matters.
        host.getComponent(PluginLicenseManager.class).setLicense(licence);
        manager.getPluginLicense();
    }

    /** A UPM licence of the plugin; no expiry when expiry is null. */
    public static PluginLicense upm(String pluginKey, String rawLicense, boolean evaluation, Date expiry) {
        return new PluginLicense() {
            public String getPluginKey() {
                return pluginKey;
            }

            public String getPluginName() {
                return pluginKey;
            }

            public String getDescription() {
                return "Licence of " + pluginKey;
            }

            public String getRawLicense() {
                return rawLicense;
            }

            public Organization getOrganization() {
                // Organization and Contact are written as lambdas, which Java allows only because
                // each has a single abstract method.
                return () -> "Customer";
            }

            public Iterable<Contact> getContacts() {
                return List.<Contact>of(() -> "admin@customer.test");
            }

            public Option<Partner> getPartner() {
                return Option.none();
            }

            public DateTime getCreationDate() {
                // Creation and purchase are both one day in the past, whatever the expiry.
                return new DateTime(daysFromNow(-1));
            }

            public DateTime getPurchaseDate() {
                return new DateTime(daysFromNow(-1));
            }

            public Option<DateTime> getExpiryDate() {
                // A null expiry becomes Option.none(), meaning no expiry date.
                return Option.option(expiry == null ? null : new DateTime(expiry));
            }

            public Option<DateTime> getMaintenanceExpiryDate() {
                // Maintenance expiry mirrors the expiry, so a test sets both with one date.
                return getExpiryDate();
            }

            public boolean isEvaluation() {
                return evaluation;
            }

            public LicenseType getLicenseType() {
                // The type is always commercial; evaluation is told only by the evaluation flag.
                return LicenseType.COMMERCIAL;
            }
        };
    }
}
