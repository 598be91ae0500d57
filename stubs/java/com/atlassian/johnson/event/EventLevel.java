// Stand-in for Johnson's EventLevel, named by its text.
package com.atlassian.johnson.event;

public final class EventLevel {
    private final String name;

    private EventLevel(String name) {
        this.name = name;
    }

    public static EventLevel get(String name) {
        return new EventLevel(name);
    }

    public String getName() {
        return name;
    }
}
