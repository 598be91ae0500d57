/*
 * Wraps the Jira license details found under the Core, Software and Service Desk application keys.
 * It answers license type, user limit, unlimited-users flag, server id and which license kinds
 * count as free. getInstance reads the details once and the instance keeps them, so a changed
 * license needs a new instance. Jira components come through ComponentAccessor. The license
 * service is cached in a static field after its first lookup, while the license managers are
 * fetched again on every call. Failing lookups raise LicenseCheckException.
 */
package com.garbelia.license.jira;

import com.garbelia.license.exceptions.LicenseCheckException;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.extras.api.LicenseManager;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.Product;
import com.atlassian.extras.api.jira.JiraLicense;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.license.DefaultLicenseDetails;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.license.LicensedApplications;
import com.google.common.collect.Lists;

import io.atlassian.fugue.Option;

import java.util.List;

public class JiraLicenseServiceProxy {

    /**
     * Shared by all instances and filled lazily by getJiraLicenseService on first use.
     */
    private static JiraLicenseService jiraLicenseService;
    private DefaultLicenseDetails licenseDetails;

    /**
     * Protected, so callers outside the package or subclasses get instances through getInstance.
     */
    protected JiraLicenseServiceProxy(final DefaultLicenseDetails _licenseDetails) {
        licenseDetails = _licenseDetails;
    }

    public static JiraLicenseServiceProxy getInstance() throws LicenseCheckException {
        return new JiraLicenseServiceProxy(getJiraLicenseDetails());
    }

    private static List<ApplicationKey> getApplicationKeys() {
        return Lists.newArrayList(ApplicationKeys.CORE, ApplicationKeys.SOFTWARE, ApplicationKeys.SERVICE_DESK);
    }

    protected static DefaultLicenseDetails getJiraLicenseDetails() throws LicenseCheckException {
        JiraLicenseManager jiraLicenseManager = getJiraLicenseManager();
        Option<LicenseDetails> optionLicenseDetails = null;
        LicenseDetails licenseDetails = null;
        // the last application key with a defined license wins
        for (ApplicationKey anApplicationKey : getApplicationKeys()) {
            optionLicenseDetails = jiraLicenseManager.getLicense(anApplicationKey);
            if (optionLicenseDetails.isDefined()) {
                licenseDetails = optionLicenseDetails.get();
            }
        }
        
        // Only DefaultLicenseDetails is accepted; any other LicenseDetails implementation, or no
        // license under any of the three keys, ends in the exception below.
        if( licenseDetails != null && licenseDetails instanceof DefaultLicenseDetails) {
            return (DefaultLicenseDetails) licenseDetails;
        }
        throw new LicenseCheckException("No able to retrieve JIRA License Details.");
        
    }

    public String getLicenseType() throws LicenseCheckException {
        // Returns the enum constant's name, for example "COMMERCIAL" for a commercial license.
        return licenseDetails.getLicenseType().name();
    }

    protected static JiraLicenseService getJiraLicenseService() {
        if (jiraLicenseService == null) {
            jiraLicenseService = (JiraLicenseService) ComponentAccessor.getComponentOfType(JiraLicenseService.class);
        }
        return jiraLicenseService;
    }

    public String getServerId() {
        return getJiraLicenseService().getServerId();
    }

    public int getMaximumNumberOfUsers() throws LicenseCheckException {
        int maximumNumberOfUsers = 0;
        final LicensedApplications licensedApplications = licenseDetails.getLicensedApplications();
        // Takes the largest user limit across licensed applications rather than their sum.
        // Example: Software 25 and Service Desk 10 give 25, and no licensed keys give 0.
        for (final ApplicationKey applicationKey : licensedApplications.getKeys()) {
            maximumNumberOfUsers = Math.max(maximumNumberOfUsers, licensedApplications.getUserLimit(applicationKey));
        }
        return maximumNumberOfUsers;
    }

    public boolean isUnlimitedNumberOfUsers() throws LicenseCheckException {
        return licenseDetails.isUnlimitedNumberOfUsers();
    }

    protected static JiraLicense getJiraLicense() throws LicenseCheckException {

        final DefaultLicenseDetails jiraLicenseDetails = getJiraLicenseDetails();
        if( jiraLicenseDetails == null) {
            throw new LicenseCheckException("No able to retrieve JIRA License.");
        }
        
        // Decodes the raw license string with the extras LicenseManager taken from the OSGi
        // container and casts its Jira product license to JiraLicense.
        return (JiraLicense) getLicenseManager().getLicense(jiraLicenseDetails.getLicenseString()).getProductLicense(Product.JIRA);
    }

    private static JiraLicenseManager getJiraLicenseManager() {
        return (JiraLicenseManager) ComponentAccessor.getComponentOfType(JiraLicenseManager.class);
    }

    private static LicenseManager getLicenseManager() {
        return (LicenseManager) ComponentAccessor.getOSGiComponentInstanceOfType(LicenseManager.class);
    }

    public boolean isAcademic() throws LicenseCheckException {
        return LicenseType.ACADEMIC.equals(licenseDetails.getLicenseType());
    }

    public boolean isDemonstration() throws LicenseCheckException {
        return LicenseType.DEMONSTRATION.equals(licenseDetails.getLicenseType());
    }

    public boolean isPersonnal() throws LicenseCheckException {
        return LicenseType.PERSONAL.equals(licenseDetails.getLicenseType());
    }

    public boolean isOpenSource() throws LicenseCheckException {
        return LicenseType.OPEN_SOURCE.equals(licenseDetails.getLicenseType());
    }

    public boolean isDeveloper() throws LicenseCheckException {
        return LicenseType.DEVELOPER.equals(licenseDetails.getLicenseType());
    }

    public boolean isCommunity() throws LicenseCheckException {
        return LicenseType.COMMUNITY.equals(licenseDetails.getLicenseType());
    }

    public boolean isStarterLicense() throws LicenseCheckException {
        return LicenseType.STARTER.equals(licenseDetails.getLicenseType());
    }

    public boolean isFreeLicense() throws LicenseCheckException {
        // Academic and starter licenses are not counted as free here.
        return isDemonstration() || isOpenSource() || isPersonnal() || isDeveloper() || isCommunity();
    }
}
