// Stand-in for Jira's ComponentManager: the host's component registry, with constructor injection from it.
package com.atlassian.jira.component.pico;

import com.atlassian.jira.component.ComponentContainerState;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComponentManager {
    private static final ComponentManager INSTANCE = new ComponentManager();

    private final Map<Class<?>, Object> components = new LinkedHashMap<Class<?>, Object>();
    private final ComponentContainerState state = new ComponentContainerState();

    public static ComponentManager getInstance() {
        return INSTANCE;
    }

    public ComponentContainerState getState() {
        return state;
    }

    public void registerComponent(Class<?> key, Object component) {
        components.put(key, component);
    }

    /**
     * The component registered under this type, else the first one that is an instance of it.
     */
    public <T> T getComponent(Class<T> type) {
        return type.cast(find(type, components.values(), components.get(type)));
    }

    private static Object find(Class<?> type, Collection<?> candidates, Object exact) {
        if (exact != null) {
            return exact;
        }
        // Several matches give the first registered, where PicoContainer throws on an ambiguous
        // type.
        for (Object candidate : candidates) {
            if (type.isInstance(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Builds the class through its widest constructor whose parameters the given dependencies or the
     * registry can all fill.
     */
    public <T> T loadComponent(Class<T> componentClass, Collection<Object> dependencies) {
        List<Constructor<?>> constructors = new ArrayList<Constructor<?>>(Arrays.asList(componentClass.getConstructors()));
        constructors.sort(Comparator.comparingInt((Constructor<?> c) -> c.getParameterCount()).reversed());
        for (Constructor<?> constructor : constructors) {
            Object[] arguments = new Object[constructor.getParameterCount()];
            boolean resolved = true;
            for (int i = 0; i < arguments.length && resolved; i++) {
                Class<?> type = constructor.getParameterTypes()[i];
                arguments[i] = find(type, dependencies, getComponent(type));
                resolved = arguments[i] != null;
            }
            if (resolved) {
                try {
                    return componentClass.cast(constructor.newInstance(arguments));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot build " + componentClass.getName(), e);
                }
            }
        }
        throw new IllegalStateException("No constructor of " + componentClass.getName() + " can be satisfied");
    }
}
