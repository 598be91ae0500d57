/*
 * Describes a plugin by its key and derives resource keys, a download path and a BuildUtils class
 * name from it. webworkKey defaults to "Actions", and both keys can be replaced through chained
 * protected setters.
 */
package com.garbelia.license.content;

import com.garbelia.products.IPluginInfos;

public class PluginInfos implements IPluginInfos {

    private String pluginKey = null;

    private String webworkKey = "Actions";

    public PluginInfos(String _pluginKey) {
        super();
        this.pluginKey = _pluginKey;
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }

    @Override
    public String getWebworkKey() {
        return webworkKey;
    }

    /**
     * @see IPluginInfos#getPluginDownloadPath()
     */
    @Override
    public String getPluginDownloadPath() {
        // For key "a.b" with the default webwork key, this gives
        // "/download/resources/a.b:Actions".
        return "/download/resources/" + this.getPluginKey() + ":" + this.getWebworkKey();
    }

    /**
     * @see IPluginInfos#getResourceKey(String)
     */
    @Override
    public String getResourceKey(String _moduleKey) {
        // For example, key "a.b" and module "m" give "a.b:m".
        return this.getPluginKey() + ":" + _moduleKey;
    }

    /**
     * @param _webworkKey the webworkKey to set
     */
    protected PluginInfos setWebworkKey(String _webworkKey) {
        this.webworkKey = _webworkKey;
        return this;
    }

    /**
     * @param _pluginKey the pluginKey to set
     */
    protected PluginInfos setPluginKey(String _pluginKey) {
        this.pluginKey = _pluginKey;
        return this;
    }

    @Override
    public String getBuildUtilsFQCN() {
        // replaceAll takes a regex, so the dot matches any character. For example, "jira.plugin.x"
        // becomes "com.x.BuildUtils".
        return getPluginKey().replaceAll("jira.plugin", "com") + ".BuildUtils";
    }

}
