// Stand-in for the Atlassian plugin system's ModuleDescriptor: one module declared in a plugin's atlassian-plugin.xml.
package com.atlassian.plugin;

import org.dom4j.Element;

public interface ModuleDescriptor<T> {
    void init(Plugin plugin, Element element) throws PluginParseException;

    String getKey();

    String getName();

    String getPluginKey();

    T getModule();

    void enabled();

    void disabled();
}
