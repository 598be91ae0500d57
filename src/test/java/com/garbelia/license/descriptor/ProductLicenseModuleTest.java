/*
 * Loads the kit with the example and products plugins and checks that each product licence module
 * registers a JiraProductLicenseManager in the directory. The manager takes its name, managed
 * plugin keys and checker class from the module. Disabling the module removes its manager again.
 */
package com.garbelia.license.descriptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbelia.license.directory.LicenseManagerDirectory;
import com.garbelia.license.manager.JiraProductLicenseManager;

import example.ExampleLicenseChecker;

import java.util.List;
import java.util.Set;

import host.Host;

import org.junit.jupiter.api.Test;

class ProductLicenseModuleTest {

    @Test
    void productLicenseElementBecomesARegisteredManagerUntilTheModuleIsDisabled() throws Exception {
        Host host = new Host();
        host.start("atlassian-plugin.xml", "example/atlassian-plugin.xml", "products/atlassian-plugin.xml");
        LicenseManagerDirectory directory = host.getComponent(LicenseManagerDirectory.class);

        JiraProductLicenseManager example = (JiraProductLicenseManager) directory.getLicenseManager("example.product");
        assertEquals("Example Product", example.getProductName());
        // Managed keys keep their order, with the product's own key first.
        assertEquals(List.of("example.product", "example.reports", "example.dashboards"), example.getManagedPluginKeys());
        assertTrue(example.getLicenseChecker() instanceof ExampleLicenseChecker);

        assertEquals(List.of("test.duplicates", "test.reports"), directory.getLicenseManager("test.duplicates").getManagedPluginKeys());
        // Exactly these two managers are registered, keyed by product key.
        assertEquals(Set.of("example.product", "test.duplicates"), directory.getLicenseManagers().keySet());

        // The module is named by plugin key, a colon and module key; disabling it unregisters the
        // manager.
        host.disablePluginModule("example.product:example-license");
        assertNull(directory.getLicenseManager("example.product"));
    }
}
