package com.garbelia.license.exceptions;

/**
 * Raised when a licence check cannot be passed; the message tells why.
 */
public class LicenseCheckException extends Exception {

    /**
     * A fixed serial version keeps serialized instances readable across builds.
     */
    private static final long serialVersionUID = 1L;

    public LicenseCheckException(String _message) {
        super(_message);
    }
}
