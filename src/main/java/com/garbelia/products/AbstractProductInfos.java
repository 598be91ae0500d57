package com.garbelia.products;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;

public abstract class AbstractProductInfos {

    /**
     * Map of pluginInfos. Key=PluginKey, Value=IPluginInfos
     */
    private Map<String, IPluginInfos> pluginInfos = new LinkedMap();

    /**
     * init() runs from the constructor, before a subclass's own field initializers. Subclass init
     * must not depend on them.
     */
    public AbstractProductInfos() {
        init();
    }

    protected abstract void init();

    /**
     * @return Map of pluginInfos (Key=PluginKey, Value=IPluginInfos)
     */
    public Map<String, IPluginInfos> getPluginInfos() {
        return pluginInfos;
    }

    /**
     * @param _info
     * @return the map of pluginInfos
     */
    public Map<String, IPluginInfos> addProductModules(IPluginInfos _info) {
        // Infos with the same plugin key replace the earlier entry.
        getPluginInfos().put(_info.getPluginKey(), _info);
        return pluginInfos;
    }

    /**
     * @param _pluginKeys
     * @return the pluginInfos of the given plugin keys that are known
     */
    public Map<String, IPluginInfos> getPluginInfos(Collection<String> _pluginKeys) {
        // The result follows the order of _pluginKeys. Unknown keys are skipped, so an empty or
        // unmatched input gives an empty map.
        Map<String, IPluginInfos> pluginInfos = new LinkedMap();

        IPluginInfos pluginInfo = null;
        String pluginKey = null;

        Iterator<String> iterator = _pluginKeys.iterator();
        while (iterator.hasNext()) {
            pluginKey = iterator.next();
            pluginInfo = getPluginInfos().get(pluginKey);
            if (pluginInfo != null) {
                pluginInfos.put(pluginKey, pluginInfo);
            }
        }

        return pluginInfos;
    }
}
