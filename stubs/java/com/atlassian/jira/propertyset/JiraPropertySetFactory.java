// Stand-in for Jira's JiraPropertySetFactory: one in-memory property set per entity name and id.
package com.atlassian.jira.propertyset;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import java.util.HashMap;
import java.util.Map;

public class JiraPropertySetFactory {
    private final Map<String, PropertySet> propertySets = new HashMap<String, PropertySet>();

    public synchronized PropertySet buildCachingPropertySet(String entityName, Long entityId) {
        // Kept in memory only; Jira's property sets are stored in the database.
        return propertySets.computeIfAbsent(entityName + "#" + entityId, key -> {
            MemoryPropertySet propertySet = new MemoryPropertySet();
            propertySet.init(new HashMap<Object, Object>(), new HashMap<Object, Object>());
            return propertySet;
        });
    }
}
