package com.garbelia.license.content;

import com.garbelia.license.LicensesTypes;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Encapsulate the translation between internal object constant and the method used to query it.
 *
 * @see PluginLicense
 */
public class ExtraWrapper {

    private static final String MODULES = "modules";

    private static final String MAINTENANCE_START_DATE = "maintenanceStartDate";

    private static final String MAINTENANCE_END_DATE = "maintenanceEndDate";

    private static final String SUPPPORT_START_DATE = "supportStartDate";

    private static final String SUPPPORT_END_DATE = "supportEndDate";

    private static final String SERVER_ID = "sid";

    private static final String LICENSE_TYPE = "licenseType";

    private static final String LICENSE_STATUS = "licenseStatus";

    private final Map<String, Object> object;

    /**
     * Does not do anything.
     */
    protected ExtraWrapper() {
        object = null;
    }

    /**
     * @param object extra parsed from a license key
     */
    public ExtraWrapper(final Map<String, Object> object) {
        // The field is assigned before the null check, but a null map still aborts construction
        // with IllegalArgumentException.
        this.object = object;
        if (object == null) {
            throw new IllegalArgumentException("The extra object must not be null");
        }
    }

    /**
     * @return true if the maintenance end date has passed, false otherwise.
     */
    public boolean isMaintenanceDatePassed() {
        Date dt = this.getMaintenanceEndDate();
        // A missing end date counts as not passed; the comparison uses the current time at each
        // call, so results change over time.
        return dt != null && dt.before(Calendar.getInstance().getTime());
    }

    /**
     * @return true if no support remains, false otherwise
     */
    public boolean isSupportDatePassed() {
        Date dt = this.getSupportEndDate();
        return dt != null && dt.before(Calendar.getInstance().getTime());
    }

    /**
     * @return the modules, or an empty list if there are none.
     */
    public List<String> getModules() {
        // The map must hold a String[] under this key; any other type fails with
        // ClassCastException.
        String[] modules = (String[]) object.get(MODULES);
        return modules != null ? Arrays.asList(modules) : Collections.<String> emptyList();
    }

    /**
     * @return date or null
     */
    public Date getMaintenanceStartDate() {
        Date date = (Date) object.get(MAINTENANCE_START_DATE);
        return date;
    }

    /**
     * @return date or null
     */
    public Date getMaintenanceEndDate() {
        Date date = (Date) object.get(MAINTENANCE_END_DATE);
        return date;
    }

    /**
     * @return date or null
     */
    public Date getSupportStartDate() {
        Date date = (Date) object.get(SUPPPORT_START_DATE);
        return date;
    }

    /**
     * @return date or null
     */
    public Date getSupportEndDate() {
        Date date = (Date) object.get(SUPPPORT_END_DATE);
        return date;
    }

    /**
     * @return Atlassian server id or null
     */
    public String getServerId() {
        String sid = (String) object.get(SERVER_ID);
        return sid;
    }

    /**
     * @see LicensesTypes
     * @return true if this is an evaluation license.
     */
    public boolean isEvaluation() {
        // Throws NullPointerException when the map has no licence type, since equals is called on
        // it.
        String licenseType = this.getLicenseType();
        boolean isEvaluation = licenseType.equals(LicensesTypes.LICENSE_TRIAL) || licenseType.equals(LicensesTypes.LICENSE_TRIAL_EXTENSION)
                || licenseType.equals(LicensesTypes.LICENSE_RENEW);
        return isEvaluation;
    }

    /**
     * @see LicensesTypes
     * @return the raw license type, or <b>null</b>
     */
    public String getLicenseType() {
        String licenseType = (String) object.get(LICENSE_TYPE);
        return licenseType;
    }

    /**
     * {@link #LICENSE_STATUS} 
     * @return never return <b>null</b>
     */
    public String getLicenseStatus() {
        String licenseStatus = (String) object.get(LICENSE_STATUS);
        // A missing status reads as an empty string, so callers can append to it without null
        // checks.
        return licenseStatus == null ? "" : licenseStatus;
    }

    public void setLicenseStatus(String _status) {
        // Writes into the map given to the constructor, so the change is visible to whoever owns
        // that map.
        this.object.put(LICENSE_STATUS, _status);
    }

    public void addLicenseStatus(String _status) {
        // Statuses accumulate as an HTML line-break list; on an empty status the result starts
        // with the break, e.g. "" + "<br />" + "A".
        this.object.put(LICENSE_STATUS, this.getLicenseStatus() + "<br />" + _status);
    }

}
