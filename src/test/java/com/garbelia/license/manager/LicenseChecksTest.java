/*
 * Runs the example product manager's licence checks on contents built in the test and compares the
 * failures it records, by policy name and by whether any is high, under Jira states set through
 * host components. check runs getCheckedLicenseContent and then reads getLicenseCheckFailures, so
 * each result describes only the latest check; high asks LicenseCheckFailureFactory about that
 * same list. Tests change shared settings on the static host and manager, so restoreJira puts back
 * a commercial Jira licence with a limit of 50, two billable users and the example build-date
 * class name after each one.
 */
package com.garbelia.license.manager;

import static com.garbelia.license.Licences.content;
import static com.garbelia.license.Licences.daysFromNow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.extras.api.LicenseType;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.license.DefaultLicenseDetails;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseCountService;
import com.atlassian.jira.license.LicensedApplications;
import com.garbelia.license.LicensesTypes;
import com.garbelia.license.content.ConsumerTypes;
import com.garbelia.license.directory.LicenseManagerDirectory;
import com.garbelia.license.failure.LicenseCheckFailure;
import com.garbelia.license.failure.LicenseCheckFailureFactory;
import com.garbelia.license.policies.LicensePoliciesFactory;

import de.schlichtherle.license.LicenseContent;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import host.Host;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The checks behind the licence gate, on licence contents built here, through the example product's manager.
 */
class LicenseChecksTest {
    private static Host host;
    private static JiraProductLicenseManager manager;

    @BeforeAll
    static void startHost() throws Exception {
        host = new Host();
        host.start("atlassian-plugin.xml", "example/atlassian-plugin.xml");
        manager = (JiraProductLicenseManager) host.getComponent(LicenseManagerDirectory.class).getLicenseManager("example.product");
    }

    @AfterEach
    void restoreJira() {
        setJiraLicence(LicenseType.COMMERCIAL, 50);
        host.getComponent(LicenseCountService.class).setTotalBillableUsers(2);
        // Restored because the maintenance test points this at a class that cannot be found.
        manager.setPluginBuildDateFQCN("example.BuildUtils");
    }

    /**
     * Replaces Jira's licence with a single jira-software application limited to userLimit; a
     * limit of -1 makes the stub's isUnlimitedNumberOfUsers return true, since no application then
     * has a limit of zero or more.
     */
    private static void setJiraLicence(LicenseType type, int userLimit) {
        host.getComponent(JiraLicenseManager.class)
                .setLicense(new DefaultLicenseDetails(type, new LicensedApplications(ApplicationKeys.SOFTWARE, userLimit), ""));
    }

    /**
     * The checked content that getCheckedLicenseContent returns is ignored; the result is the
     * policy name of each failure it left on the manager, in order, so one policy can appear more
     * than once.
     */
    private static List<String> check(LicenseContent content) {
        manager.getCheckedLicenseContent(content);
        return manager.getLicenseCheckFailures().stream().map(LicenseCheckFailure::getPoliciesName).collect(Collectors.toList());
    }

    private static boolean high() {
        return LicenseCheckFailureFactory.hasHighCheckFailure(manager.getLicenseCheckFailures());
    }

    @Test
    void licenceTypeThatJiraDoesNotAllowFailsHighAndStopsTheChecks() {
        // The content is both academic and expired, yet only the licence-type failure is expected:
        // that high failure ends the checks before validity is looked at.
        LicenseContent content = content(LicensesTypes.LICENSE_ACADEMIC, ConsumerTypes.SERVER_BASED, 1, daysFromNow(400), null);
        content.setNotAfter(daysFromNow(-1));
        assertEquals(List.of(LicensePoliciesFactory.LICENSETYPE_POLICIES), check(content));
        assertTrue(high());
        assertTrue(manager.getExtraWrapper(content).getLicenseStatus().contains("does not allow a licence of type"));
    }

    @Test
    void developerLicenceOnADeveloperJiraOnlyWarns() {
        // With Jira itself on a developer licence, a developer licence gives one developer-policy
        // failure that is not high.
        setJiraLicence(LicenseType.DEVELOPER, 50);
        assertEquals(List.of(LicensePoliciesFactory.DEVELOPER_POLICIES),
                check(content(LicensesTypes.LICENSE_DEVELOPER, ConsumerTypes.SERVER_BASED, 1, daysFromNow(400), null)));
        assertFalse(high());
    }

    @Test
    void expiredLicenceFailsHighWithItsStatus() {
        LicenseContent content = content(LicensesTypes.LICENSE_COMMERCIAL, ConsumerTypes.SERVER_BASED, 1, daysFromNow(400), null);
        content.setNotAfter(daysFromNow(-1));
        assertEquals(List.of(LicensePoliciesFactory.VALIDITY_POLICIES), check(content));
        assertTrue(high());
        assertTrue(manager.getExtraWrapper(content).getLicenseStatus().contains("The licence has expired."));
    }

    @Test
    void userBasedLicenceMustCoverJirasLimitAndTheActiveUsers() {
        host.getComponent(LicenseCountService.class).setTotalBillableUsers(30);
        LicenseContent content = content(LicensesTypes.LICENSE_COMMERCIAL, ConsumerTypes.USER_BASED, 25, daysFromNow(400), null);
        // Two usage failures: the licence's 25 users is below both Jira's limit of 50 and the 30
        // billable users.
        assertEquals(List.of(LicensePoliciesFactory.USAGE_POLICIES, LicensePoliciesFactory.USAGE_POLICIES), check(content));
        assertTrue(high());

        // With Jira unlimited and billable users equal to the licence's 25, nothing fails, so a
        // count equal to the licence passes.
        setJiraLicence(LicenseType.COMMERCIAL, -1);
        host.getComponent(LicenseCountService.class).setTotalBillableUsers(25);
        assertEquals(List.of(), check(content));
    }

    @Test
    void serverIdMismatchWarnsOnlyWithSeveralActiveUsers() {
        // A server id other than the host's, with the default two billable users, fails only the
        // server-id policy and not at high level.
        LicenseContent content = content(LicensesTypes.LICENSE_COMMERCIAL, ConsumerTypes.SERVER_BASED, 1, daysFromNow(400), "OTHER-SERVER");
        assertEquals(List.of(LicensePoliciesFactory.SERVERID_POLICIES), check(content));
        assertFalse(high());

        // With one billable user the same mismatch records no failure, and the status says the
        // server id check was skipped.
        host.getComponent(LicenseCountService.class).setTotalBillableUsers(1);
        LicenseContent single = content(LicensesTypes.LICENSE_COMMERCIAL, ConsumerTypes.SERVER_BASED, 1, daysFromNow(400), "OTHER-SERVER");
        assertEquals(List.of(), check(single));
        assertTrue(manager.getExtraWrapper(single).getLicenseStatus().contains("server id check is skipped"));
    }

    @Test
    void maintenanceMustReachTheBuildDateExceptForTrials() {
        // GregorianCalendar counts months from zero, so 0 is January; this date must fall before
        // the example product's build date for the first check to fail validity.
        Date beforeBuild = new GregorianCalendar(2026, 0, 1).getTime();
        assertEquals(List.of(LicensePoliciesFactory.VALIDITY_POLICIES),
                check(content(LicensesTypes.LICENSE_COMMERCIAL, ConsumerTypes.SERVER_BASED, 1, beforeBuild, null)));
        assertTrue(high());
        assertEquals(List.of(), check(content(LicensesTypes.LICENSE_COMMERCIAL, ConsumerTypes.SERVER_BASED, 1, daysFromNow(400), null)));

        // A build-date class that cannot be loaded makes a non-trial licence fail validity with a
        // status naming the unreadable build date, while a trial licence whose date is before the
        // build date still passes with no failure.
        manager.setPluginBuildDateFQCN("example.NoSuchBuildUtils");
        LicenseContent noBuildDate = content(LicensesTypes.LICENSE_COMMERCIAL, ConsumerTypes.SERVER_BASED, 1, daysFromNow(400), null);
        assertEquals(List.of(LicensePoliciesFactory.VALIDITY_POLICIES), check(noBuildDate));
        assertTrue(manager.getExtraWrapper(noBuildDate).getLicenseStatus().contains("build date of Example Product cannot be read"));
        assertEquals(List.of(), check(content(LicensesTypes.LICENSE_TRIAL, ConsumerTypes.SERVER_BASED, 1, beforeBuild, null)));
    }
}
