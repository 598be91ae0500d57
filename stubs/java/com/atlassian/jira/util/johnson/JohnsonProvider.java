// Stand-in for Jira's JohnsonProvider: hands out the host's Johnson event container.
package com.atlassian.jira.util.johnson;

import com.atlassian.johnson.JohnsonEventContainer;

public class JohnsonProvider {
    private final JohnsonEventContainer container = new JohnsonEventContainer();

    public JohnsonEventContainer getContainer() {
        return container;
    }
}
