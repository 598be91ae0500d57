/*
 * Builds a new i18n helper for the user currently logged in to Jira on each call, without caching
 * it between calls.
 */
package com.garbelia.license.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.I18nBean;

public class I18nBeanHelper {

    public static I18nHelper getI18nHelper() {
        final ApplicationUser remoteUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        final I18nBean i18nBean = new I18nBean(remoteUser);
        return i18nBean;
    }
}
