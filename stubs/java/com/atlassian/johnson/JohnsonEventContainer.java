// Stand-in for Johnson's JohnsonEventContainer: keeps the events added to it.
package com.atlassian.johnson;

import com.atlassian.johnson.event.Event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JohnsonEventContainer {
    private final List<Event> events = new CopyOnWriteArrayList<Event>();

    public void addEvent(Event event) {
        events.add(event);
    }

    public List<Event> getEvents() {
        return events;
    }
}
