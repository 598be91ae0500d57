// Stand-in for Jira's XsrfTokenGenerator: one random token per session.
package com.atlassian.jira.security.xsrf;

import java.util.UUID;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpServletRequest;

public class XsrfTokenGenerator {
    private static final String TOKEN = "atlassian.xsrf.token";

    public String generateToken(HttpServletRequest request) {
        HttpSession session = request.getSession();
        // Kept in the session, where Jira uses a cookie.
        if (session.getAttribute(TOKEN) == null) {
            session.setAttribute(TOKEN, UUID.randomUUID().toString());
        }
        return (String) session.getAttribute(TOKEN);
    }
}
