// Stand-in for Jira's @SupportedMethods annotation.
package com.atlassian.jira.security.request;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SupportedMethods {
    RequestMethod[] value();
}
