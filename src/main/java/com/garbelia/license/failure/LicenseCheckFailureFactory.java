/*
 * Static helpers that create failures with a fixed severity and test a list of failures for any
 * HIGH one.
 */
package com.garbelia.license.failure;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class LicenseCheckFailureFactory {

    public static LicenseCheckFailure getLicenseCheckHighFailure(
            final String _policiesName, final Date _occuringDate,
            final String _errorMessage) {
        return new LicenseCheckFailure(_policiesName, _occuringDate, _errorMessage, FailureLevel.HIGH);
    }

    public static LicenseCheckFailure getLicenseCheckLowFailure(
            final String _policiesName, final Date _occuringDate,
            final String _errorMessage) {
        return new LicenseCheckFailure(_policiesName, _occuringDate, _errorMessage, FailureLevel.LOW);
    }

    public static boolean hasHighCheckFailure(final List<LicenseCheckFailure> _licenseCheckFailures) {
        boolean hasHighCheckFailure = false;
        Iterator<LicenseCheckFailure> iterator = _licenseCheckFailures.iterator();
        LicenseCheckFailure failure;
        // The loop stops at the first HIGH failure. For LOW, HIGH, LOW it reads two elements and
        // returns true, and an empty list returns false.
        while (iterator.hasNext() && !hasHighCheckFailure) {
            failure = iterator.next();
            hasHighCheckFailure = failure.getFailureLevel() == FailureLevel.HIGH;
        }
        return hasHighCheckFailure;
    }
}
