/*
 * Adds a product-license module type to the plugin framework. init reads the product key, an
 * optional key-store name and path, an optional UPM checker name and the dependency keys from the
 * module's XML element. It then asks the factory for a license manager built around this
 * descriptor's provider. getModule builds one anonymous provider in "public" mode whose getters
 * read the descriptor's fields live, so init must run before the provider is asked for its key or
 * plugin keys. Disabling the module removes the plugin's manager from the directory, and license
 * change events are only logged.
 */
package com.garbelia.license.descriptor;

import com.garbelia.license.content.PluginInfos;
import com.garbelia.license.directory.LicenseManagerDirectory;
import com.garbelia.license.factory.LicenseManagerFactory;
import com.garbelia.license.manager.LicensePluginManager;
import com.garbelia.license.provider.ProductInfoProvider;
import com.garbelia.products.AbstractGarbeliaProductInfoProvider;
import com.garbelia.products.AbstractProductInfos;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;

import fr.garbelia.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Element;

public class ProductLicenseModuleDescriptor extends AbstractModuleDescriptor<ProductInfoProvider> {

    private static final Logger log = Logger.getLogger(ProductLicenseModuleDescriptor.class);

    private ProductInfoProvider productInfoProvider;
    /**
     * Holds the product key first, followed by each distinct dependency key; the provider exposes
     * this same list as its plugin keys.
     */
    private List<String> productModules;
    private String productKey;
    private String publicKeyPath;
    private String publicKeyName;
    /**
     * Optional; when present it is passed to the factory as an extra argument.
     */
    private String upmLicenseCheker;

    private LicenseManagerFactory licenseManagerFactory;
    private LicenseManagerDirectory licenseManagerDirectory;

    public ProductLicenseModuleDescriptor(ModuleFactory moduleFactory,
                                          LicenseManagerFactory _licenseManagerFactory,
                                          LicenseManagerDirectory _licenseManagerDirectory) {
        super(moduleFactory);
        this.licenseManagerFactory = _licenseManagerFactory;
        this.licenseManagerDirectory = _licenseManagerDirectory;
    }

    /**
     * Only logs the license's plugin name, key and creation date; it changes no license state.
     */
    @EventListener
    public void handleEvent( PluginLicenseChangeEvent _pluginLicenseChangeEvent ) {
        String creationDate = _pluginLicenseChangeEvent.getLicense().getCreationDate().toString();
        String pluginName = _pluginLicenseChangeEvent.getLicense().getPluginName();
        String pluginKey = _pluginLicenseChangeEvent.getLicense().getPluginKey();

        log.debug("License for Plugin "+ pluginName + "[" + pluginKey + "] created on " + creationDate
                + " just installed.");
    }

    /**
     * Any exception inside the try, including the PluginParseException for a missing or empty
     * productKey, is caught and logged. init then returns normally, and the fields after the
     * failing step stay unset.
     */
    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        super.init(plugin, element);

        try {

            publicKeyName = element.attributeValue("publicKeyName");
            publicKeyPath = element.attributeValue("publicKeyPath");
            productKey = element.attributeValue("productKey");
            upmLicenseCheker = element.attributeValue("upmLicenseCheker");

            if(productKey==null || productKey.equals(""))
                throw new PluginParseException("'productKey' is mandatory");

            // productKey must be read first, because getDependencies puts it at the head of the
            // module list.
            productModules = getDependencies(element);

            LicensePluginManager licenseManager;
            if(upmLicenseCheker==null){
                // getModule creates the provider here, and its getters read the fields assigned
                // just above.
                licenseManager = licenseManagerFactory.getLicenseManager(this.getModule(), true);
            }
            else {
                licenseManager = licenseManagerFactory.getLicenseManager(this.getModule(), upmLicenseCheker, true);
            }
            licenseManager.setPluginClassLoader(plugin.getClassLoader());

        } catch (Exception e) {
            log.error( "Parse Error for PermissionModuleDescriptor", e );
        }
    }

    /**
     * Returns productKey followed by the key attribute of each dependency child, in document
     * order. Keys matching the Base64 pattern go through the two-pass decode, and the rest are
     * used as given. A null element is rejected with IllegalArgumentException, and with no
     * dependency children the list holds only productKey.
     */
    private List<String> getDependencies( Element element )
            throws PluginParseException, IllegalArgumentException
    {
        if (element == null)
        {
            throw new IllegalArgumentException("Cannot parse productModule from null XML element");
        }


        List<Element> elements = element.elements("dependency");
        List<String> productModules = new ArrayList<String>(elements.size() + 1);
        productModules.add(productKey);
        for (Element e : elements)
        {
            // A key is either plain or Base64-encoded, reversed, then Base64-encoded again
            String encodedPluginKey = e.attributeValue("key");
            String pluginKey = encodedPluginKey;
            // Any key matching the pattern is decoded, including one that was written plainly,
            // such as a four-character key made of letters and digits.
            if(isBase64(encodedPluginKey)) {
                // new String(bytes) decodes with the platform default charset in both passes.
                String decodedPluginKey1stPass = new String( Base64.decodeBase64( encodedPluginKey.getBytes() ) );
                String reversedDecodedPluginKey1stPass = new StringBuilder(decodedPluginKey1stPass).reverse().toString();
                pluginKey = new String( Base64.decodeBase64( reversedDecodedPluginKey1stPass.getBytes() ) );
            }

            // The comparison uses the decoded key, so a dependency equal to productKey or to an
            // earlier entry is logged and skipped.
            if (productModules.contains(pluginKey))
            {
                log.warn("Duplicate resource with key '" + pluginKey + "' found");
            }
            else
            {
                productModules.add(pluginKey);
            }
        }
        return productModules;
    }

    /**
     * Applies the same two-pass transformation as getDependencies to a single key.
     */
    private String decode(String _encodedPluginKey){
        byte[] firstPassBytes=Base64.decodeBase64(_encodedPluginKey.getBytes());
        String firstPassString=new StringBuilder(new String(firstPassBytes)).reverse().toString();
        String decodedPluginKey=new String(Base64.decodeBase64(firstPassString.getBytes()));
        return decodedPluginKey;
    }

    /**
     * Runs the framework's own disable step, then removes the manager registered under the owning
     * plugin's key.
     */
    @Override
    public void disabled()
    {
        super.disabled();
        licenseManagerDirectory.removeLicenseManager(getPluginKey());
    }

    /**
     * Matches only whole strings made of four-character Base64 groups, with one or two '=' as
     * padding at the end. An empty string does not match, because the last group is required.
     */
    private boolean isBase64(String _string) {
        Pattern patternBase64 = Pattern.compile("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$");
        Matcher matcher = patternBase64.matcher(_string);
        return matcher.matches();
    }


    /**
     * Caches the provider, so every later call returns the same instance.
     */
    @Override
    public ProductInfoProvider getModule() {
        if(null == this.productInfoProvider) {
            this.productInfoProvider = getProductInfoProvider("public");
        }
        return this.productInfoProvider;
    }


    /**
     * _mode is handed to the base provider's constructor; an exception there is printed, and the
     * method returns null.
     */
    private ProductInfoProvider getProductInfoProvider(String _mode){

        ProductInfoProvider productInfoProvider = null;
        try {
            productInfoProvider = new AbstractGarbeliaProductInfoProvider(_mode) {

                private AbstractProductInfos productInfos;

                @Override
                public String getProductName() {
                    return ProductLicenseModuleDescriptor.this.getName();
                }

                @Override
                public String getProductKey() {
                    return ProductLicenseModuleDescriptor.this.productKey;
                }

                // Falls back to the base-class default when the XML attribute was absent and
                // stores it in the descriptor field, so later calls reuse that value.
                @Override
                public String getPublicKeyStoreName() {
                    if(null == ProductLicenseModuleDescriptor.this.publicKeyName) {
                        ProductLicenseModuleDescriptor.this.publicKeyName = super.getPublicKeyStoreName();
                    }
                    return ProductLicenseModuleDescriptor.this.publicKeyName;
                }

                @Override
                public String getKeyStorePath() {
                    // Same fallback and caching as for the key-store name, applied to the path.
                    if(null == ProductLicenseModuleDescriptor.this.publicKeyPath) {
                        ProductLicenseModuleDescriptor.this.publicKeyPath = super.getKeyStorePath();
                    }
                    return ProductLicenseModuleDescriptor.this.publicKeyPath;
                }

                // Built once per provider; its init hook adds one PluginInfos for each key in
                // productModules, so the result is only complete once the descriptor's init has
                // filled that list.
                @Override
                protected AbstractProductInfos getProductInfos() {
                    if(null == productInfos) {
                        productInfos = new AbstractProductInfos() {
                            @Override
                            protected void init() {
                                for(String pluginKey : getPluginsKeys()) {
                                    addProductModules(new PluginInfos(pluginKey));
                                }
                            }
                        };
                    }
                    return productInfos;
                }

                // Returns the descriptor's own list, not a copy.
                @Override
                protected Collection<String> getPluginsKeys() {
                    return ProductLicenseModuleDescriptor.this.productModules;
                }
            };
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return productInfoProvider;
    }

}
