// Stand-in for Jira's I18nBean: formats the texts of the loaded plugins' i18n bundles with MessageFormat; an unknown key gives the key.
package com.atlassian.jira.web.bean;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18nBean implements I18nHelper {
    private final ApplicationUser user;

    public I18nBean(ApplicationUser user) {
        this.user = user;
    }

    @Override
    public String getText(String key) {
        return getText(key, new Object[0]);
    }

    @Override
    public String getText(String key, Object... parameters) {
        PluginAccessor pluginAccessor = ComponentAccessor.getComponent(PluginAccessor.class);
        if (pluginAccessor != null) {
            for (Plugin plugin : pluginAccessor.getPlugins()) {
                for (String bundleName : plugin.getI18nBundles()) {
                    try {
                        // The user is never read: root-locale texts only, where Jira uses the
                        // user's locale.
                        ResourceBundle bundle = ResourceBundle.getBundle(bundleName, java.util.Locale.ROOT, plugin.getClassLoader());
                        if (bundle.containsKey(key)) {
                            return MessageFormat.format(bundle.getString(key), parameters);
                        }
                    } catch (MissingResourceException e) {
                        // a declared bundle that is not there holds no text
                    }
                }
            }
        }
        return key;
    }
}
