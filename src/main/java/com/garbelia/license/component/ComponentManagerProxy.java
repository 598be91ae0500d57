/*
 * Static access to Jira's ComponentManager singleton, used to load a component class with given
 * dependencies and to check whether the container is ready.
 */
package com.garbelia.license.component;

import com.atlassian.jira.component.ComponentContainerState;
import com.atlassian.jira.component.pico.ComponentManager;

import java.util.Collection;

public class ComponentManagerProxy {

    public static <T> T loadComponent(Class<T> componentClass, Collection<Object> dependencies) {
        return ComponentManager.getInstance().loadComponent(componentClass, dependencies);
    }

    /**
     * @see ComponentContainerState#isStarted()
     * @return true if the component container is fully started
     */
    public static boolean isStarted() {
        ComponentContainerState state = ComponentManager.getInstance().getState();
        // All four flags must hold, so a container that is registered and initialised but whose
        // plugin system has not started reports false.
        return (state.isComponentsRegistered() && state.isContainerInitialised() && state.isPluginSystemStarted() && state.isStarted());
    }
}
