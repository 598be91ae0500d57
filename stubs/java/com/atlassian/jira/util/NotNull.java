// Stand-in for Jira's @NotNull annotation.
package com.atlassian.jira.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface NotNull {
}
