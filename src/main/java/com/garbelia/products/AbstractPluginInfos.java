package com.garbelia.products;

/**
 * Default plugin infos. The webwork key defaults to "Actions", and both keys can be reset through
 * the chained setters.
 */
public class AbstractPluginInfos implements IPluginInfos {

    private String pluginKey = null;

    private String webworkKey = "Actions";

    /**
     * @param _pluginKey
     */
    protected AbstractPluginInfos(String _pluginKey) {
        pluginKey = _pluginKey;
    }

    /**
     * Get Plugin KEY
     * 
     * @return
     */
    @Override
    public String getPluginKey() {
        return pluginKey;
    }

    /**
     * The webworkKey used by the Product, the suffix of the jira module key after the plugin key.
     * 
     * @return the webworkKey
     */
    @Override
    public String getWebworkKey() {
        return webworkKey;
    }

    @Override
    public String getPluginDownloadPath() {
        // For plugin key "a.b" with the default webwork key, gives
        // "/download/resources/a.b:Actions".
        return "/download/resources/" + getPluginKey() + ":" + getWebworkKey();
    }

    /**
     * @param _moduleKey
     * @return the plugin key and module key joined by ':'
     */
    @Override
    public String getResourceKey(String _moduleKey) {
        return getPluginKey() + ":" + _moduleKey;
    }

    /**
     * @param _webworkKey
     * @return {@code this}
     */
    protected AbstractPluginInfos setWebworkKey(String _webworkKey) {
        webworkKey = _webworkKey;
        return this;
    }

    /**
     * @param _pluginKey
     * @return {@code this}
     */
    protected AbstractPluginInfos setPluginKey(String _pluginKey) {
        pluginKey = _pluginKey;
        return this;
    }

    @Override
    public String getBuildUtilsFQCN() {
        // The pattern is a regex, so its dot matches any character. For "jira.plugin.foo" this
        // gives "com.foo.BuildUtils".
        return getPluginKey().replaceAll("jira.plugin", "com") + ".BuildUtils";
    }

}
