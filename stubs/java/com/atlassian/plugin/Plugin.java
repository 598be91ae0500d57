// Stand-in for the Atlassian plugin system's Plugin: a loaded plugin's key, name, class loader and module descriptors.
package com.atlassian.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Plugin {
    private final String key;
    private final String name;
    private final ClassLoader classLoader;
    private final List<ModuleDescriptor<?>> moduleDescriptors = new ArrayList<ModuleDescriptor<?>>();
    private final List<String> i18nBundles = new ArrayList<String>();

    public Plugin(String key, String name, ClassLoader classLoader) {
        this.key = key;
        this.name = name;
        this.classLoader = classLoader;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public Collection<ModuleDescriptor<?>> getModuleDescriptors() {
        return moduleDescriptors;
    }

    public void addModuleDescriptor(ModuleDescriptor<?> moduleDescriptor) {
        moduleDescriptors.add(moduleDescriptor);
    }

    /**
     * Jira's Plugin has no such list; its i18n bundles are resource descriptors of type i18n.
     */
    public List<String> getI18nBundles() {
        return i18nBundles;
    }

    public void addI18nBundle(String bundleName) {
        i18nBundles.add(bundleName);
    }
}
