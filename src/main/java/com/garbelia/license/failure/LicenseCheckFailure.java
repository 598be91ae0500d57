/*
 * Records one failed license check with the policies resolved from its name, and tracks the event
 * currently raised for one policy and when that policy may apply again. setEventForPolicy opens a
 * window timed from the moment of the call. checkApplicatedPolicy clears the event once its end
 * has passed. isNextApplicableDateReached then turns true once no event is held and the frequency
 * period has passed. Both checks read dates that only setEventForPolicy sets, so it must run
 * first.
 */
package com.garbelia.license.failure;

import com.garbelia.license.policies.ILicensePolicy;
import com.garbelia.license.policies.LicensePoliciesFactory;
import com.atlassian.johnson.event.Event;

import java.util.Date;
import java.util.List;

public class LicenseCheckFailure {

    private String policiesName;
    private List<ILicensePolicy> policies;
    private Date occuringDate;
    private String errorMessage;
    private FailureLevel failureLevel;
    private Date eventEndDate;
    private Date nextApplicableDate;
    private ILicensePolicy currentPolicy;
    private Event event;

    public LicenseCheckFailure(final String _policiesName, final Date _occuringDate,
            final String _errorMessage, final FailureLevel _failureLevel) {
        policiesName = _policiesName;
        // Policies are looked up from the name once, at construction, and the list is kept for the
        // object's lifetime.
        policies = LicensePoliciesFactory.getPolicies(_policiesName);
        occuringDate = _occuringDate;
        errorMessage = _errorMessage;
        failureLevel = _failureLevel;
    }

    public List<ILicensePolicy> getPolicies() {
        return policies;
    }

    public Date getOccuringDate() {
        return occuringDate;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getPoliciesName() {
        return policiesName;
    }

    public Event getEvent() {
        return event;
    }

    /**
     * Stays true after the event is cleared, because checkApplicatedPolicy resets only the event
     * and its end date and never the current policy.
     */
    public boolean hasApplicatedPolicy() {
        return currentPolicy != null;
    }

    public void checkApplicatedPolicy() {
        if (event != null) {
            // Only the event expires here; nextApplicableDate is kept, so the frequency wait
            // continues after the event is dropped.
            if (new Date().getTime() > eventEndDate.getTime()) {
                event = null;
                eventEndDate = null;
            }
        }
    }

    public void setEventForPolicy(final Event _event, final ILicensePolicy _policy) {
        this.currentPolicy = _policy;
        this.event = _event;
        // Durations are in seconds, and multiplying by 1000L converts them to milliseconds in long
        // arithmetic. Example: duration 60 and frequency 3600 end the event 60 s after the call
        // and allow the next one 3600 s after the call, not after the event ends.
        this.eventEndDate = new Date(System.currentTimeMillis() + currentPolicy.getDuration() * 1000L);
        this.nextApplicableDate = new Date(System.currentTimeMillis() + currentPolicy.getFrequency() * 1000L);
    }

    public Date getNextApplicableDate() {
        return nextApplicableDate;
    }

    public boolean isNextApplicableDateReached() {
        // An event that is still held blocks this even when the frequency time has passed, so
        // checkApplicatedPolicy must clear the event first.
        return event == null && new Date().getTime() > nextApplicableDate.getTime();
    }

    public ILicensePolicy getCurrentPolicy() {
        return this.currentPolicy;
    }

    public void setCurrentPolicy(final ILicensePolicy _currentPolicy) {
        this.currentPolicy = _currentPolicy;
    }

    public void setEvent(final Event _event) {
        this.event = _event;
    }

    public FailureLevel getFailureLevel() {
        return failureLevel;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("policiesName=").append(policiesName).append("\n");
        // occuringDate must be non-null here, or toString throws.
        buffer.append("occuringDate=").append(occuringDate.toString()).append("\n");
        buffer.append("errorMessage=").append(errorMessage).append("\n");
        buffer.append("failureLevel=").append(failureLevel).append("\n");
        return buffer.toString();
    }
}
