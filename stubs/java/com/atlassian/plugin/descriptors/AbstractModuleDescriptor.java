// Stand-in for the Atlassian plugin system's AbstractModuleDescriptor: reads the module's key and name.
package com.atlassian.plugin.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;

import org.dom4j.Element;

public abstract class AbstractModuleDescriptor<T> implements ModuleDescriptor<T> {
    protected final ModuleFactory moduleFactory;
    private String key;
    private String name;
    private Plugin plugin;

    public AbstractModuleDescriptor(ModuleFactory moduleFactory) {
        this.moduleFactory = moduleFactory;
    }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        this.plugin = plugin;
        // Only key and name are read; the real init also reads the class, description and params.
        this.key = element.attributeValue("key");
        this.name = element.attributeValue("name");
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPluginKey() {
        return plugin.getKey();
    }

    @Override
    public abstract T getModule();

    @Override
    public void enabled() {
    }

    @Override
    public void disabled() {
    }
}
