package com.garbelia.products;

/**
 * Identity of one plugin of a product: its key, webwork key, download path, resource keys and
 * BuildUtils class name.
 */
public interface IPluginInfos {

    String getPluginKey();

    String getWebworkKey();

    String getPluginDownloadPath();

    /**
     * For example, plugin "sample.reports" and module "view" give "sample.reports:view".
     */
    String getResourceKey(String _moduleKey);

    String getBuildUtilsFQCN();
}
