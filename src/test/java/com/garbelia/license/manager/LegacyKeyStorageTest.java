/*
 * Checks how the manager keeps a legacy key under the product name. Storing writes it to the
 * product's row with the Garbelia controller, and storing null clears it. A key left in the older
 * property-set preferences is moved out on read, returned Base64 encoded, and removed from the
 * preferences.
 */
package com.garbelia.license.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garbelia.license.ao.ProductLicense;
import com.garbelia.license.ao.service.ProductLicenseService;
import com.garbelia.license.directory.LicenseManagerDirectory;
import com.garbelia.license.prefs.PropertySetPreferences;

import java.util.Base64;
import java.util.prefs.Preferences;

import host.Host;

import org.junit.jupiter.api.Test;

/**
 * The legacy key kept through LicensePluginHolder in the product's "ALK" row.
 */
class LegacyKeyStorageTest {

    @Test
    void keyIsKeptInTheAlkRowMovedFromThePreferencesAndClearedByNull() throws Exception {
        Host host = new Host();
        host.start("atlassian-plugin.xml", "example/atlassian-plugin.xml");
        JiraProductLicenseManager manager = (JiraProductLicenseManager) host.getComponent(LicenseManagerDirectory.class)
                .getLicenseManager("example.product");
        ProductLicenseService service = host.getPluginComponent("com.garbelia.license", ProductLicenseService.class);
        // The product name serves as both the row name and the preference key.
        String preferenceKey = manager.getProductName();

        manager.storeLicenseKey(preferenceKey, "a2V5");
        ProductLicense row = service.getProductLicense(preferenceKey);
        // A stored legacy key is kept under the Garbelia controller, with its value as given.
        assertEquals(ProductLicense.GARBELIA_LICENSE_CONTROLLER, row.getLicenseController());
        assertEquals("a2V5", row.getLicenseKey());

        manager.storeLicenseKey(preferenceKey, null);
        // Storing null clears the key, so the read finds nothing.
        assertNull(manager.readLicenseKey(preferenceKey));

        // The preferences node named by the product name holds the older key under the same
        // preference key.
        Preferences preferences = new PropertySetPreferences(preferenceKey);
        preferences.putByteArray(preferenceKey, "an older key".getBytes());
        // A key present only in the preferences does not count as a set-up legacy licence.
        assertFalse(manager.isLegacyLicenseSetup());
        // putByteArray stores bytes as Base64 text, and the read returns that text, moving the key
        // out of the preferences.
        assertEquals(Base64.getEncoder().encodeToString("an older key".getBytes()), manager.readLicenseKey(preferenceKey));
        // After the read the preference entry is gone, so the key now lives only in the row.
        assertNull(preferences.getByteArray(preferenceKey, null));
    }
}
