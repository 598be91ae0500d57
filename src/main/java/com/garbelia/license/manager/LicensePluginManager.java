/*
 * Defines what a product license manager offers. It names the licensed product and installs,
 * replaces or removes a license key file. It tells whether a license is set up, installed and
 * valid, reads the license content and plugin keys, reports check failures, and sets the class
 * loader for the plugin's classes. JiraProductLicenseManager implements it together with
 * LicensePluginHolder.
 */
package com.garbelia.license.manager;

import com.garbelia.license.exceptions.LicenseCheckException;
import com.garbelia.license.failure.LicenseCheckFailure;
import com.garbelia.products.IPluginInfos;

import de.schlichtherle.license.LicenseContent;

import java.io.File;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletContext;

public interface LicensePluginManager {

  /* **************************************************************************
   * *                          LICENSE PLUGIN KEY                            * *
   * **************************************************************************/
  public String getKey();

  public String getDescription();

  public String getProductName();

  /* **************************************************************************
   * *                            LICENSE INSTALL                             * *
   * **************************************************************************/
  public void install(File _keyFile) throws Exception;

  /**
   * Install, uninstall and update all declare Exception. The shown implementation restores the
   * caller's context class loader before any exception leaves these methods.
   */
  public void uninstall() throws Exception;

  public void updateLicense(File _keyFile) throws Exception;

  /* **************************************************************************
   * *                            LICENSE CHECK                               * *
   * **************************************************************************/
  public boolean isLicenseSetup();

  /**
   * In the shown implementation, this is true when the UPM license passes both its checks or when
   * the legacy license is valid.
   */
  public boolean isLicenseValid();

  /**
   * In the shown implementation, both flags go unchanged to the inherited check, and a
   * LicenseCheckException propagates to the caller.
   */
  public List<LicenseCheckFailure> checkLicense(final boolean _autoRegister, final boolean _installIfRequired) throws LicenseCheckException;

  public boolean isLicenseValid(final ServletContext servletContext);

  /**
   * In the shown implementation, this accepts a set-up UPM license the same way isLicenseSetup
   * does. Without one, it falls back to the legacy installed check instead of the legacy setup
   * check.
   */
  public abstract boolean isLicenseInstalled();

  public boolean isProcessInProgress();

  /* **************************************************************************
   * *                            LICENSE CONTENT                             * *
   * **************************************************************************/
  public LicenseContent getLicenseContent();

  public LicenseContent getCheckedLicenseContent(final LicenseContent _licenseContent);

  /**
   * The shown implementation returns an empty list for null content, never null.
   */
  public List<String> getPluginKeys(final LicenseContent _licenseContent);

  /**
   * Lists the plugin keys granted by the current license, whereas getManagedPluginKeys lists the
   * product's modules regardless of any license.
   */
  public List<String> getAllowedPluginKeys();

  /* **************************************************************************
   * *                   Modules Informations Accessors                       * *
   * **************************************************************************/
  public List<String> getManagedPluginKeys();

  public Collection<IPluginInfos> getPluginInfos();

  /* **************************************************************************
   * *                              LICENSE REPORTING                         * *
   * **************************************************************************/
  List<LicenseCheckFailure> getLicenseCheckFailures();

  String getLicenseCheckFailureMessage();

  /* **************************************************************************
   * *                               PLUGIN CLASSLOADER                       * *
   * **************************************************************************/
  ClassLoader getPluginClassLoader();

  void setPluginClassLoader(final ClassLoader _classloader);

  void setPluginBuildDateFQCN(final String _pluginBuildDateFQCN);
}
