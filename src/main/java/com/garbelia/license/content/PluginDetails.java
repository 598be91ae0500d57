package com.garbelia.license.content;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

/**
 * <p>
 * A utility class to keep track of plugins.
 * </p>
 */
public class PluginDetails {
    protected PluginAccessor pluginAccessor;

    private String pluginKey;

    /**
     * <code>true</code> if a plugin is present.
     *
     * @see PluginAccessor#getPlugin(String)
     */
    private boolean isPresent;

    /**
     * <code>true</code> if a plugin is enabled in the running environment.
     *
     * @see PluginAccessor#isPluginEnabled(String)
     */
    private boolean isEnabled;

    /**
     * The status flags are captured once here; call refresh() to pick up later install or enable
     * changes.
     */
    public PluginDetails(PluginAccessor _pluginAccessor, String _pluginKey) {
        super();
        this.pluginAccessor = _pluginAccessor;
        this.pluginKey = _pluginKey;

        this.refresh();
    }

    /**
     * Refresh or re-initialize the status of this object.
     */
    public void refresh() {
        this.isPresent = this.pluginAccessor.getPlugin(pluginKey) != null;
        // Enabled is only checked when the plugin exists, so a missing plugin is never reported as
        // enabled.
        this.isEnabled = this.isPresent && this.pluginAccessor.isPluginEnabled(pluginKey);
    }

    /**
     * @return the plugin name or an error message if the plugin is missing.
     */
    public String getName() {
        // Looks the plugin up again; one removed after the last refresh is reported missing.
        final Plugin plugin = isPresent ? this.pluginAccessor.getPlugin(pluginKey) : null;
        return plugin != null ? plugin.getName() : "Plugin [" + pluginKey + "] is missing.";
    }

    /**
     * <p>
     * Returns the plugin's status.
     * </p>
     * <p>
     * The status is a one-word label designed to be displayed in a status area through a class CSS.
     * </p>
     *
     * <pre>
     * Status | Description
     * ———————|————————————————————————————————————————————————————————————————
     * missingPlugin | The plugin is not installed.
     * disabledPlugin | The plugin is installed but not enabled.
     * enabledInstalledPlugin | The plugin is installed and properly enabled.
     * </pre>
     *
     * @return one of the status.
     */
    public String getStatus() {
        String status = null;
        if (isPresent) {
            if (isEnabled) {
                status = "enabledInstalledPlugin";
            } else {
                status = "disabledPlugin";
            }
        } else {
            status = "missingPlugin";
        }
        return status;
    }

    /**
     * @return the pluginKey
     */
    public String getPluginKey() {
        return pluginKey;
    }

    /**
     * @param pluginKey the pluginKey to set
     */
    public void setPluginKey(String pluginKey) {
        // Changing the key does not refresh the flags, which still describe the old key until
        // refresh() is called.
        this.pluginKey = pluginKey;
    }

    /**
     * @return the isPresent
     */
    public boolean isPresent() {
        return isPresent;
    }

    /**
     * @return the isEnabled
     */
    public boolean isEnabled() {
        return isEnabled;
    }

}
