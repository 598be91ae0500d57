/*
 * Starts one host with the plugin and example descriptors, takes the example product's manager
 * from the directory, and tests two behaviours of it that need no signed key. The first test swaps
 * the manager's private productLicenseManager for an anonymous one that returns content built in
 * the test, so isLicenseValid runs its checks on that content; the test expects false and one
 * error-level Johnson event carrying the manager's failure message. The second opens an
 * installation with processStarting and expects install to be refused until processEnded. Both
 * tests share the static host and manager, and the field swap stays in place for the rest of the
 * class.
 */
package com.garbelia.license.manager;

import static com.garbelia.license.Licences.content;
import static com.garbelia.license.Licences.daysFromNow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.atlassian.jira.util.johnson.JohnsonProvider;
import com.atlassian.johnson.event.Event;
import com.garbelia.license.LicensesTypes;
import com.garbelia.license.content.ConsumerTypes;
import com.garbelia.license.content.PluginLicenseParamProvider;
import com.garbelia.license.directory.LicenseManagerDirectory;
import com.garbelia.license.exceptions.LicenseCheckException;

import de.schlichtherle.license.LicenseContent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import host.Host;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockServletContext;

/**
 * What the manager does with an installed licence: a test starting behind the signature check hands the manager
 * the content it built, in place of a verified key.
 */
class LicenceGateTest {
    private static Host host;
    private static JiraProductLicenseManager manager;

    @BeforeAll
    static void startHost() throws Exception {
        host = new Host();
        host.start("atlassian-plugin.xml", "example/atlassian-plugin.xml");
        manager = (JiraProductLicenseManager) host.getComponent(LicenseManagerDirectory.class).getLicenseManager("example.product");
    }

    /**
     * The replacement is built from a PluginLicenseParamProvider made of the manager's own product
     * info provider and class loader, with the manager as second argument, and only
     * getLicenseContent is overridden, so the checks see exactly the content passed in.
     */
    private static void installedBehindTheGate(LicenseContent content) throws Exception {
        ProductLicenseManager installed = new ProductLicenseManager(
                new PluginLicenseParamProvider(manager.getProductInfoProvider(), manager.getPluginClassLoader()), manager) {
            @Override
            public LicenseContent getLicenseContent() {
                return content;
            }
        };
        // The field is looked up on AbstractPluginLicenseManager because getDeclaredField only
        // finds fields declared by that exact class, not inherited ones; setAccessible is needed
        // because the field is private.
        Field field = AbstractPluginLicenseManager.class.getDeclaredField("productLicenseManager");
        field.setAccessible(true);
        field.set(manager, installed);
    }

    @Test
    void highFailureOfTheInstalledLicenceRaisesAJohnsonErrorEvent() throws Exception {
        // The content is built with a date well ahead as its fourth argument and then given a
        // notAfter of yesterday, so passing its end of validity is the failure under test.
        LicenseContent expired = content(LicensesTypes.LICENSE_COMMERCIAL, ConsumerTypes.SERVER_BASED, 1, daysFromNow(400), null);
        expired.setNotAfter(daysFromNow(-1));
        installedBehindTheGate(expired);

        assertFalse(manager.isLicenseValid(new MockServletContext()));
        List<Event> events = host.getComponent(JohnsonProvider.class).getContainer().getEvents();
        // Every event in the host's Johnson container is counted, so this call must have raised
        // the only one there.
        assertEquals(1, events.size());
        assertEquals("error", events.get(0).getLevel().getName());
        assertEquals(manager.getLicenseCheckFailureMessage(), events.get(0).getDesc());
    }

    @Test
    void installIsRefusedWhileAnotherIsInProgress() throws Exception {
        // The finally block ends the installation even when an assertion fails, so later tests in
        // the class are not refused as this one is.
        manager.processStarting();
        try {
            LicenseCheckException refused = assertThrows(LicenseCheckException.class, () -> manager.install(new File("pending.key")));
            assertEquals("Another licence installation is in progress; try again later.", refused.getMessage());
        } finally {
            manager.processEnded();
        }
    }
}
