/*
 * Starts the licence kit in the test host and checks its wiring. The directory and factory
 * components have their default implementations, and the directory reports the kit's key. The
 * product licence manager keeps a provider added to its list, and the licence service stores and
 * returns rows. The test then shows that a UPM licence held by the directory is written as a UPM
 * row only after the kit is enabled and the framework started.
 */
package com.garbelia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugin.Plugin;
import com.garbelia.license.ao.ProductLicense;
import com.garbelia.license.ao.service.ProductLicenseService;
import com.garbelia.license.descriptor.DefaultProductLicenseManager;
import com.garbelia.license.descriptor.ProductLicenseManager;
import com.garbelia.license.directory.DefaultLicenseManagerDirectory;
import com.garbelia.license.directory.LicenseManagerDirectory;
import com.garbelia.license.factory.LicenseManagerFactory;
import com.garbelia.license.factory.LicenseManagerFactoryImpl;
import com.garbelia.license.provider.ProductInfoProvider;
import com.garbelia.products.GarbeliaProductInfoProvider;

import host.Host;

import org.junit.jupiter.api.Test;

class KitStartTest {

    @Test
    void kitStartsWithItsComponentsItsTableAndTheDirectoryListeningToEvents() throws Exception {
        Host host = new Host();
        Plugin kit = host.load("atlassian-plugin.xml");
        LicenseManagerDirectory directory = host.getComponent(LicenseManagerDirectory.class);
        assertTrue(directory instanceof DefaultLicenseManagerDirectory);
        assertTrue(host.getComponent(LicenseManagerFactory.class) instanceof LicenseManagerFactoryImpl);
        // The directory reports the kit's own plugin key for its implementation class.
        assertEquals(kit.getKey(), directory.getPluginKey(DefaultLicenseManagerDirectory.class));
        ProductLicenseManager providers = host.getComponent(ProductLicenseManager.class);
        assertTrue(providers instanceof DefaultProductLicenseManager);
        // None of this provider's getters is called, since it is only added to the list and looked
        // up, so a null details provider is enough.
        ProductInfoProvider provider = new GarbeliaProductInfoProvider(null, ProductInfoProvider.PUBLIC);
        providers.getProductInfoProviders().add(provider);
        // A fresh lookup of the component sees the added provider, so the list is shared state
        // held by the component.
        assertTrue(host.getComponent(ProductLicenseManager.class).getProductInfoProviders().contains(provider));

        ProductLicenseService service = host.getPluginComponent(kit.getKey(), ProductLicenseService.class);
        service.createProductLicense("some.product", ProductLicense.GARBELIA_LICENSE_CONTROLLER, "key");
        // The lookup without a controller returns the row just created under the Garbelia
        // controller.
        assertEquals("key", service.getProductLicense("some.product").getLicenseKey());

        directory.holdUPMLicense(Licences.upm("some.product", "raw", false, null));
        // Holding the licence alone writes nothing, so no UPM row exists yet.
        assertNull(service.getProductLicense("some.product", ProductLicense.UPM_LICENSE_CONTROLLER));
        host.enablePlugin(kit);
        host.startFramework();
        // Only after the kit is enabled and the framework started does the held licence appear as
        // a UPM row.
        assertNotNull(service.getProductLicense("some.product", ProductLicense.UPM_LICENSE_CONTROLLER));
    }
}
