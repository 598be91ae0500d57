// Stand-in for Johnson's Event.
package com.atlassian.johnson.event;

public class Event {
    /**
     * No getter here, unlike Johnson's getKey.
     */
    private final EventType key;
    private final String desc;
    private final EventLevel level;

    public Event(EventType key, String desc, EventLevel level) {
        this.key = key;
        this.desc = desc;
        this.level = level;
    }

    public String getDesc() {
        return desc;
    }

    public EventLevel getLevel() {
        return level;
    }
}
