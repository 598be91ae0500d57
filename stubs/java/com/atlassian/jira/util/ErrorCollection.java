// Stand-in for Jira's ErrorCollection.
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;

public interface ErrorCollection {
    void addError(String field, String message);

    void addErrorMessage(String message);

    void addErrors(Map<String, String> errors);

    Collection<String> getErrorMessages();

    Map<String, String> getErrors();

    boolean hasAnyErrors();
}
