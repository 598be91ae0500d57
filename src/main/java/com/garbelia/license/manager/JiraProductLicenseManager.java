/*
 * Manages a product's license on Jira through two sources. One is a UPM-backed LicenseChecker,
 * loaded by class name and queried by reflection for its PluginLicense; the other is a legacy
 * license handled by the inherited underscore methods. Checks for setup, installation and validity
 * ask the UPM side first and fall back to the legacy side only when it answers false. Each wrapper
 * around an underscore method switches the thread context class loader to this class's loader and
 * restores the caller's loader in finally, so code that resolves classes through the context
 * loader sees the plugin's classes. License keys are stored as ProductLicense records through
 * ProductLicenseService.
 */
package com.garbelia.license.manager;

import com.garbelia.license.LicenseChecker;
import com.garbelia.license.ao.ProductLicense;
import com.garbelia.license.ao.service.ProductLicenseService;
import com.garbelia.license.component.ComponentManagerProxy;
import com.garbelia.license.content.ExtraWrapper;
import com.garbelia.license.directory.LicenseManagerDirectory;
import com.garbelia.license.exceptions.LicenseCheckException;
import com.garbelia.license.failure.LicenseCheckFailure;
import com.garbelia.license.jira.LicenseCountProxy;
import com.garbelia.license.provider.ProductInfoProvider;
import com.garbelia.products.IPluginInfos;
import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import de.schlichtherle.license.LicenseContent;

import fr.garbelia.logger.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

public class JiraProductLicenseManager extends AbstractPluginLicenseManager
                                       implements LicensePluginManager,
                                                  LicensePluginHolder {
  private static Logger log = Logger.getLogger(JiraProductLicenseManager.class);

  /**
   * Fully qualified name of the LicenseChecker class. Only the second constructor sets it, and
   * getLicenseChecker loads the class on first use.
   */
  private String upmLicenseChecker;
  /**
   * Cached checker. It stays null after a failed load, so each later call to getLicenseChecker
   * tries again.
   */
  private LicenseChecker licenseChecker;
  private final ProductLicenseService productLicenseService;
  private final LicenseManagerDirectory licenseManagerDirectory;

  /**
   * This constructor leaves upmLicenseChecker null, so a UPM checker exists only if
   * setLicenseChecker is called. It also leaves licensePluginHolder unassigned.
   */
  public JiraProductLicenseManager(final PluginAccessor _pluginAccessor,
                                   final PluginController _pluginController,
                                   final ProductInfoProvider _productInfoProvider,
                                   final ProductLicenseService _productLicenseService,
                                   final LicenseManagerDirectory _licenseManagerDirectory,
                                   final LicenseCountProxy _licenseCountProxy) {
    super(_pluginAccessor,
        _pluginController,
        _productInfoProvider,
        _licenseCountProxy);
    this.productLicenseService = _productLicenseService;
    this.licenseManagerDirectory = _licenseManagerDirectory;
    this.setMultiPluginLicense(true);
  }

  public JiraProductLicenseManager(final PluginAccessor _pluginAccessor,
                                   final PluginController _pluginController,
                                   final ProductLicenseService _productLicenseService,
                                   final ProductInfoProvider _productInfoProvider,
                                   final String _upmLicenseChecker,
                                   final LicenseManagerDirectory _licenseManagerDirectory,
                                   final LicenseCountProxy _licenseCountProxy) {
    super(_pluginAccessor,
        _pluginController,
        _productInfoProvider,
        _licenseCountProxy);
    this.upmLicenseChecker = _upmLicenseChecker;
    // Makes this instance the inherited licensePluginHolder, which points it at storeLicenseKey
    // and readLicenseKey below.
    this.licensePluginHolder = this;
    this.productLicenseService = _productLicenseService;
    this.licenseManagerDirectory = _licenseManagerDirectory;
    this.setMultiPluginLicense(true);
  }

  /* **************************************************************************
   * *                          LICENSE PLUGIN KEY                            * *
   * **************************************************************************/
  @Override
  public String getKey() {
    // Returns the same value as getProductKey; both read the product key from the info provider on
    // each call.
    return this.getProductInfoProvider().getProductKey();
  }

  @Override
  public String getDescription() {
    return "Displays your License Content for " +this.getProductName();
  }

  public String getProductKey() {
    return this.getProductInfoProvider().getProductKey();
  }

  @Override
  public String getProductName() {
    return this.getProductInfoProvider().getProductName();
  }

  /* **************************************************************************
   * *                   Modules Informations Accessors                       * *
   * **************************************************************************/
  @Override
  public Collection<IPluginInfos> getPluginInfos() {
    // Returns the values() collection of the provider's module map as it is, whereas
    // getManagedPluginKeys copies the keys into a new list.
    return this.getProductInfoProvider().getProductModules().values();
  }

  /* **************************************************************************
   * *                     MODULES AND LICENSE ACCESSORS                      * *
   * **************************************************************************/
  @Override
  public List<String> getManagedPluginKeys() {
    // The new ArrayList lets callers change the list without touching the provider's map.
    List<String> pluginKeys = new ArrayList<String>();
    pluginKeys.addAll(this.getProductInfoProvider().getProductModules().keySet());
    return pluginKeys;
  }

  public LicenseContent getEmptyLicenseContent() {
    // The default status is an HTML span with class noLicenseInstalled, for display when no key is
    // installed.
    return this.getEmptyLicenseContent("<span class='noLicenseInstalled'>No License Key installed ...</span>");
  }

  public LicenseContent getEmptyLicenseContent(final String _licenseStatus) {
    // Remembers the caller's context loader, switches to this class's loader for the inherited
    // call, and restores the caller's loader in finally even if that call throws. The other
    // wrappers below follow the same pattern.
    final Thread currentThread = Thread.currentThread();
    final ClassLoader originalClassLoader = currentThread.getContextClassLoader();
    LicenseContent licenseContent = null;
    try {
      currentThread.setContextClassLoader(this.getClass().getClassLoader());
      licenseContent = this._getEmptyLicenseContent(_licenseStatus);
    }
    finally {
      currentThread.setContextClassLoader(originalClassLoader);
    }
    return licenseContent;
  }

  @Override
  public LicenseContent getLicenseContent() {
    final Thread currentThread = Thread.currentThread();
    final ClassLoader originalClassLoader = currentThread.getContextClassLoader();
    LicenseContent licenseContent = null;
    try {
      currentThread.setContextClassLoader(this.getClass().getClassLoader());
      licenseContent = this._getLicenseContent();
    }
    finally {
      currentThread.setContextClassLoader(originalClassLoader);
    }
    return licenseContent;
  }

  @Override
  public List<String> getAllowedPluginKeys() {
    List<String> allowedPluginKey = new ArrayList<String>();
    // Calls _getLicenseContent directly instead of getLicenseContent, so the context class loader
    // is not switched for this read. The keys are copied into a new mutable list.
    allowedPluginKey.addAll(this.getPluginKeys(this._getLicenseContent()));
    return allowedPluginKey;
  }

  @Override
  public List<String> getPluginKeys(final LicenseContent _licenseContent) {
    // Null content gives an immutable empty list. Otherwise, the module keys come from the
    // license's extra data, read as a string-keyed map through ExtraWrapper.
    List<String> pluginKeys = Collections.<String>emptyList();
    if (_licenseContent != null) {
      final ExtraWrapper ew = new ExtraWrapper((Map<String, Object>)_licenseContent.getExtra());
      pluginKeys = ew.getModules();
    }
    return pluginKeys;
  }

  /* **************************************************************************
   * *                            LICENSE INSTALL                             * *
   * **************************************************************************/

  @Override
  public void install(final File _keyFile) throws Exception {
    // The catch only rethrows, so any exception from _install propagates after finally has
    // restored the caller's loader.
    final Thread currentThread = Thread.currentThread();
    final ClassLoader originalClassLoader = currentThread.getContextClassLoader();
    try {
      currentThread.setContextClassLoader(this.getClass().getClassLoader());
      this._install(_keyFile);
    }
    catch (final Exception e) {
      throw e;
    }
    finally {
      currentThread.setContextClassLoader(originalClassLoader);
    }
  }

  @Override
  public void uninstall() throws Exception {
    // Uses the same loader switch and restore as install.
    final Thread currentThread = Thread.currentThread();
    final ClassLoader originalClassLoader = currentThread.getContextClassLoader();
    try {
      currentThread.setContextClassLoader(this.getClass().getClassLoader());
      this._uninstall();
    }
    catch (final Exception e) {
      throw e;
    }
    finally {
      currentThread.setContextClassLoader(originalClassLoader);
    }
  }

  @Override
  public void updateLicense(final File _keyFile) throws Exception {
    // Uses the same loader switch and restore as install.
    final Thread currentThread = Thread.currentThread();
    final ClassLoader originalClassLoader = currentThread.getContextClassLoader();
    try {
      currentThread.setContextClassLoader(this.getClass().getClassLoader());
      this._updateLicense(_keyFile);
    }
    catch (final Exception e) {
      throw e;
    }
    finally {
      currentThread.setContextClassLoader(originalClassLoader);
    }
  }

  /* **************************************************************************
   * *                            LICENSE CHECK                               * *
   * **************************************************************************/
  public LicenseChecker getLicenseChecker() {
    // Loads only when no checker is cached and a class name is set. The class is resolved relative
    // to this class and built by ComponentManagerProxy with an empty argument list. Any failure is
    // logged at info level and null is returned.
    if (this.licenseChecker == null &&
        this.upmLicenseChecker != null) {
      try {
        final Class<LicenseChecker> upmLicenseCheckerClass = ClassLoaderUtils.loadClass(this.upmLicenseChecker, this.getClass());
        this.licenseChecker = ComponentManagerProxy.loadComponent(upmLicenseCheckerClass,
            Collections.emptyList());
      } catch (final Exception e) {
        log.info(e);
      }
    }
    return this.licenseChecker;
  }

  public boolean isUPMLicenseSetup() {
    // Any exception from the checker is swallowed and reported as not set up, so isLicenseSetup
    // can still fall back to the legacy check.
    boolean isUPMLicenseSetup = false;
    if (this.getLicenseChecker() != null) {
      try {
        isUPMLicenseSetup = this.getLicenseChecker().isLicenseSetup();
      } catch (final Exception e) {
      }
    }
    return isUPMLicenseSetup;
  }

  public boolean isLegacyLicenseSetup() {
    boolean isLegacyLicenseSetup = false;
    final Thread currentThread = Thread.currentThread();
    final ClassLoader originalClassLoader = currentThread.getContextClassLoader();
    try {
      currentThread.setContextClassLoader(this.getClass().getClassLoader());
      isLegacyLicenseSetup = this._isLicenseSetup();
    }
    finally {
      currentThread.setContextClassLoader(originalClassLoader);
    }
    return isLegacyLicenseSetup;
  }

  @Override
  public boolean isLicenseSetup() {
    // Short-circuits: the legacy check and its loader switch run only when the UPM side reports
    // false.
    final boolean isLicenseSetup = this.isUPMLicenseSetup() || this.isLegacyLicenseSetup();
    return isLicenseSetup;
  }

  public boolean isUPMLicenseValid(final boolean _doValidation) {
    // Returns false when there is no checker. With _doValidation set, a passing checker result
    // must also pass isValidProductLicense. Exceptions from validateLicense are not caught here.
    boolean isUPMLicenseValid = false;
    if (this.getLicenseChecker() != null) {
      isUPMLicenseValid = this.getLicenseChecker().validateLicense();
      if (_doValidation) {
        final ErrorCollection errorCollection = new SimpleErrorCollection();
        isUPMLicenseValid = isUPMLicenseValid && this.isValidProductLicense(errorCollection);
        if (errorCollection.hasAnyErrors()) {
        }
      }
    }
    return isUPMLicenseValid;
  }

  public boolean isValidProductLicense(final ErrorCollection _errorCollection) {
    // Returns true when there is no checker. Otherwise, it fetches the ProductLicense stored under
    // the checker's plugin key with type UPM and lets the directory judge it, adding any messages
    // to the given collection.
    boolean isValidProductLicense = true;
    if (this.getLicenseChecker() != null) {
      final ProductLicense productLicense = this.productLicenseService.getProductLicense(this.getLicenseChecker().getPluginKey(), "UPM");
      isValidProductLicense = this.licenseManagerDirectory.isValidProductLicense(productLicense, _errorCollection);
    }
    return isValidProductLicense;
  }

  public boolean isLegacyLicenseValid() {
    boolean isLicenseValid = false;
    final Thread currentThread = Thread.currentThread();
    final ClassLoader originalClassLoader = currentThread.getContextClassLoader();
    try {
      currentThread.setContextClassLoader(this.getClass().getClassLoader());
      isLicenseValid = this._isLicenseValid();
    }
    finally {
      currentThread.setContextClassLoader(originalClassLoader);
    }
    return isLicenseValid;
  }

  @Override
  public boolean isLicenseValid() {
    // For example, if the checker is valid but the directory rejects the product license, the UPM
    // side gives false and the legacy license decides the result.
    final boolean isLicenseValid = this.isUPMLicenseValid(true) || this.isLegacyLicenseValid();
    return isLicenseValid;
  }

  @Override
  public boolean isLicenseInstalled() {
    // A UPM license that is set up counts as installed, and the legacy check with its loader
    // switch is then skipped.
    boolean isLicenseInstalled = this.isUPMLicenseSetup();
    if (!isLicenseInstalled) {
      final Thread currentThread = Thread.currentThread();
      final ClassLoader originalClassLoader = currentThread.getContextClassLoader();
      try {
        currentThread.setContextClassLoader(this.getClass().getClassLoader());
        isLicenseInstalled = this._isLicenseInstalled();
      }
      finally {
        currentThread.setContextClassLoader(originalClassLoader);
      }
    }
    return isLicenseInstalled;
  }

  @Override
  public boolean isLicenseValid(final ServletContext servletContext) {
    final Thread currentThread = Thread.currentThread();
    final ClassLoader originalClassLoader = currentThread.getContextClassLoader();
    boolean isLicenseValid = false;
    try {
      currentThread.setContextClassLoader(this.getClass().getClassLoader());
      isLicenseValid = this._isLicenseValid(servletContext);
    }
    finally {
      currentThread.setContextClassLoader(originalClassLoader);
    }
    return isLicenseValid;
  }

  @Override
  public ExtraWrapper getExtraWrapper(final LicenseContent _licenseContent) {
    final Thread currentThread = Thread.currentThread();
    final ClassLoader originalClassLoader = currentThread.getContextClassLoader();
    ExtraWrapper extraWrapper = null;
    try {
      currentThread.setContextClassLoader(this.getClass().getClassLoader());
      extraWrapper = this._getExtraWrapper(_licenseContent);
    }
    finally {
      currentThread.setContextClassLoader(originalClassLoader);
    }
    return extraWrapper;
  }

  @Override
  public LicenseContent getCheckedLicenseContent(final LicenseContent _licenseContent) {
    final Thread currentThread = Thread.currentThread();
    final ClassLoader originalClassLoader = currentThread.getContextClassLoader();
    LicenseContent licenseContent = null;
    try {
      currentThread.setContextClassLoader(this.getClass().getClassLoader());
      licenseContent = this._getCheckedLicenseContent(_licenseContent);
    }
    finally {
      currentThread.setContextClassLoader(originalClassLoader);
    }
    return licenseContent;
  }

  @Override
  public List<LicenseCheckFailure> checkLicense(final boolean _autoRegister, final boolean _installIfRequired) throws LicenseCheckException {
    // A LicenseCheckException from _checkLicense propagates after the loader is restored.
    // Otherwise, the failure list built by the inherited check is returned as it is.
    final Thread currentThread = Thread.currentThread();
    final ClassLoader originalClassLoader = currentThread.getContextClassLoader();
    List<LicenseCheckFailure> licenseCheckFailures = null;
    try {
      currentThread.setContextClassLoader(this.getClass().getClassLoader());
      licenseCheckFailures = this._checkLicense(_autoRegister, _installIfRequired);
    }
    finally {
      currentThread.setContextClassLoader(originalClassLoader);
    }
    return licenseCheckFailures;
  }

  public PluginLicense getPluginLicense() {
    // The result, which is null when there is no checker or no defined license, is passed to the
    // directory before it is returned.
    final PluginLicense pluginLicense = JiraProductLicenseManager.getPluginLicense(this.getLicenseChecker());
    this.licenseManagerDirectory.holdUPMLicense(pluginLicense);
    return pluginLicense;
  }

  public static PluginLicense getPluginLicense(final LicenseChecker _licenseChecker) {
    // Stays null unless a checker is given and its license Option is defined.
    PluginLicense pluginLicense = null;
    if (_licenseChecker != null) {
      try {
        Option<PluginLicense> mayBePluginLicense = null;
        // getDeclaredField only sees fields declared on the checker's concrete class, not
        // inherited ones. setAccessible allows a private field to be read.
        final Field pluginLicenseManagerField = _licenseChecker.getClass().getDeclaredField("pluginLicenseManager");
        pluginLicenseManagerField.setAccessible(true);
        final Object pluginLicenseManager = pluginLicenseManagerField.get(_licenseChecker);

        // getMethod finds a public no-argument getLicense, including an inherited one. Its result
        // is cast to an Option, which may be empty.
        final Method getLicenseMethod = pluginLicenseManager.getClass().getMethod("getLicense");
        mayBePluginLicense = (Option<PluginLicense>)getLicenseMethod.invoke(pluginLicenseManager);
        if (mayBePluginLicense.isDefined()) {
          pluginLicense = mayBePluginLicense.get();
        }
      } catch (final NoSuchFieldException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
        // Reflection failures are printed to standard error, and the method returns null instead
        // of throwing.
        e.printStackTrace();
      }
    }
    return pluginLicense;
  }

  public void setLicenseChecker(final LicenseChecker _licenseChecker) {
    // Replaces the cached checker without going through the class-name load. Setting null lets
    // getLicenseChecker load again if a class name is set.
    this.licenseChecker = _licenseChecker;
  }

  @Override
  public void storeLicenseKey(final String _preferenceKey, final String _key) {
    // Records are keyed by preference key. A null key clears the key of an existing record but
    // keeps the record, and does nothing when no record exists. A non-null key updates an existing
    // record or creates one with type ALK.
    final ProductLicense productLicense = this.productLicenseService.getProductLicense(_preferenceKey);
    if (_key == null) {
      if (productLicense != null) {
        productLicense.setLicenseKey(null);
        this.productLicenseService.updateProductLicense(productLicense);
      }
    }
    else {
      if (productLicense != null) {
        productLicense.setLicenseKey(_key);
        this.productLicenseService.updateProductLicense(productLicense);
      }
      else {
        this.productLicenseService.createProductLicense(_preferenceKey, "ALK", _key);
      }
    }
  }

  @Override
  public String readLicenseKey(final String _preferenceKey) {
    // Returns null both when no record exists and when the record's key has been cleared.
    final ProductLicense productLicense = this.productLicenseService.getProductLicense(_preferenceKey);
    if (productLicense != null) {
      return productLicense.getLicenseKey();
    }
    return null;
  }
}
