// Stand-in for the Atlassian plugin system's ModuleFactory; the host hands one to module descriptors.
package com.atlassian.plugin.module;

public interface ModuleFactory {
}
