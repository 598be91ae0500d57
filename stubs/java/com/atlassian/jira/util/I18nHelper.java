// Stand-in for Jira's I18nHelper.
package com.atlassian.jira.util;

public interface I18nHelper {
    String getText(String key);

    String getText(String key, Object... parameters);
}
