// Stand-in for the Atlassian plugin system's ModuleDescriptorPredicate.
package com.atlassian.plugin.predicate;

import com.atlassian.plugin.ModuleDescriptor;

public interface ModuleDescriptorPredicate<M> {
    boolean matches(ModuleDescriptor<? extends M> moduleDescriptor);
}
