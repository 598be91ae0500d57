// Stand-in for Atlassian extras' JiraLicense: only what compiles the kit's JiraLicenseServiceProxy.
package com.atlassian.extras.api.jira;

import com.atlassian.extras.api.Product;

public interface JiraLicense {
    JiraLicense getProductLicense(Product product);
}
