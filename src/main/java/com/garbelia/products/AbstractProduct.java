/*
 * Base class for a Spring-managed product bean that reacts to plugin lifecycle events for its own
 * plugin and keeps that plugin's manager in the LicenseManagerDirectory in step.
 * afterPropertiesSet registers the bean with the EventPublisher and destroy unregisters it, so the
 * handlers fire only between those two calls. Enabling the plugin configures its license manager
 * and, once the framework has started, can refresh Jira services and listeners. Disabling or
 * uninstalling the plugin removes the manager from the directory. The license checks are delegated
 * to the directory, keyed by this class, and a translated warning is logged when the check is
 * verbose.
 */
package com.garbelia.products;

import com.garbelia.jira.startup.ProxyCheckState;
import com.garbelia.license.directory.LicenseManagerDirectory;
import com.garbelia.license.manager.LicensePluginManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginFrameworkStartedEvent;
import com.atlassian.plugin.event.events.PluginFrameworkWarmRestartedEvent;
import com.atlassian.plugin.event.events.PluginRefreshedEvent;
import com.atlassian.plugin.event.events.PluginUninstalledEvent;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;
import com.google.common.collect.ImmutableList;

import fr.garbelia.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public abstract class AbstractProduct implements Product, InitializingBean, DisposableBean {

    private Logger log = Logger.getLogger(AbstractProduct.class);

    /**
     * An {@link EventPublisher} to do the registration with it.
     */
    protected EventPublisher eventPublisher;

    /**
     * The store of license managers, which this bean reads and removes from using its own plugin
     * key.
     */
    private LicenseManagerDirectory licenseManagerDirectory;

    /**
     * Set to true once the plugin framework has started or warm restarted. While false, enabling or refreshing the
     * plugin doesn't refresh services or listeners.
     */
    protected boolean pluginFrameworkStarted = ProxyCheckState.isPluginFrameworkStarted();

    /**
     * Whether the JIRA Service Manager is refreshed when the plugin is enabled or refreshed.
     * <p>
     * Put this parameter to true in the implementing classes, in the constructor.
     */
    protected boolean refreshServicesOnEnable = false;

    /**
     * Whether the JIRA Listener Manager is refreshed when the plugin is enabled or refreshed.
     * <p>
     * Put this parameter to true in the implementing classes, in the constructor.
     */
    protected boolean refreshListenersOnEnable = false;

    /**
     * Cached bundle symbolic name. It stays null when the class has no OSGi bundle, and in that
     * case the lookup repeats on every call.
     */
    private String pluginKey = null;

    /**
     * Filled by subclasses through addLicensedPluginKey and addLicensedPluginKeys; duplicates are
     * kept.
     */
    private List<String> licensedPluginKeys = new ArrayList<String>();

    /**
     * The constructor only stores its collaborators; the bean subscribes to events later, in
     * afterPropertiesSet.
     */
    public AbstractProduct(EventPublisher _eventPublisher, LicenseManagerDirectory _licenseManagerDirectory) {
        licenseManagerDirectory = _licenseManagerDirectory;
        eventPublisher = _eventPublisher;
    }

    protected String getProductKey() {
        return getPluginKey();
    }

    @EventListener
    public void onPluginEnabled(PluginEnabledEvent pluginEnabledEvent) {
        // Events for every plugin arrive here, and only the one whose key matches this product's
        // key is handled. If getPluginKey() is null, equals returns false and the event is
        // ignored.
        if (pluginEnabledEvent.getPlugin().getKey().equals(getPluginKey())) {
            // The manager is configured on every enable, even before the framework has started;
            // only the refreshes wait for pluginFrameworkStarted.
            initLicenseManager();
            if (pluginFrameworkStarted) {
                refreshServices();
                refreshListeners();
            }
        }
    }

    /**
     * @param _pluginLicenseChangeEvent
     */
    @EventListener
    public void handleEvent(PluginLicenseChangeEvent _pluginLicenseChangeEvent) {
        String creationDate = _pluginLicenseChangeEvent.getLicense().getCreationDate().toString();
        String pluginName = _pluginLicenseChangeEvent.getLicense().getPluginName();
        String pluginKey = _pluginLicenseChangeEvent.getLicense().getPluginKey();
        // Only logs at debug level; a license change alters no state in this bean.
        log.debug("License for Plugin " + pluginName + "["+pluginKey+"] created on " + creationDate + " just installed.");
    }

    private void initLicenseManager() {
        LicensePluginManager licenseManager = licenseManagerDirectory.getLicenseManager(getPluginKey());

        // The manager receives the class loader of the concrete product class, which is the
        // subclass and not this base class.
        licenseManager.setPluginClassLoader(getClass().getClassLoader());

        String ProductFQCN = getClass().getName();
        // The class name is taken from the product's package. For com.example.acme.AcmeProduct,
        // the manager is given com.example.acme.BuildUtils.
        String pluginBuildDateFQCN = ProductFQCN.substring(0, ProductFQCN.lastIndexOf('.')) + ".BuildUtils";
        licenseManager.setPluginBuildDateFQCN(pluginBuildDateFQCN);
    }

    private void refreshServices() {
        // The flag is false by default, so nothing is refreshed unless a subclass turns it on.
        if (refreshServicesOnEnable) {
            log.info("Refreshing JIRA Services, since " + getPluginKey() + " has been installed, updated or enabled");
            ComponentAccessor.getServiceManager().refreshAll();
        }
    }

    private void refreshListeners() {
        if (refreshListenersOnEnable) {
            log.info("Refreshing JIRA Listeners, since " + getPluginKey() + " has been installed, updated or enabled");
            ComponentAccessor.getListenerManager().refresh();
        }
    }

    /**
     * @param pluginDisabledEvent
     */
    @EventListener
    public void onPluginDisabled(PluginDisabledEvent pluginDisabledEvent) {
        if (pluginDisabledEvent.getPlugin().getKey().equals(getPluginKey())) {
            // Disable and uninstall take the same path, so either one drops the manager for this
            // key.
            licenseManagerDirectory.removeLicenseManager(getPluginKey());
        }
    }

    /**
     * @param pluginUninstalledEvent
     */
    @EventListener
    public void onPluginUninstalled(PluginUninstalledEvent pluginUninstalledEvent) {
        if (pluginUninstalledEvent.getPlugin().getKey().equals(getPluginKey())) {
            licenseManagerDirectory.removeLicenseManager(getPluginKey());
        }
    }

    /**
     * @param pluginRefreshedEvent
     */
    @EventListener
    public void onPluginRefreshed(PluginRefreshedEvent pluginRefreshedEvent) {
        if (pluginRefreshedEvent.getPlugin().getKey().equals(getPluginKey())) {
            // A refresh does not reinitialize the license manager; it only repeats the service and
            // listener refreshes.
            if (pluginFrameworkStarted) {
                refreshServices();
                refreshListeners();
            }
        }
    }

    @EventListener
    public void onPluginFrameworkWarmRestartedEvent(PluginFrameworkWarmRestartedEvent pluginFrameworkWarmRestartedEvent) {
        // A warm restart counts as started, the same as a full start; neither handler ever sets
        // the flag back to false.
        pluginFrameworkStarted = true;
    }

    @EventListener
    public void onPluginFrameworkStartedEvent(PluginFrameworkStartedEvent pluginFrameworkStartedEvent) {
        pluginFrameworkStarted = true;
    }

    public void afterPropertiesSet() throws Exception {
        // Until this runs, none of the EventListener methods receive events.
        eventPublisher.register(this);
    }

    public void destroy() throws Exception {
        // Unregistering stops further events from reaching this bean.
        eventPublisher.unregister(this);
    }

    /**
     * Getter for the {@link #pluginKey}, taken from the OSGi bundle on first call
     * 
     * @return
     */
    @Override
    public String getPluginKey() {
        if (pluginKey == null) {
            pluginKey = getPluginKey(getClass());
        }
        return pluginKey;
    }

    /**
     * Adds a Plugin's KEY to {@literal licensedPluginKeys}
     * 
     * @param _pluginKey
     */
    protected void addLicensedPluginKey(String _pluginKey) {
        licensedPluginKeys.add(_pluginKey);
    }

    /**
     * @param _pluginKeys
     */
    protected void addLicensedPluginKeys(List<String> _pluginKeys) {
        licensedPluginKeys.addAll(_pluginKeys);
    }

    /**
     * Gets Product's {@literal licensedPluginKeys}
     * 
     * @return List<String> {@link #licensedPluginKeys}
     */
    @Override
    public List<String> getLicensedPluginKeys() {
        // Returns a snapshot, so later additions do not show in it; a null key added earlier makes
        // ImmutableList.copyOf throw NullPointerException.
        return ImmutableList.copyOf(licensedPluginKeys);
    }

    private static String getPluginKey(Class _clazz) {
        String pluginKey = null;
        // FrameworkUtil returns null for a class not loaded by an OSGi bundle, and then the key
        // stays null.
        Bundle bundle = FrameworkUtil.getBundle(_clazz);
        if (bundle != null) {
            pluginKey = bundle.getSymbolicName();
        }
        return pluginKey;
    }

    private I18nHelper getI18nHelper() {
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
    }

    @Override
    public boolean isLicenseValid(boolean _verbose) {
        // Validity is looked up by the concrete product class rather than by plugin key; the
        // warning is logged only when the check fails and verbose is set.
        boolean isLicenseValid = licenseManagerDirectory.isLicenseValid(getClass());
        if (!isLicenseValid && _verbose) {
            log.warn(getI18nHelper().getText("alk.msg.error.product.license.not.valid", getPluginKey()));
        }
        return isLicenseValid;
    }

    @Override
    public boolean isLicenseValid() {
        // The no-argument form is verbose, unlike isLicenseInstalled(), which is quiet by default.
        return isLicenseValid(true);
    }

    /**
     * Check to see if the license is still installed
     * 
     * @param _verbose
     * @return
     */
    @Override
    public boolean isLicenseInstalled(boolean _verbose) {
        boolean isLicenseInstalled = licenseManagerDirectory.isLicenseInstalled(getClass());
        if (!isLicenseInstalled && _verbose) {
            log.warn(getI18nHelper().getText("alk.msg.error.product.license.not.installed", getPluginKey()));
        }
        return isLicenseInstalled;
    }

    @Override
    public boolean isLicenseInstalled() {
        // Quiet by default, so a missing license is reported only by the return value.
        return isLicenseInstalled(false);
    }

    /**
     * Check if the license is set up
     * 
     * @param _verbose
     * @return
     */
    @Override
    public boolean isLicenseSetup(boolean _verbose) {

        boolean isLicenseSetup = licenseManagerDirectory.isLicenseSetup(getClass());

        if (!isLicenseSetup && _verbose) {
            log.warn(getI18nHelper().getText("alk.msg.error.product.license.not.setupped", getPluginKey()));
        }

        return isLicenseSetup;
    }

    @Override
    public boolean isLicenseSetup() {
        // Verbose by default, like isLicenseValid().
        return isLicenseSetup(true);
    }

}
