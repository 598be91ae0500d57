/*
 * Adds the given event to the Johnson event container. The JohnsonProvider is looked up through
 * ComponentAccessor on every call, not cached.
 */
package com.garbelia.license.manager;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.johnson.JohnsonProvider;
import com.atlassian.johnson.JohnsonEventContainer;
import com.atlassian.johnson.event.Event;

import javax.servlet.ServletContext;

public class JohnsonEventHelper {
  public static void addEvent(final ServletContext _servletContext,
                              final Event _event) {
    final JohnsonProvider johnsonProvider = ComponentAccessor.getComponent(JohnsonProvider.class);
    final JohnsonEventContainer johnsonEventContainer = johnsonProvider.getContainer();
    johnsonEventContainer.addEvent(_event);
  }
}
