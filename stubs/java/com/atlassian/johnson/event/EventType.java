// Stand-in for Johnson's EventType, named by its text.
package com.atlassian.johnson.event;

public final class EventType {
    private final String name;

    private EventType(String name) {
        this.name = name;
    }

    public static EventType get(String name) {
        return new EventType(name);
    }
}
