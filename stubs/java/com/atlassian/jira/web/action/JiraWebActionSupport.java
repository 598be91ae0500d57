// Stand-in for Jira's JiraWebActionSupport: a webwork action that knows its request, the current user and how to redirect.
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import webwork.action.ActionSupport;
import webwork.action.CommandDriven;
import webwork.action.ServletActionContext;

public class JiraWebActionSupport extends ActionSupport implements CommandDriven {
    protected final HttpServletRequest request = ServletActionContext.getRequest();

    public HttpServletRequest getHttpRequest() {
        return request;
    }

    /**
     * Sends the redirect on the current response and returns "none", the result with no view.
     */
    public String getRedirect(String url) {
        HttpServletResponse response = ServletActionContext.getResponse();
        try {
            response.sendRedirect(url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "none";
    }

    public boolean isSystemAdministrator() {
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        return user != null && user.isSystemAdministrator();
    }
}
