/*
 * Storage contract for license keys addressed by a preference key.
 */
package com.garbelia.license.manager;

public interface LicensePluginHolder {
  void storeLicenseKey(String _preferenceKey, String _key);
  String readLicenseKey(String _preferenceKey);
}
