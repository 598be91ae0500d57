/*
 * Walks the example product through one life on a host of its own, with a handler collecting the
 * messages of AbstractProduct's logger. It first checks that the product knows its plugin key,
 * that its manager uses the product's class loader, and that a commercial server-based content
 * passes every check. With no licence installed, isLicenseValid is false and logs one warning,
 * while isLicenseSetup(false) adds none. After give hands the manager a UPM licence, validity,
 * setup and installation all report true; once the plugin is disabled, the directory has no
 * manager for the key and the checks report false.
 */
package com.garbelia.products;

import static com.garbelia.license.Licences.content;
import static com.garbelia.license.Licences.daysFromNow;
import static com.garbelia.license.Licences.give;
import static com.garbelia.license.Licences.upm;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbelia.license.LicensesTypes;
import com.garbelia.license.content.ConsumerTypes;
import com.garbelia.license.directory.LicenseManagerDirectory;
import com.garbelia.license.manager.JiraProductLicenseManager;

import example.ExampleProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import host.Host;

import org.junit.jupiter.api.Test;

class AbstractProductTest {

    @Test
    void productSetsUpItsManagerAndAnswersItsChecksThroughItsBundle() throws Exception {
        Logger productLog = Logger.getLogger(AbstractProduct.class.getName());
        List<String> warnings = new ArrayList<String>();
        // The handler keeps each record's raw message and stays on the logger after the test, so
        // the list can be compared with exact text.
        productLog.addHandler(new Handler() {
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        Host host = new Host();
        host.start("atlassian-plugin.xml", "example/atlassian-plugin.xml");
        LicenseManagerDirectory directory = host.getComponent(LicenseManagerDirectory.class);
        JiraProductLicenseManager manager = (JiraProductLicenseManager) directory.getLicenseManager("example.product");
        ExampleProduct product = host.getPluginComponent("example.product", ExampleProduct.class);

        assertEquals("example.product", product.getPluginKey());
        assertSame(ExampleProduct.class.getClassLoader(), manager.getPluginClassLoader());
        manager.getCheckedLicenseContent(content(LicensesTypes.LICENSE_COMMERCIAL, ConsumerTypes.SERVER_BASED, 1, daysFromNow(400), null));
        assertEquals(List.of(), manager.getLicenseCheckFailures());

        assertFalse(product.isLicenseValid());
        // Exactly one warning, naming the product key.
        assertEquals(List.of("The licence of example.product is not valid."), warnings);
        assertFalse(product.isLicenseSetup(false));
        // The count stays at one, so isLicenseSetup(false) logged nothing.
        assertEquals(1, warnings.size());

        give(host, manager, upm("example.product", "raw", false, null));
        assertTrue(product.isLicenseValid());
        assertTrue(product.isLicenseSetup());
        assertTrue(product.isLicenseInstalled());

        // Disabling the plugin removes its manager from the directory; the product and the
        // class-based directory lookup then both report no valid licence.
        host.disablePlugin("example.product");
        assertNull(directory.getLicenseManager("example.product"));
        assertFalse(product.isLicenseValid(false));
        assertFalse(directory.isLicenseSetup(ExampleProduct.class));
    }
}
