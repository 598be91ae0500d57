/*
 * Copies the fields of a UPM plugin license into plain values once, in the constructor, for
 * display and date checks. Optional expiry and maintenance dates stay null when the license has
 * none. Support dates mirror the license's creation and expiry dates. Two helpers compare the
 * maintenance and support end dates with the current time.
 */
package com.garbelia.license.descriptor;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.upm.api.license.entity.Contact;
import com.atlassian.upm.api.license.entity.Organization;
import com.atlassian.upm.api.license.entity.Partner;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.joda.time.DateTime;

public class UPMLicenseProxy {

    private PluginLicense upmPluginLicense;

    private String holder;
    private String issuer;
    private String subject;
    private Date issued;
    private Date notAfter;
    private Date notBefore;
    private Date maintenanceStartDate;
    private Date maintenanceEndDate;
    private Date supportStartDate;
    private Date supportEndDate;
    private String licenseType;
    private boolean isEvaluation = false;
    private String consumerType;
    private int consumerAmount;

    /**
     * Holder text is the organization name followed by each contact's email, with a trailing
     * comma, inside brackets; an organization N with two contacts gives "N [e1,e2,]".
     */
    public UPMLicenseProxy(PluginLicense _upmPluginLicense) {
        this.subject = _upmPluginLicense.getDescription();

        Organization organization = _upmPluginLicense.getOrganization();
        this.holder = organization.getName() + " [";
        Iterator<Contact> itContacts = _upmPluginLicense.getContacts().iterator();
        while (itContacts.hasNext()) {
            this.holder += itContacts.next().getEmail() + ",";
        }
        this.holder += "]";

        // The issuer is a localized message built from the plugin key; a partner name is appended
        // in parentheses when one is defined.
        this.issuer = getI18nHelper().getText("alk.msg.info.product.UPM.link", _upmPluginLicense.getPluginKey(), "Atlassian Marketplace");

        Option<Partner> partner = _upmPluginLicense.getPartner();
        if (partner.isDefined()) {
            this.issuer = this.issuer + " (" + partner.get().getName() + ")";
        }

        // Purchase, creation and expiry dates come as Joda DateTime values and are converted to
        // java.util.Date.
        this.issued = _upmPluginLicense.getPurchaseDate().toDate();

        Option<DateTime> expiryDate = _upmPluginLicense.getExpiryDate();
        if (expiryDate.isDefined()) {
            this.notAfter = _upmPluginLicense.getExpiryDate().get().toDate();
        }

        // Both the validity start and the maintenance start use the creation date.
        this.notBefore = _upmPluginLicense.getCreationDate().toDate();
        this.maintenanceStartDate = _upmPluginLicense.getCreationDate().toDate();

        Option<DateTime> maintenanceExpiryDate = _upmPluginLicense.getMaintenanceExpiryDate();
        if (maintenanceExpiryDate.isDefined()) {
            this.maintenanceEndDate = maintenanceExpiryDate.get().toDate();
        }

        // Support runs from creation to license expiry, so for a license without expiry
        // supportEndDate is null and isSupportDatePassed returns false.
        this.supportStartDate = this.notBefore;

        this.supportEndDate = this.notAfter;

        this.isEvaluation = _upmPluginLicense.isEvaluation();

        // The type is the enum constant's name, with " - Evaluation" appended for evaluations, so
        // an evaluation of type X becomes "X - Evaluation".
        this.licenseType = _upmPluginLicense.getLicenseType().name();

        if (this.isEvaluation) {
            this.licenseType += " - Evaluation";
        }

    }

    private I18nHelper getI18nHelper() {
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
    }

    /**
     * True only when a maintenance end date exists and lies strictly before now; without an end
     * date the result is false.
     */
    public boolean isMaintenanceDatePassed() {
        Date dt = this.getMaintenanceEndDate();
        return dt != null && dt.before(Calendar.getInstance().getTime());
    }

    public boolean isSupportDatePassed() {
        Date dt = this.getSupportEndDate();
        return dt != null && dt.before(Calendar.getInstance().getTime());
    }

    public PluginLicense getUpmPluginLicense() {
        return upmPluginLicense;
    }

    public String getHolder() {
        return holder;
    }

    public String getSubject() {
        return subject;
    }

    public Date getIssued() {
        return issued;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getMaintenanceStartDate() {
        return maintenanceStartDate;
    }

    public Date getMaintenanceEndDate() {
        return maintenanceEndDate;
    }

    public Date getSupportStartDate() {
        return supportStartDate;
    }

    public Date getSupportEndDate() {
        return supportEndDate;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public String getConsumerType() {
        return consumerType;
    }

    public int getConsumerAmount() {
        return consumerAmount;
    }

    public String getIssuer() {
        return issuer;
    }

    public boolean isEvaluation() {
        return isEvaluation;
    }
}
