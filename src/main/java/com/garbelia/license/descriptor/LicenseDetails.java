/*
 * Computes, once at construction, the license state of one product from two sources read through
 * the manager: a legacy license checked with checkLicense and a UPM plugin license. init combines
 * them into setup and validity flags, an evaluation flag, an expiry date and localized error and
 * warning messages, and the public getters only read that snapshot afterwards. getStatus and
 * isLicenseValid(false) also let other products' details count towards this product's validity.
 * isLicenseExpiringSoon compares the stored expiry date with the current time.
 */
package com.garbelia.license.descriptor;

import com.garbelia.license.content.ExtraWrapper;
import com.garbelia.license.exceptions.LicenseCheckException;
import com.garbelia.license.manager.JiraProductLicenseManager;
import com.atlassian.core.util.DateUtils;
import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.upm.api.license.entity.PluginLicense;

import de.schlichtherle.license.LicenseContent;

import java.util.Collection;
import java.util.Date;

public class LicenseDetails {

    private JiraProductLicenseManager licenseManager;
    private LicenseContent licenseContent;
    private ExtraWrapper extra;
    /**
     * Errors make a set-up product report licenseInError in getStatus; warnings hold informational
     * messages, such as which source licensed the product.
     */
    private ErrorCollection errorCollection = new SimpleErrorCollection();
    private ErrorCollection warningCollection = new SimpleErrorCollection();
    /**
     * Other products whose validity also counts when isLicenseValid(false) is asked; may be null
     * or empty.
     */
    private Collection<LicenseDetails> otherLicenseDetails;


    /**
     * Built on demand by getUpmLicenseProxy and left null when the manager has no plugin license.
     */
    private UPMLicenseProxy upmLicenseProxy;

    private boolean isUPMLicenseSetup;
    private boolean isUPMLicenseValid;
    private boolean isValidatedByUPM;
    private boolean isLegacyLicenseSetup;
    private boolean isLegacyLicenseValid;
    private boolean isValidatedByLegacy;

    private boolean isLicenseSetup;
    private boolean isLicenseValid;

    private Date expiryDate = null;
    private boolean isEvaluation = false;


    private boolean needsInstallation;

    private String licenseMessage;

    /**
     * init runs here, and no method in this class calls it again, so every flag reflects the
     * manager's state at construction time.
     */
    public LicenseDetails(JiraProductLicenseManager _licenseManager, Collection<LicenseDetails> _otherLicenseDetails) {
        this.licenseManager = _licenseManager;
        this.otherLicenseDetails = _otherLicenseDetails;
        init();
    }

    private I18nHelper getI18nHelper() {
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
    }

    /**
     * Each plain message is treated as an i18n key and translated with the product key as its
     * argument, while keyed errors are copied untranslated.
     */
    private void appendErrorCollection(ErrorCollection _errorCollection, ErrorCollection _licenseErrorCollection){
        for(String errorMessage : _licenseErrorCollection.getErrorMessages()){
            _errorCollection.addErrorMessage(getI18nHelper().getText(errorMessage, licenseManager.getProductKey()));
        }
        _errorCollection.addErrors(_licenseErrorCollection.getErrors());
    }

    private void init() {

        ErrorCollection upmErrorCollection = new SimpleErrorCollection();

        this.isLegacyLicenseSetup = this.licenseManager.isLegacyLicenseSetup();

        // The short-circuit runs _isLegacyLicenseValid only when a legacy license is set up, which
        // matters because that method also adds failure messages to errorCollection.
        this.isLegacyLicenseValid = this.isLegacyLicenseSetup && this._isLegacyLicenseValid();

        this.isLicenseSetup = false || isLegacyLicenseSetup;

        this.isUPMLicenseSetup = this.licenseManager.isUPMLicenseSetup();

        this.isUPMLicenseValid = this.isUPMLicenseSetup && this.licenseManager.isUPMLicenseValid(false);

        // Starts as true so the product check is skipped when the UPM license is not valid;
        // isValidatedByUPM still ends false then, because isUPMLicenseValid is false.
        boolean isValidProductLicense = true;
        if(this.isUPMLicenseValid){
            isValidProductLicense = this.licenseManager.isValidProductLicense(upmErrorCollection);
            // Product-check problems become warnings when a valid legacy license already covers
            // the product, and errors otherwise. Example: UPM valid, product check fails, legacy
            // valid gives warnings only, and the legacy result keeps the product licensed.
            if(upmErrorCollection.hasAnyErrors()){
                if(this.isLegacyLicenseValid){
                    appendErrorCollection(this.warningCollection, upmErrorCollection);
                }
                else {
                    appendErrorCollection(this.errorCollection, upmErrorCollection);
                }
            }
        }

        this.isLicenseSetup = this.isUPMLicenseSetup || this.isLegacyLicenseSetup;

        this.isValidatedByLegacy = isLegacyLicenseValid;
        // The UPM source validates only when both its license and the product check pass, while
        // either source alone is enough for isLicenseValid.
        this.isValidatedByUPM = this.isUPMLicenseValid && isValidProductLicense;

        this.isLicenseValid = this.isValidatedByUPM || this.isValidatedByLegacy;


        extra = null;

        // Legacy content and its extra wrapper load only when a legacy license is set up; extra
        // stays null otherwise, and also when the content is null.
        if(this.isLegacyLicenseSetup) {


            this.licenseContent = this.licenseManager.getLicenseContent();
            if(this.licenseContent != null){
                this.extra = this.licenseManager.getExtraWrapper(this.licenseContent);
            }

        }

        // Branches are taken in priority order, so when both sources validate, the evaluation flag
        // comes from the UPM license.
        if (this.isValidatedByUPM){
            warningCollection.addErrorMessage(getI18nHelper().getText("alk.msg.info.product.licensed.by.UPM", licenseManager.getProductKey()));
            this.isEvaluation = getUpmLicenseProxy().isEvaluation();
        }

        else if (this.isValidatedByLegacy){
            this.isEvaluation = extra.isEvaluation();
            warningCollection.addErrorMessage(getI18nHelper().getText("alk.msg.info.product.licensed.by.Garbelia", licenseManager.getProductKey()));
        }
        else if(!this.isUPMLicenseSetup && !this.isLegacyLicenseSetup){
            warningCollection.addErrorMessage(getI18nHelper().getText("alk.msg.info.product.without.license", licenseManager.getProductKey()));
        }
        else if(!this.isUPMLicenseSetup && !this.isLegacyLicenseSetup){
            this.licenseMessage = errorCollection.getErrors().get(licenseManager.getKey());
        }
        else {
            this.isEvaluation = (isUPMLicenseSetup && getUpmLicenseProxy().isEvaluation()) || (isLegacyLicenseSetup && extra.isEvaluation());
            errorCollection.addErrorMessage(getI18nHelper().getText("alk.msg.error.product.without.valid.license", licenseManager.getProductKey()));
        }

        // The expiry starts from the UPM date and is replaced by the legacy notAfter when no UPM
        // date exists or the legacy one is later. Example: UPM expiry in 10 days and legacy expiry
        // in 60 days gives the 60-day date.
        if(null != getUpmLicenseProxy() && null != getUpmLicenseProxy().getNotAfter()){
            this.expiryDate = getUpmLicenseProxy().getNotAfter();
        }
        if(null != licenseContent && (null == this.expiryDate || (null != licenseContent.getNotAfter() && licenseContent.getNotAfter().after(this.expiryDate)))){
            this.expiryDate = licenseContent.getNotAfter();
        }


    }

    /**
     * Unlike getStatus, this ignores other products and recorded errors: a set-up license counts
     * as active whenever either source validated it.
     */
    public String getLicenseStatusClass(){
        String licenseStatusClass = "";

        if (!isLicenseSetup){
            licenseStatusClass = "licenseMissing";
        }
        else if(isValidatedByLegacy || isValidatedByUPM) {
            licenseStatusClass = "licenseActive";
        }
        else{
            licenseStatusClass = "licenseInError";
        }

        return licenseStatusClass;
    }

    public boolean hasWarning() {
        return warningCollection.hasAnyErrors();
    }

    public boolean hasError() {
        return errorCollection.hasAnyErrors();
    }

    public LicenseContent getEmptyLicenseContent() {
        return licenseManager.getEmptyLicenseContent(licenseMessage);
    }

    /**
     * Uses implicit validity, so a product covered by another product's valid license reports
     * licenseActive. Any recorded error still downgrades it to licenseInError, and with no license
     * set up at all the result is licenseMissing.
     */
    public String getStatus() {

        String status = "Unknown";
        if (this.isLicenseValid(false)) {
            status = "licenseActive";
            if (errorCollection.hasAnyErrors()) {
                status = "licenseInError";
            }
        } else {
            if(this.isLegacyLicenseSetup || this.isUPMLicenseSetup){
                status = "licenseInError";
            }
            else{
                status = "licenseMissing";
            }
        }
        return status;
    }

    /**
     * Runs the manager's check with both flags false, then asks for the legacy validity. A thrown
     * LicenseCheckException or a false answer adds a message to errorCollection and yields false.
     */
    protected boolean _isLegacyLicenseValid(){
        boolean isLicenseValid = false;
        try {
            this.licenseManager.checkLicense(false, false);
            isLicenseValid = true;
            isLicenseValid = licenseManager.isLegacyLicenseValid();
            if(!isLicenseValid) {
                this.errorCollection.addErrorMessage(licenseManager.getLicenseCheckFailureMessage());
            }
        } catch (LicenseCheckException e) {
            this.errorCollection.addErrorMessage(e.getMessage());
        }
        return isLicenseValid;
    }

    /**
     * Evaluations warn within 10 days of expiry and other licenses within 45 days. getDuration
     * returns seconds, hence the multiplication by 1000 to compare with milliseconds. Example: a
     * paid license ending in 30 days gives 30 days in milliseconds, which is below 45 days, so the
     * result is true. An already passed date gives a negative difference and is also true.
     */
    public boolean isLicenseExpiringSoon() {
        boolean isLicenseExpiring = false;
        if (expiryDate != null) {

            Date now = new Date();
            long duration = (2 * DateUtils.Duration.WEEK.getSeconds());

            try {
                if (this.isEvaluation) {
                    duration = DateUtils.getDuration("10d");
                } else {
                    duration = DateUtils.getDuration("45d");
                }
            } catch (InvalidDurationException e) {
                e.printStackTrace();
            }

            isLicenseExpiring = (expiryDate.getTime() - now.getTime() < duration * 1000);


        }
        return isLicenseExpiring;

    }

    public boolean isLicenseValid() {
        return isLicenseValid(true);
    }

    /**
     * With _explicitly true, only this product's own result counts. Otherwise each other product
     * is asked for its implicit validity, and once the result is true the || skips the remaining
     * calls.
     */
    public boolean isLicenseValid(boolean _explicitly) {

        if(_explicitly){
            return isLicenseValid;
        }

        boolean isImplicitlyLicenseValid = this.isLicenseValid;

        if(null != this.otherLicenseDetails && !this.otherLicenseDetails.isEmpty()){
            for(LicenseDetails licenseDetails : this.otherLicenseDetails){
                isImplicitlyLicenseValid = isImplicitlyLicenseValid || licenseDetails.isLicenseValid(false);
            }
        }

        return isImplicitlyLicenseValid;
    }

    public boolean isNeedsInstallation() {
        return needsInstallation;
    }

    public LicenseContent getLicenseContent() {
        return this.licenseContent;
    }



    public boolean isUPMLicenseSetup() {
        return isUPMLicenseSetup;
    }

    public boolean isUPMLicenseValid() {
        return isUPMLicenseValid;
    }

    public boolean isLegacyLicenseSetup() {
        return isLegacyLicenseSetup;
    }

    public boolean isLegacyLicenseValid() {
        return isLegacyLicenseValid;
    }

    public Date getExpiryDate() {
       return this.expiryDate;
    }


    /**
     * Created from the manager's plugin license on the first call that finds one. An
     * AbstractMethodError, which the JVM raises when a called method has no implementation at run
     * time, is swallowed and leaves the proxy null. Callers must therefore handle null, and while
     * it stays null each call tries again.
     */
    public UPMLicenseProxy getUpmLicenseProxy() {
        if (upmLicenseProxy == null) {
            try {
                PluginLicense pluginLicense = this.licenseManager.getPluginLicense();
                if (pluginLicense != null) {
                    upmLicenseProxy = new UPMLicenseProxy(pluginLicense);
                }
            } catch (AbstractMethodError e) {
                upmLicenseProxy = null;
            }
        }
        return upmLicenseProxy;
    }


    public ErrorCollection getErrorCollection() {
        return errorCollection;
    }

    public ErrorCollection getWarningCollection() {
        return warningCollection;
    }

    public boolean isValidatedByUPM() {
        return isValidatedByUPM;
    }

    public boolean isValidatedByLegacy() {
        return isValidatedByLegacy;
    }

    public boolean isLicenseSetup() {
        return isLicenseSetup;
    }

    public boolean isEvaluation() {
        return isEvaluation;
    }
}
