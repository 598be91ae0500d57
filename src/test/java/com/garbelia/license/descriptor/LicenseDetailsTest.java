/*
 * Checks LicenseDetails for the example product as its UPM licence changes: missing, active, in
 * error once expired, and the expiring-soon flag. That flag's window is different for commercial
 * and evaluation licences. The test ends with no licence of its own, where the status follows
 * another details object passed in the list.
 */
package com.garbelia.license.descriptor;

import static com.garbelia.license.Licences.daysFromNow;
import static com.garbelia.license.Licences.give;
import static com.garbelia.license.Licences.upm;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.garbelia.license.directory.LicenseManagerDirectory;
import com.garbelia.license.manager.JiraProductLicenseManager;

import java.util.List;

import host.Host;

import org.junit.jupiter.api.Test;

class LicenseDetailsTest {

    @Test
    void statusAndExpiringSoonFollowTheProductsLicences() throws Exception {
        Host host = new Host();
        host.start("atlassian-plugin.xml", "example/atlassian-plugin.xml");
        JiraProductLicenseManager manager = (JiraProductLicenseManager) host.getComponent(LicenseManagerDirectory.class)
                .getLicenseManager("example.product");

        // With no licence in UPM the status is "licenseMissing".
        assertEquals("licenseMissing", new LicenseDetails(manager, List.of()).getStatus());

        give(host, manager, upm("example.product", "commercial-60", false, daysFromNow(60)));
        LicenseDetails active = new LicenseDetails(manager, List.of());
        assertEquals("licenseActive", active.getStatus());
        // A commercial licence 60 days from expiry is active and not expiring soon.
        assertFalse(active.isLicenseExpiringSoon());
        give(host, manager, upm("example.product", "commercial-30", false, daysFromNow(30)));
        // At 30 days it is expiring soon, so the commercial window reaches 30 days but not 60.
        assertTrue(new LicenseDetails(manager, List.of()).isLicenseExpiringSoon());
        give(host, manager, upm("example.product", "evaluation-20", true, daysFromNow(20)));
        // An evaluation at 20 days is not expiring soon, but one at 9 days is, so the evaluation
        // window is shorter.
        assertFalse(new LicenseDetails(manager, List.of()).isLicenseExpiringSoon());
        give(host, manager, upm("example.product", "evaluation-9", true, daysFromNow(9)));
        assertTrue(new LicenseDetails(manager, List.of()).isLicenseExpiringSoon());

        give(host, manager, upm("example.product", "expired", false, daysFromNow(-1)));
        // A licence expired one day ago puts the status in error.
        assertEquals("licenseInError", new LicenseDetails(manager, List.of()).getStatus());

        host.getComponent(PluginLicenseManager.class).setLicense(null);
        // With UPM cleared, the details are given the earlier active details. Their own validity
        // is false, while isLicenseValid(false) and the status follow the active details in the
        // list.
        LicenseDetails implicit = new LicenseDetails(manager, List.of(active));
        assertFalse(implicit.isLicenseValid());
        assertTrue(implicit.isLicenseValid(false));
        assertEquals("licenseActive", implicit.getStatus());
    }
}
