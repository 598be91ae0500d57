// Stand-in for Atlassian core's ClassLoaderUtils: loads a class through the context class loader, then the given one.
package com.atlassian.core.util;

public class ClassLoaderUtils {
    @SuppressWarnings("rawtypes")
    public static Class loadClass(String className, Class callingClass) throws ClassNotFoundException {
        return loadClass(className, callingClass.getClassLoader());
    }

    @SuppressWarnings("rawtypes")
    public static Class loadClass(String className, ClassLoader classLoader) throws ClassNotFoundException {
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        if (contextClassLoader != null) {
            try {
                return Class.forName(className, true, contextClassLoader);
            } catch (ClassNotFoundException e) {
                // fall through to the given loader
            }
        }
        return Class.forName(className, true, classLoader);
    }
}
