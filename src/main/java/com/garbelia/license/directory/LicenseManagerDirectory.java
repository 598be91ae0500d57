/*
 * Declares the registry contract: adding, removing and looking up license managers by their key or
 * by a product, listing the managers that can license a plugin given by key or by class, asking
 * whether any of them reports a valid, set-up or installed license, and holding and validating UPM
 * plugin licenses stored as product licenses.
 */
package com.garbelia.license.directory;

import com.garbelia.license.LicenseChecker;
import com.garbelia.license.ao.ProductLicense;
import com.garbelia.license.manager.LicensePluginManager;
import com.garbelia.license.provider.ProductInfoProvider;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.List;
import java.util.Map;

public interface LicenseManagerDirectory {

	public abstract Map<String, LicensePluginManager> getLicenseManagers();

	public abstract Map<String, List<LicensePluginManager>> getLicenseManagersByPlugin();

	public abstract Map<String, LicensePluginManager> addLicenseManager(
			LicensePluginManager _licenseManager);

	public abstract void removeLicenseManager(String _pluginKey);

	public abstract LicensePluginManager getLicenseManager(
			ProductInfoProvider _productInfoProvider);

	public abstract LicensePluginManager getLicenseManager(String _productKey);

	public abstract List<LicensePluginManager> getLicenseManagerForPlugin(
			String _pluginKey);

	public abstract List<LicensePluginManager> getLicenseManagerForPlugin(
			Class _clazz);

	public abstract boolean isLicenseValid(Class _clazz);

	public abstract boolean isLicenseSetup(Class _clazz);

	public abstract boolean isLicenseInstalled(Class _clazz);

	public abstract String getPluginKey(Class _clazz);

	public abstract String getNeededLicenseMessage(Class _clazz);

	public abstract void register(LicenseChecker _licenseChecker);

	/**
	 * In the implementation above, problems are added to the collection as message keys and the
	 * method returns false; a missing license or validation key also returns false but adds no
	 * message.
	 */
	public abstract boolean isValidProductLicense(
			ProductLicense _productLicense, ErrorCollection _errorCollection);

	public abstract void holdUPMLicense(LicenseChecker _licenseChecker);

	public abstract void holdUPMLicense(PluginLicense _pluginLicense);

}
