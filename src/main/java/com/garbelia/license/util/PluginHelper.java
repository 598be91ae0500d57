/*
 * Finds module descriptors across the plugins known to a PluginAccessor, keeping those whose
 * descriptor is an instance of a given class. The class-based methods build a type-check predicate
 * and pass it on. getModuleDescriptors builds a lazy Guava chain of transform, filter and concat
 * over each plugin's descriptors, which the collection methods copy into a list. getInstance
 * shares one helper whose accessor comes from ComponentAccessor; the public constructor takes an
 * accessor explicitly.
 */
package com.garbelia.license.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.collect.CollectionBuilder;
import com.atlassian.jira.util.collect.CollectionUtil;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.predicate.ModuleDescriptorPredicate;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Collection;

public class PluginHelper {

    /**
     * Created on the first getInstance call and kept; the accessor captured then is reused by all
     * later callers.
     */
    private static PluginHelper instance = null;

    protected PluginAccessor pluginAccessor;

    public static PluginHelper getInstance() {

        if(instance == null) {
            instance = new PluginHelper();
        }

        return instance;
    }

    protected PluginHelper() {

        // Looked up from Jira's component registry, so the PluginAccessor component must be
        // available when getInstance first runs.
        pluginAccessor = ComponentAccessor.getComponentOfType(PluginAccessor.class);
    }

    public PluginHelper(final PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }


    /**
     * @param <T>
     * @param <M>
     * @param _clazzT : Type of ModuleDescriptor
     * @param _clazzM : Class of the module
     */
    public <T, M> Collection<ModuleDescriptor<M>> getModuleDescriptorsOfAllPlugins(Class<T> _clazzT, Class<M> _clazzM) {

        return getModuleDescriptorsOfAllPlugins(getModuleDescriptorPredicate(_clazzT, _clazzM));
    }

    public <M> Collection<ModuleDescriptor<M>> getModuleDescriptorsOfAllPlugins(ModuleDescriptorPredicate<M> moduleDescriptorPredicate) {

        // Copies the lazy iterable into a list, so the returned collection reflects the plugins
        // and descriptors at call time.
        return CollectionUtil.toList(getModuleDescriptors(pluginAccessor.getPlugins(), moduleDescriptorPredicate));
    }

    public <M> Collection<ModuleDescriptor<M>> getModuleDescriptorsOfPlugin(Plugin _plugin, ModuleDescriptorPredicate<M> moduleDescriptorPredicate) {

        // Wraps the single plugin in a one-element list to reuse the multi-plugin path.
        return CollectionUtil.toList(getModuleDescriptors(CollectionBuilder.<Plugin>list(_plugin), moduleDescriptorPredicate));
    }

    /**
     * @param <T>
     * @param <M>
     * @param _plugin
     * @param _clazzT : Type of the ModuleDescriptor
     * @param _clazzM : Class of the module
     */
    public <T, M> Collection<ModuleDescriptor<M>> getModuleDescriptorsOfPlugin(Plugin _plugin, Class<T> _clazzT, Class<M> _clazzM) {

        return getModuleDescriptorsOfPlugin(_plugin, getModuleDescriptorPredicate(_clazzT, _clazzM));
    }


    /**
     * Collects the module descriptors of the given plugins that match the predicate.
     */
    @SuppressWarnings("unchecked")
    public <M> Iterable<ModuleDescriptor<M>> getModuleDescriptors(Collection<Plugin> plugins, final ModuleDescriptorPredicate<M> predicate)
    {
        // An unchecked cast only; nothing here verifies that the descriptor's module is really of
        // type M.
        final Function<ModuleDescriptor<?>, ModuleDescriptor<M>> coercer = new Function<ModuleDescriptor<?>, ModuleDescriptor<M>>()
        {
            @Override
            public ModuleDescriptor<M> apply(ModuleDescriptor<?> input)
            {
                return (ModuleDescriptor<M>)input;
            }
        };

        // Adapts the plugin framework predicate to Guava's Predicate so Iterables.filter can use
        // it.
        final Predicate<ModuleDescriptor<M>> adapter = new Predicate<ModuleDescriptor<M>>()
        {
            @Override
            public boolean apply(ModuleDescriptor<M> input)
            {
                return predicate.matches(input);
            }
        };

        final Function<Plugin, Iterable<ModuleDescriptor<M>>> descriptorExtractor = new Function<Plugin, Iterable<ModuleDescriptor<M>>>()
        {
            @Override
            public Iterable<ModuleDescriptor<M>> apply(Plugin plugin)
            {
                return Iterables.filter(Iterables.transform(plugin.getModuleDescriptors(), coercer), adapter);
            }
        };

        // Nothing is evaluated until the result is iterated. Each iteration re-reads every
        // plugin's descriptors and re-applies the filter.
        return Iterables.concat(Iterables.transform(plugins, descriptorExtractor));
    }




    /**
     * @param <T>
     * @param <M>
     * @param _clazzT : Type of the class of the ModuleDescriptor
     * @param _clazzM : Type of the module behind the ModuleDescriptor
     */
    private <T, M> ModuleDescriptorPredicate<M> getModuleDescriptorPredicate(final Class<T> _clazzT, final Class<M> _clazzM) {

        return new ModuleDescriptorPredicate<M>()
        {
            @Override
            public boolean matches(ModuleDescriptor<? extends M> moduleDescriptor)
            {
                // Only the descriptor class is tested; _clazzM fixes the generic type but is never
                // checked. For example, passing a descriptor class keeps every descriptor that is
                // an instance of it, whatever module class it produces.
                return _clazzT.isInstance(moduleDescriptor);
            }
        };
    }


}
