/*
 * Follows a UPM licence through the example product's manager. Reading it stores a UPM row with
 * the raw licence and a validation key, and LicenseDetails report it as an evaluation validated by
 * UPM. Evaluation licences are counted until the sixth is refused as abused usage. A later
 * commercial licence without expiry is accepted again.
 */
package com.garbelia.license.directory;

import static com.garbelia.license.Licences.daysFromNow;
import static com.garbelia.license.Licences.give;
import static com.garbelia.license.Licences.upm;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.garbelia.license.ao.ProductLicense;
import com.garbelia.license.ao.service.ProductLicenseService;
import com.garbelia.license.descriptor.LicenseDetails;
import com.garbelia.license.manager.JiraProductLicenseManager;

import java.util.Date;
import java.util.List;

import host.Host;

import org.junit.jupiter.api.Test;

class UpmLicenceTest {

    @Test
    void upmLicenceIsStoredWithAValidationKeyThatCountsEvaluations() throws Exception {
        Host host = new Host();
        host.start("atlassian-plugin.xml", "example/atlassian-plugin.xml");
        LicenseManagerDirectory directory = host.getComponent(LicenseManagerDirectory.class);
        JiraProductLicenseManager manager = (JiraProductLicenseManager) directory.getLicenseManager("example.product");
        ProductLicenseService service = host.getPluginComponent("com.garbelia.license", ProductLicenseService.class);
        PluginLicenseManager upm = host.getComponent(PluginLicenseManager.class);

        // UPM holds nothing yet, so the manager returns null.
        assertNull(manager.getPluginLicense());
        Date expiry = daysFromNow(20);
        PluginLicense evaluation = upm("example.product", "raw-1", true, expiry);
        upm.setLicense(evaluation);
        // The manager returns the same UPM object, and this read alone writes the row checked
        // below.
        assertSame(evaluation, manager.getPluginLicense());
        ProductLicense row = service.getProductLicense("example.product", ProductLicense.UPM_LICENSE_CONTROLLER);
        assertEquals("raw-1", row.getLicenseKey());
        assertNotNull(row.getValidationKey());

        LicenseDetails details = new LicenseDetails(manager, List.of());
        assertTrue(details.isValidatedByUPM());
        assertTrue(details.isEvaluation());
        assertEquals(expiry, details.getExpiryDate());
        // The UPM notice is reported through the warning collection's error messages.
        assertTrue(details.getWarningCollection().getErrorMessages().contains("example.product is licensed by UPM."));

        // raw-1, read above, and raw-2 to raw-5 make five distinct evaluation licences, all
        // accepted.
        for (int licence = 2; licence <= 5; licence++) {
            give(host, manager, upm("example.product", "raw-" + licence, true, expiry));
            assertTrue(manager.isValidProductLicense(new SimpleErrorCollection()));
        }
        give(host, manager, upm("example.product", "raw-6", true, expiry));
        ErrorCollection errors = new SimpleErrorCollection();
        // The sixth evaluation, raw-6, is refused with exactly one message key.
        assertFalse(manager.isValidProductLicense(errors));
        assertEquals(List.of("alk.msg.error.product.upm.license.abused.usage"), errors.getErrorMessages());
        // The refusal also puts the details status in error.
        assertEquals("licenseInError", new LicenseDetails(manager, List.of()).getStatus());

        give(host, manager, upm("example.product", "raw-7", false, null));
        // A non-evaluation licence without expiry is valid again, so the count holds back only
        // evaluations.
        assertTrue(manager.isValidProductLicense(new SimpleErrorCollection()));
    }
}
