// Stand-in for Jira's @RequiresXsrfCheck annotation.
package com.atlassian.jira.security.xsrf;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresXsrfCheck {
}
