/*
 * Jira web action behind a system-administrator page that lists the license managers held by a
 * LicenseManagerDirectory. From that page a license file can be registered, a license removed, or
 * one manager marked for editing. execute turns away non-sysadmins before any command runs.
 * doRegisterLicense and doUnregisterLicense act on the manager named by licenseManagerKey, then
 * redirect back to this action with a fresh XSRF token and that key as selectedProductKey. The
 * other public getters feed the view, and getLicenseDetails caches its per-key results in
 * allLicenseDetails for the life of the action instance.
 */
package com.garbelia.license.web.actions;

import com.garbelia.license.content.PluginDetails;
import com.garbelia.license.descriptor.LicenseDetails;
import com.garbelia.license.descriptor.ProductLicenseModuleDescriptor;
import com.garbelia.license.directory.LicenseManagerDirectory;
import com.garbelia.license.helper.I18nBeanHelper;
import com.garbelia.license.manager.JiraProductLicenseManager;
import com.garbelia.license.manager.LicensePluginManager;
import com.garbelia.license.provider.ProductInfoProvider;
import com.garbelia.license.util.PluginHelper;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;

import fr.garbelia.logger.Logger;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

public class ManageGarbeliaPluginsLicenses extends JiraWebActionSupport {

    private static final long serialVersionUID = 1L;

    private Logger log = Logger.getLogger(ManageGarbeliaPluginsLicenses.class);

    /**
     * Resolved once, when the action is constructed, and used only by getNBSPText.
     */
    private I18nHelper i18nBean = I18nBeanHelper.getI18nHelper();

    protected PluginAccessor pluginAccessor;

    protected LicenseManagerDirectory licenseManagerDirectory;

    /**
     * Key of the Product whose license is being modified currently.
     */
    private String licenseManagerKey;

    /**
     * File holding the Product's license.
     */
    private File licenseKeyFile;

    /**
     * Key of the Product selected in the view.
     */
    private String selectedProductKey = null;

    /**
     * Set by doEditLicenseManager and compared by reference in isEditedLicenseManager.
     */
    private LicensePluginManager editedLicenseManager = null;

    protected ErrorCollection errorCollection = new SimpleErrorCollection();

    protected ErrorCollection warningCollection = new SimpleErrorCollection();

    /**
     * Main Constructor.
     */
    public ManageGarbeliaPluginsLicenses(PluginAccessor _pluginAccessor, LicenseManagerDirectory _licenseManagerDirectory) {
        pluginAccessor = _pluginAccessor;
        licenseManagerDirectory = _licenseManagerDirectory;
    }

    private String getAtlToken() {
        // The token is generated for the current HTTP request, so the redirect URL carries a token
        // for the next call to a do-method marked RequiresXsrfCheck.
        XsrfTokenGenerator xsrfTokenGenerator = ComponentAccessor.getComponentOfType(XsrfTokenGenerator.class);
        String token = xsrfTokenGenerator.generateToken(this.getHttpRequest());
        return token;
    }

    @Override
    @SupportedMethods(RequestMethod.GET)
    public String doDefault() throws Exception {
        return super.doDefault();
    }

    @Override
    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.GET)
    protected String doExecute() throws Exception {
        return super.doExecute();
    }

    @Override
    public String execute() throws Exception {
        // A non-sysadmin is redirected to the login page with the current request URI as
        // os_destination, and super.execute() is never reached.
        if (!isSystemAdministrator()) {
            log.warn("Access to [" + this.getClass() + "] requires SysAdmin priviledges ...");
            return getRedirect("/login.jsp?os_destination=" + request.getRequestURI());
        }
        return super.execute();
    }

    @RequiresXsrfCheck
    @SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
    public String doRegisterLicense() {
        // A null key skips all work but still redirects, and the URL then carries
        // selectedProductKey=null.
        if (getLicenseManagerKey() != null) {
            LicensePluginManager lm = getLicenseManager(getLicenseManagerKey());
            // getLicenseKeyFile reads the multipart parameter licenseKeyFile on first use, so a
            // request with no uploaded file ends here with an error.
            if (getLicenseKeyFile() == null) {
                addErrorMessage("License Manager Key File is missing");
                return "error";
            } else {
                try {
                    // If the manager reports a process in progress, install and check are both
                    // skipped silently and the normal redirect still follows.
                    if (!lm.isProcessInProgress()) {
                        lm.install(getLicenseKeyFile());
                        // The check runs only after install returns normally; an exception from
                        // either call lands in the catch below.
                        lm.checkLicense(false, true);
                    }
                } catch (Exception e) {
                    // The message is recorded twice, as a field error under the manager key and as
                    // a general message, and the action returns "error" instead of redirecting.
                    addError(getLicenseManagerKey(), e.getMessage());
                    addErrorMessage(e.getMessage());
                    return "error";
                }
            }
        }
        return getRedirect(getRedirectUrl());
    }

    /**
     * Builds, for key "myKey",
     * "ManageGarbeliaPluginsLicenses.jspa?atl_token=<token>&selectedProductKey=myKey". A null key is
     * appended as the text "null".
     */
    private String getRedirectUrl() {
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer
                .append("ManageGarbeliaPluginsLicenses.jspa?")
                .append("atl_token=")
                .append(getAtlToken())
                .append("&selectedProductKey=")
                .append(getLicenseManagerKey());

        return urlBuffer.toString();
    }

    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.GET)
    public String doUnregisterLicense() {
        if (getLicenseManagerKey() != null) {
            LicensePluginManager lm = getLicenseManager(getLicenseManagerKey());
            try {
                // As in doRegisterLicense, a busy manager is left untouched and the redirect
                // proceeds; if uninstall throws, the stack trace is printed and the localized
                // message is returned with "error".
                if (!lm.isProcessInProgress()) {
                    lm.uninstall();
                }
            } catch (Exception e) {
                e.printStackTrace();
                addErrorMessage(e.getLocalizedMessage());
                return "error";
            }
        }
        return getRedirect(getRedirectUrl());
    }

    /**
     * Selects the license manager of {@link #licenseManagerKey} for editing.
     * 
     * @return "success"
     */
    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.GET)
    public String doEditLicenseManager() {
        // selectedProductKey takes the key reported by the manager itself rather than the key sent
        // in the request.
        editedLicenseManager = getLicenseManager(getLicenseManagerKey());
        selectedProductKey = editedLicenseManager.getKey();
        return "success";
    }

    protected String getRedirectPage() {
        return "ManageGarbeliaPluginsLicenses.jspa";
    }

    /**
     * @param _msgKey
     * @return the translated text with its spaces replaced by {@literal &nbsp;}
     */
    public String getNBSPText(String _msgKey) {
        String msg = i18nBean.getText(_msgKey);
        // replaceAll treats its first argument as a regex. Here it matches single plain spaces
        // only, so "Valid until" becomes "Valid&nbsp;until".
        String nbspMsg = msg.replaceAll(" ", "&nbsp;");
        return nbspMsg;
    }

    public Collection<ModuleDescriptor<ProductInfoProvider>> getProductLicenseModuleDescriptors() {
        // All plugins are scanned for ProductLicenseModuleDescriptor modules providing
        // ProductInfoProvider, through the PluginHelper singleton, and the scan is repeated on
        // every call.
        Collection<ModuleDescriptor<ProductInfoProvider>> productInfoProviderDescriptors = PluginHelper.getInstance().getModuleDescriptorsOfAllPlugins(ProductLicenseModuleDescriptor.class,
                ProductInfoProvider.class);
        return productInfoProviderDescriptors;
    }

    /**
     * @return Map<String, LicensePluginManager>
     */
    public Map<String, LicensePluginManager> getLicenseManagers() {
        return licenseManagerDirectory.getLicenseManagers();
    }

    /**
     * @param _pluginKey
     * @return Map<LicensePluginManager, LicenseDetails>
     */
    public Map<LicensePluginManager, LicenseDetails> getLicenseManagerForPlugin(String _pluginKey, boolean _includeItself) {
        // These are the managers the directory links to the plugin key; the list may include the
        // manager whose own key is _pluginKey.
        List<LicensePluginManager> licenseManagerForPlugin = licenseManagerDirectory.getLicenseManagerForPlugin(_pluginKey);

        // When _includeItself is false, the manager whose key equals _pluginKey is dropped. Each
        // remaining manager is mapped to getLicenseDetails of its own key, which may call back
        // into this method for that key. Managers are the map keys, so Collectors.toMap throws
        // IllegalStateException if the list holds two equal managers.
        Map<LicensePluginManager, LicenseDetails> licenseManagerWithLicenseDetails = licenseManagerForPlugin.stream()
                .filter(licensePluginManager -> (_includeItself || !licensePluginManager.getKey().equals(_pluginKey))).collect(Collectors.toMap(licensePluginManager -> licensePluginManager, licensePluginManager -> {
                    return getLicenseDetails(licensePluginManager.getKey());
                }));
        return licenseManagerWithLicenseDetails;
    }

    public LicensePluginManager getLicenseManager(String _licenseManagerKey) {
        return licenseManagerDirectory.getLicenseManager(_licenseManagerKey);
    }

    /**
     * @return {@link #licenseManagerKey}
     */
    public String getLicenseManagerKey() {
        return licenseManagerKey;
    }

    /**
     * @param licenseManagerKey
     */
    public void setLicenseManagerKey(String licenseManagerKey) {
        this.licenseManagerKey = licenseManagerKey;
    }

    /**
     * @return the licenseKeyFile, read from the multipart request if not yet set
     */
    public File getLicenseKeyFile() {
        // The upload is read only while the field is null; a file set through setLicenseKeyFile,
        // or one found earlier, is reused.
        if (licenseKeyFile == null) {
            licenseKeyFile = getFileFromMultiPartRequestWrapper(getMultipart(), "licenseKeyFile");
        }
        return licenseKeyFile;
    }

    public File getFileFromMultiPartRequestWrapper(MultiPartRequestWrapper _requestWrapper, String _fileParamName) {
        File file = _requestWrapper.getFile(_fileParamName);
        return file;
    }

    /**
     * @param licenseKeyFile
     */
    public void setLicenseKeyFile(File licenseKeyFile) {
        this.licenseKeyFile = licenseKeyFile;
    }

    public boolean isEditedLicenseManager(LicensePluginManager _licenseManager) {
        // Reference equality, so the view marks a row only if it holds the very instance stored by
        // doEditLicenseManager.
        return (editedLicenseManager == _licenseManager);
    }

    public boolean isLicenseInstalled(LicensePluginManager _licenseManager) {
        return _licenseManager.isLicenseInstalled();
    }

    /**
     * Cache of LicenseDetails by manager key, filled by getLicenseDetails(String) and not cleared
     * anywhere in this class.
     */
    Map<String, LicenseDetails> allLicenseDetails = new HashMap<>();

    public LicenseDetails getLicenseDetails(String _licenseManagerKey) {
        LicenseDetails licenseDetails = allLicenseDetails.get(_licenseManagerKey);
        if (licenseDetails == null) {
            // On a cache miss the manager is cast to JiraProductLicenseManager, so a manager of
            // any other type throws ClassCastException here.
            JiraProductLicenseManager licenseManager = (JiraProductLicenseManager) getLicenseManager(_licenseManagerKey);
            // The details of the other managers linked to this key, with this key's own manager
            // excluded, are built before this key's entry. That order means the nested lookups run
            // before anything is stored for this key.
            Collection<LicenseDetails> otherLicenseDetails = getLicenseManagerForPlugin(_licenseManagerKey, false).values();
            licenseDetails = getLicenseDetails(licenseManager, otherLicenseDetails);
            // The entry is cached only after construction succeeds, so a failure leaves the key
            // uncached and it is retried on the next call.
            allLicenseDetails.put(_licenseManagerKey, licenseDetails);
        }
        return licenseDetails;
    }

    public LicenseDetails getLicenseDetails(JiraProductLicenseManager _licenseManager, Collection<LicenseDetails> _otherLicenseDetails) {
        LicenseDetails licenseDetails = new LicenseDetails(_licenseManager, _otherLicenseDetails);
        return licenseDetails;
    }

    public boolean isPluginEnabled(String _pluginKey) {
        return pluginAccessor.isPluginEnabled(_pluginKey);
    }

    public PluginDetails getPluginDetails(String _pluginKey) {
        // A new PluginDetails is built on every call; nothing is cached.
        PluginDetails pluginDetails = new PluginDetails(pluginAccessor, _pluginKey);
        return pluginDetails;
    }

    /**
     * @return the {@link #editedLicenseManager}
     */
    public LicensePluginManager getEditedLicenseManager() {
        return editedLicenseManager;
    }

    /**
     * @param editedLicenseManager the {@link #editedLicenseManager} to set
     */
    public void setEditedLicenseManager(LicensePluginManager editedLicenseManager) {
        this.editedLicenseManager = editedLicenseManager;
    }

    protected MultiPartRequestWrapper getMultipart() {
        // The wrapper comes from the WebWork context of the current request.
        return ServletActionContext.getMultiPartRequest();
    }

    /**
     * @return the selectedProductKey
     */
    public String getSelectedProductKey() {
        return selectedProductKey;
    }

    /**
     * @param selectedProductKey the selectedProductKey to set
     */
    public void setSelectedProductKey(String selectedProductKey) {
        this.selectedProductKey = selectedProductKey;
    }

}
