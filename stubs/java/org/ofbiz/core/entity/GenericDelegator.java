// Stand-in for OfBiz's GenericDelegator: hands out the next sequence id, counting per entity name.
package org.ofbiz.core.entity;

import java.util.HashMap;
import java.util.Map;

public class GenericDelegator {
    private final Map<String, Long> sequences = new HashMap<String, Long>();

    public synchronized Long getNextSeqId(String entityName) {
        // Counts start at 1 and live only in memory; OfBiz keeps its sequences in the database.
        return sequences.merge(entityName, 1L, Long::sum);
    }
}
