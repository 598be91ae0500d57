/*
 * Calls static build methods (getVersion, getCurrentBuildDate, getBuildInformation) on a class
 * loaded by name from a given class loader. Reflection is used, so there is no compile-time
 * dependency on that class. The factory returns null when the class cannot be loaded; each getter
 * throws if the method is missing or fails.
 */
package com.garbelia.license.util;

import com.atlassian.core.util.ClassLoaderUtils;

import java.lang.reflect.Method;
import java.util.Date;

public final class BuildUtilsWrapper {

    private Class buildUtilsClass;

    @SuppressWarnings("rawtypes")
    protected BuildUtilsWrapper(Class _buildUtilsClass) {

        buildUtilsClass = _buildUtilsClass;
    }

    @SuppressWarnings("rawtypes")
    public static BuildUtilsWrapper getBuildUtilsWrapper(final String pluginBuildDateFQCN, final ClassLoader _classLoader) {


        Class pluginBuildDateClass;

        BuildUtilsWrapper buildUtilsWrapper = null;

        try {
            // A ClassNotFoundException is swallowed, leaving the wrapper null for the caller to
            // check.
            pluginBuildDateClass = ClassLoaderUtils.loadClass(pluginBuildDateFQCN, _classLoader);
            buildUtilsWrapper = new BuildUtilsWrapper(pluginBuildDateClass);
        } catch (ClassNotFoundException e) {
        }



        return buildUtilsWrapper;
    }


    @SuppressWarnings("unchecked")
    public String getVersion() throws Exception {



        // A null parameter-type array selects the public no-argument method. invoke with a null
        // target works only because the method is static, and the cast fails if it returns
        // something other than a String.
        Method method = buildUtilsClass.getMethod("getVersion", null);

        return (String)method.invoke(null, null);
    }

    @SuppressWarnings({ "unchecked", "deprecation" })
    public Date getCurrentBuildDate() throws Exception {

        Method method = buildUtilsClass.getMethod("getCurrentBuildDate", null);

        return (Date)method.invoke(null, null);
    }

    @SuppressWarnings({ "unchecked", "deprecation" })
    public String getBuildInformation() throws Exception {

        Method method = buildUtilsClass.getMethod("getBuildInformation", null);

        return (String)method.invoke(null, null);
    }
}
