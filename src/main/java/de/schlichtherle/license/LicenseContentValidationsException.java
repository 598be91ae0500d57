package de.schlichtherle.license;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects every cause found while validating a licence content. A cause listed among the
 * warning causes is kept but does not count as an error.
 */
public class LicenseContentValidationsException extends LicenseContentException {

    private static final long serialVersionUID = 1L;

    private final List<String> errorMessages = new ArrayList<String>();

    private final List<String> warningMessages = new ArrayList<String>();

    public LicenseContentValidationsException() {
        // Has no message of its own; getMessage builds it from the error causes.
        super(null);
    }

    @SuppressWarnings("rawtypes")
    public void addRootCause(String _cause, List _warningCauses) {
        // A null warning list makes every cause an error; causes are matched with equals.
        if (_warningCauses != null && _warningCauses.contains(_cause)) {
            warningMessages.add(_cause);
        } else {
            errorMessages.add(_cause);
        }
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    /**
     * Each error cause read through TrueLicense's own resources, one per line.
     */
    @Override
    public String getLocalizedMessage() {
        StringBuilder message = new StringBuilder();
        for (String cause : errorMessages) {
            // Warnings are left out, so with no errors the message is empty; every line, the last
            // included, ends with a newline.
            message.append(new LicenseContentException(cause).getLocalizedMessage()).append('\n');
        }
        return message.toString();
    }

    @Override
    public String getMessage() {
        return getLocalizedMessage();
    }
}
