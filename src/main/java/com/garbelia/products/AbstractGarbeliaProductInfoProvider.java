package com.garbelia.products;

import com.garbelia.license.provider.ProductInfoProvider;
import com.atlassian.jira.util.NotNull;

import de.schlichtherle.util.ObfuscatedString;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;

/**
 * Base provider that supplies the keystore path, names, aliases and passwords. The mode ("public"
 * or "private") chooses which alias and keystore apply.
 */
public abstract class AbstractGarbeliaProductInfoProvider implements ProductInfoProvider {

    /**
     * Keystore password
     */
    private static final String PUBLIC_PASSWORD = new ObfuscatedString(new long[] { -8188795261844978741L, -2726855750434692757L }).toString();

    /**
     * Private key password
     */
    private static final String PRIVATE_PASSWORD = new ObfuscatedString(new long[] { -8188795261844978741L, -2726855750434692757L }).toString();

    /**
     * Alias of the private key in the keystore (privateKeyStore)
     */
    private static final String PRIVATE_ALIAS = "MinyaaPrivateKey";

    /**
     * Alias of the public key in the keystore (publicKeyStore)
     */
    private static final String PUBLIC_ALIAS = "MinyaaPublicKey";

    /**
     * Path of the keystores in the classpath
     */
    private static final String PRODUCT_KEY_STORE_PATH = "com/minyaa/license/";

    /**
     * Name of the private keystore
     */
    private static final String PRODUCT_PRIVATE_KEY_STORE_NAME = "privateKeyStore";

    /**
     * Name of the public keystore
     */
    private static final String PRODUCT_PUBLIC_KEY_STORE_NAME = "publicKeyStore";

    /**
     * "public", "private" or null. Any other value behaves like null in getAlias, getKeyStoreName
     * and getKeyPwd.
     */
    private String mode;

    /**
     * Product's plugin infos, by plugin key
     */
    private Map<String, IPluginInfos> productModules = new LinkedMap();

    /**
     * Empty constructor
     */
    public AbstractGarbeliaProductInfoProvider() {

    }

    /**
     * @param mode
     */
    public AbstractGarbeliaProductInfoProvider(@NotNull String mode) {
        this.mode = mode;
    }

    /**
     * Get Product's Plugins KEY (getPluginKey())
     * 
     * @return
     */
    protected abstract Collection<String> getPluginsKeys();

    /**
     * Get Product's Infos. Must be implemented in each final product.
     * 
     * @return the Product's infos
     */
    protected abstract AbstractProductInfos getProductInfos();

    /**
     * Each pair is checked in both directions. Every other provider must be an
     * AbstractGarbeliaProductInfoProvider, or the cast throws ClassCastException.
     */
    public void checkProductInfoProviders(Collection<ProductInfoProvider> _otherProductInfoProviders) {
        for (ProductInfoProvider productInfoProvider : _otherProductInfoProviders) {
            checkProductInfoProvider(productInfoProvider);
            ((AbstractGarbeliaProductInfoProvider) productInfoProvider).checkProductInfoProvider(this);
        }
    }

    /**
     * Does nothing here. Subclasses override it to check compatibility with another provider.
     */
    public void checkProductInfoProvider(ProductInfoProvider _otherProductInfoProvider) {
    }

    /**
     * Product's plugin infos, by plugin key, filled on first call
     * 
     * @return Map<String, IPluginInfos>
     */
    @Override
    public Map<String, IPluginInfos> getProductModules() {
        // Filled on first use. If none of the keys are known, the map stays empty and is rebuilt
        // on every call.
        if (productModules.isEmpty()) {
            productModules.putAll(getProductInfos().getPluginInfos(getPluginsKeys()));
        }
        return productModules;
    }

    @Override
    public String getStorePwd() {
        return PUBLIC_PASSWORD;
    }

    @Override
    public String getKeyPwdForCipher() {
        return PRIVATE_PASSWORD;
    }

    @Override
    public String getKeyPwd() {
        // The key password is given only in private mode. Public and unset modes get null.
        if ("private".equals(mode)) {
            return PRIVATE_PASSWORD;
        } else {
            return null;
        }
    }

    /**
     * @return the {@value #PRIVATE_ALIAS}
     */
    @Override
    public String getPrivateAlias() {
        return PRIVATE_ALIAS;
    }

    /**
     * @return the {@value #PUBLIC_ALIAS}
     */
    @Override
    public String getPublicAlias() {
        return PUBLIC_ALIAS;
    }

    /**
     * @return the {@value #PRODUCT_KEY_STORE_PATH}
     */
    @Override
    public String getKeyStorePath() {
        return PRODUCT_KEY_STORE_PATH;
    }

    /**
     * @return the {@value #PRODUCT_PRIVATE_KEY_STORE_NAME}
     */
    @Override
    public String getPrivateKeyStoreName() {
        return PRODUCT_PRIVATE_KEY_STORE_NAME;
    }

    /**
     * @return the {@value #PRODUCT_PUBLIC_KEY_STORE_NAME}
     */
    @Override
    public String getPublicKeyStoreName() {
        return PRODUCT_PUBLIC_KEY_STORE_NAME;
    }

    /**
     * 
     * @return null if no mode,<br>
     *         privateAlias if mode = private<br>
     *         publicAlias if mode = public
     */
    @Override
    public final String getAlias() {
        // final, so subclasses can change the alias values but not the mapping from mode to alias.
        if ("public".equals(mode)) {
            return getPublicAlias();
        } else if ("private".equals(mode)) {
            return getPrivateAlias();
        } else {
            return null;
        }
    }

    /**
     * 
     * @return null if no mode,<br>
     *         privatekeystorename if mode = private<br>
     *         publickeystorename if mode = public
     */
    @Override
    public final String getKeyStoreName() {
        if ("public".equals(mode)) {
            return getPublicKeyStoreName();
        } else if ("private".equals(mode)) {
            return getPrivateKeyStoreName();
        } else {
            return null;
        }
    }

}
