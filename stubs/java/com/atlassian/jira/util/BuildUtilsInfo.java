// Stand-in for Jira's BuildUtilsInfo; the kit takes it but reads nothing from it.
package com.atlassian.jira.util;

public interface BuildUtilsInfo {
}
