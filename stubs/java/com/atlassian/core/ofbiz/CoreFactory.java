// Stand-in for Atlassian core's CoreFactory: hands out the host's entity delegator.
package com.atlassian.core.ofbiz;

import org.ofbiz.core.entity.GenericDelegator;

public class CoreFactory {
    private static final GenericDelegator DELEGATOR = new GenericDelegator();

    public static GenericDelegator getGenericDelegator() {
        return DELEGATOR;
    }
}
