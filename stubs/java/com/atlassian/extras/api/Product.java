// Stand-in for Atlassian extras' Product.
package com.atlassian.extras.api;

public enum Product {
    JIRA
}
