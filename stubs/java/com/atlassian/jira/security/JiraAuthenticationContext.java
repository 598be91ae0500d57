// Stand-in for Jira's JiraAuthenticationContext: the user of the current request and an i18n helper for them.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.I18nBean;

public class JiraAuthenticationContext {
    private volatile ApplicationUser loggedInUser;

    public ApplicationUser getLoggedInUser() {
        return loggedInUser;
    }

    public void setLoggedInUser(ApplicationUser loggedInUser) {
        this.loggedInUser = loggedInUser;
    }

    public I18nHelper getI18nHelper() {
        return new I18nBean(loggedInUser);
    }
}
