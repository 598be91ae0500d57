package com.garbelia.license.content;

import com.garbelia.license.prefs.PropertySetPreferences;
import com.garbelia.license.provider.LicenseParamProvider;
import com.garbelia.license.provider.ProductInfoProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.prefs.Preferences;

public class PluginLicenseParamProvider extends LicenseParamProvider {
    /**
     * Static, so the first instance's product name fixes the preferences shared by every instance.
     */
    protected static Preferences preferences;

    private ClassLoader pluginClassLoader;

    public PluginLicenseParamProvider(ProductInfoProvider infoProvider, ClassLoader _pluginClassLoader) {
        super(infoProvider);
        pluginClassLoader = _pluginClassLoader;
    }

    @Override
    public Preferences getPreferences() {
        // Lazy creation without synchronisation; concurrent first calls may each build an instance
        // and the last one kept wins.
        if (preferences == null) {
            preferences = new PropertySetPreferences(getProductInfoProvider().getProductName());
        }
        return preferences;
    }

    /**
     * <p>
     * Returns the resource stream, falling back to the plugin class loader if the default lookup fails.
     * </p>
     * 
     * @param _resourceName the resource URI relative to this class.
     * @return the stream of the resource.
     * @throws IOException If we did not manage to read the resource.
     */
    @Override
    protected InputStream getStreamAsResource(String _resourceName) throws IOException {
        InputStream in = null;
        try {
            in = super.getStreamAsResource(_resourceName);
        } catch (Exception e) {
            in = getStreamAsResource(pluginClassLoader, _resourceName);
        }
        return in;
    }

}
