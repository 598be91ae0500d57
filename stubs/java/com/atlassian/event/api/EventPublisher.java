// Stand-in for Atlassian's EventPublisher: publish calls each registered @EventListener method whose parameter accepts the event.
package com.atlassian.event.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventPublisher {
    private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

    public void register(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        // As the real publisher does, a failing listener is reported and the others still run.
                        System.err.println("Listener " + method + " failed: " + e.getCause());
                    }
                }
            }
        }
    }
}
