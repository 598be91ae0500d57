/*
 * Exercises the library helpers product plugins call beside the licence managers. The tests cover
 * building ProductInfoProvider instances by class in public and private mode or from product
 * details, and creating, reading and cloning property sets. They also cover the periodic logger's
 * throttling, alone and under eight threads, and a licence check failure's event lifecycle under
 * its policies. Logged output is captured by a handler attached straight to the java.util.logging
 * logger of the same name.
 */
package com.garbelia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.johnson.event.Event;
import com.atlassian.johnson.event.EventLevel;
import com.atlassian.johnson.event.EventType;
import com.garbelia.license.failure.LicenseCheckFailure;
import com.garbelia.license.failure.LicenseCheckFailureFactory;
import com.garbelia.license.logger.PeriodicLogger;
import com.garbelia.license.logger.PeriodicLoggerFactory;
import com.garbelia.license.policies.LicensePoliciesFactory;
import com.garbelia.license.policies.LicensePolicy;
import com.garbelia.license.provider.ProductDetailsProvider;
import com.garbelia.license.provider.ProductInfoProvider;
import com.garbelia.license.util.PropertySetUtil;
import com.garbelia.products.AbstractGarbeliaProductInfoProvider;
import com.garbelia.products.AbstractProductInfos;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import host.Host;

import org.junit.jupiter.api.Test;

/**
 * The library calls product plugins make beside the licence managers.
 */
public class LibraryCallsTest {

    /** A product's own provider class, built by ProductInfoProvider.Builder through its mode constructor. */
    public static class SampleProvider extends AbstractGarbeliaProductInfoProvider {
        public SampleProvider(String mode) {
            super(mode);
        }

        @Override
        public String getProductName() {
            return "Sample";
        }

        @Override
        public String getProductKey() {
            return "sample";
        }

        /**
         * No plugin keys and null infos are enough here, as the builder test reads only aliases,
         * key store names and the key password.
         */
        @Override
        protected Collection<String> getPluginsKeys() {
            return List.of();
        }

        @Override
        protected AbstractProductInfos getProductInfos() {
            return null;
        }
    }

    @Test
    void builderMakesProvidersByClassInEachModeAndFromProductDetails() {
        ProductInfoProvider publicProvider = ProductInfoProvider.Builder.getPublicProductInfoProvider(SampleProvider.class);
        // Public mode resolves alias and key store name to the public ones and leaves the key
        // password null.
        assertEquals(publicProvider.getPublicAlias(), publicProvider.getAlias());
        assertEquals(publicProvider.getPublicKeyStoreName(), publicProvider.getKeyStoreName());
        assertNull(publicProvider.getKeyPwd());
        ProductInfoProvider privateProvider = ProductInfoProvider.Builder.getPrivateProductInfoProvider(SampleProvider.class);
        // Private mode resolves to the private alias and supplies a key password.
        assertEquals(privateProvider.getPrivateAlias(), privateProvider.getAlias());
        assertNotNull(privateProvider.getKeyPwd());
        // A class that is not a product info provider yields null rather than an exception.
        assertNull(ProductInfoProvider.Builder.getPublicProductInfoProvider(Object.class));

        // From product details the builder makes one module per module key, kept in the order
        // given.
        ProductInfoProvider fromDetails = ProductInfoProvider.Builder.getPrivateProductInfoProvider(new ProductDetailsProvider() {
            public String getProductName() {
                return "Sample";
            }

            public String getProductKey() {
                return "sample";
            }

            public Collection<String> getProductModuleKeys() {
                return List.of("sample", "sample.reports");
            }
        });
        assertEquals("sample", fromDetails.getProductKey());
        assertEquals(List.of("sample", "sample.reports"), new ArrayList<String>(fromDetails.getProductModules().keySet()));
        // A module's resource key is its plugin key, a colon and the argument: "sample.reports"
        // with "view" gives "sample.reports:view".
        assertEquals("sample.reports:view", fromDetails.getProductModules().get("sample.reports").getResourceKey("view"));
    }

    @Test
    void propertySetsAreCreatedReadAndClonedUnderANewId() throws Exception {
        // The host is built only for the side effects of its constructor; the instance is not
        // kept.
        new Host();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("enabled", Boolean.TRUE);
        params.put("count", 3);
        params.put("name", "kit");
        PropertySet created = PropertySetUtil.createPropertySet("Settings", params);
        // Creation adds an "id" entry beside the given values, and the map read back includes it.
        Long id = created.getLong("id");

        Map<?, ?> read = PropertySetUtil.getPropertyAsMap(created);
        assertEquals(Boolean.TRUE, read.get("enabled"));
        // The count reads back as an Integer, so the stored type survives the round trip.
        assertEquals(3, read.get("count"));
        assertEquals("kit", read.get("name"));
        assertEquals(id, read.get("id"));

        PropertySet cloned = PropertySetUtil.clonePropertySet("Settings", created);
        // The clone gets a new id but copies the other values.
        assertNotEquals(id, cloned.getLong("id"));
        assertEquals("kit", cloned.getString("name"));
    }

    @Test
    void periodicLoggerLetsOneWarningThroughPerPeriodUnlessForced() {
        PeriodicLogger logger = PeriodicLoggerFactory.getLogger("kit.periodic");
        // The periodic logger's output reaches this list through the java.util.logging logger of
        // the same name.
        List<String> logged = messagesLoggedTo("kit.periodic");
        logger.warn("disk full");
        logger.warn("disk full");
        // The repeated warning within the same period is suppressed, leaving one message.
        assertEquals(1, logged.size());
        logger.force().warn("disk full");
        logger.error("disk full");
        // force() lets the third identical warning through, and the error with the same text is
        // also logged, bringing the count from 1 to 3.
        assertEquals(3, logged.size());
    }

    @Test
    void periodicLoggerKeepsEveryMessageThatConcurrentThreadsLogged() throws Exception {
        PeriodicLogger logger = PeriodicLoggerFactory.getLogger("kit.concurrent");
        List<String> logged = messagesLoggedTo("kit.concurrent");
        List<Thread> threads = new ArrayList<Thread>();
        for (int t = 0; t < 8; t++) {
            // Thread t logs messages t*2000 up to t*2000+1999, so the eight threads together log
            // 16000 distinct texts with no overlap.
            int first = t * 2000;
            Thread thread = new Thread(() -> {
                for (int i = first; i < first + 2000; i++) {
                    logger.info("message " + i);
                }
            });
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // Logging the same 16000 texts again adds nothing. The count of 16000 shows that every
        // concurrent message was kept once and every repeat in the period was suppressed.
        for (int i = 0; i < 16000; i++) {
            logger.info("message " + i);
        }
        assertEquals(16000, logged.size());
    }

    private static List<String> messagesLoggedTo(String _name) {
        java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger(_name);
        // Turning off parent handlers keeps the messages off the console, so only this handler
        // records them.
        julLogger.setUseParentHandlers(false);
        // The list is synchronized because publish runs on whichever thread logs.
        List<String> logged = Collections.synchronizedList(new ArrayList<String>());
        julLogger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        return logged;
    }

    @Test
    void failureEventLastsItsPolicyDurationThenWaitsItsFrequency() throws Exception {
        LicenseCheckFailure failure = LicenseCheckFailureFactory.getLicenseCheckHighFailure(LicensePoliciesFactory.VALIDITY_POLICIES, new Date(), "expired");
        // A high failure under the validity policies carries four policies.
        assertEquals(4, failure.getPolicies().size());
        Event event = new Event(EventType.get("license"), "expired", EventLevel.get("error"));

        failure.setEventForPolicy(event, failure.getPolicies().get(0));
        failure.checkApplicatedPolicy();
        assertNotNull(failure.getEvent());
        // Under the first policy the event stays set and the next applicable date is not yet
        // reached.
        assertFalse(failure.isNextApplicableDateReached());

        failure.setEventForPolicy(event, new LicensePolicy(0L, 0L, 0L));
        Thread.sleep(5);
        // With a policy of zero values, the 5 ms sleep puts the current time past it. The check
        // then drops the event, marks the policy as applied and reports the next date as reached.
        failure.checkApplicatedPolicy();
        assertNull(failure.getEvent());
        assertTrue(failure.hasApplicatedPolicy());
        assertTrue(failure.isNextApplicableDateReached());
    }
}
