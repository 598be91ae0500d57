// Stand-in for Jira's CollectionUtil.
package com.atlassian.jira.util.collect;

import java.util.ArrayList;
import java.util.List;

public class CollectionUtil {
    public static <T> List<T> toList(Iterable<? extends T> iterable) {
        List<T> list = new ArrayList<T>();
        for (T element : iterable) {
            list.add(element);
        }
        return list;
    }
}
