/*
 * Base for a Jira plugin's license manager. Each public interface method hands off to a protected
 * hook whose name starts with an underscore, and the hooks work through a ProductLicenseManager,
 * built on first use, that reads, verifies, installs and removes TrueLicense content. The checking
 * paths pass content to checkLicenseDetails, which resets the shared licenseCheckFailures list and
 * runs license-type, expiry, usage, server-id and build-date checks in that order. Each check may
 * append a high or low failure and add a status text to the content's extra data. A high failure
 * blocks install and update and makes the validity methods return false.
 */
package com.garbelia.license.manager;

import com.garbelia.license.LicensesTypes;
import com.garbelia.license.content.ExtraWrapper;
import com.garbelia.license.content.PluginLicenseParamProvider;
import com.garbelia.license.exceptions.LicenseCheckException;
import com.garbelia.license.failure.LicenseCheckFailure;
import com.garbelia.license.failure.LicenseCheckFailureFactory;
import com.garbelia.license.jira.JiraLicenseServiceProxy;
import com.garbelia.license.jira.LicenseCountProxy;
import com.garbelia.license.logger.PeriodicLogger;
import com.garbelia.license.logger.PeriodicLoggerFactory;
import com.garbelia.license.policies.LicensePoliciesFactory;
import com.garbelia.license.provider.LicenseParamProvider;
import com.garbelia.license.provider.ProductInfoProvider;
import com.garbelia.license.util.BuildUtilsWrapper;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.johnson.event.Event;
import com.atlassian.johnson.event.EventLevel;
import com.atlassian.johnson.event.EventType;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.opensymphony.util.TextUtils;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseContentException;
import de.schlichtherle.license.NoLicenseInstalledException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

public abstract class AbstractPluginLicenseManager implements LicensePluginManager 
{
	private static final String FQCN = AbstractPluginLicenseManager.class.getName();
	/**
	 * One logger for all instances of the class; every check sends its status warnings through it.
	 */
	private static final PeriodicLogger log = PeriodicLoggerFactory.getLogger(FQCN).byHour();
	private static final String DEFAULT_LICENSE_TEMPLATE = "secure/admin/com/garbelia/license/LicenseContent.vm";
	private static final String MULTI_PLUGIN_LICENSE_TEMPLATE = "secure/admin/com/garbelia/license/MultiPluginLicenseContent.vm";
	
	private PluginController pluginController;
	private PluginAccessor pluginAccessor;
	private ProductInfoProvider productInfoProvider;
	private ProductLicenseManager productLicenseManager;
	
	/**
	 * Path of the Velocity template used to show the license; setMultiPluginLicense switches it
	 * between the two constants.
	 */
	private String licenseContentTemplateFile = DEFAULT_LICENSE_TEMPLATE;
	private boolean multiPluginLicense = false;
	
	/**
	 * Set by processStarting and cleared by processEnded; _install throws instead of running while
	 * it is true.
	 */
	private boolean processInProgress = false;

	/**
	 * Taken when the instance is created and used as the date on server-id failures, whereas the
	 * other checks stamp the current time.
	 */
	private final Date startDate = new Date();
	
	/**
	 * Holds the failures from the latest checkLicenseDetails call, which replaces the list before
	 * the checks append to it; getLicenseCheckFailures and _checkLicense return it.
	 */
	private List<LicenseCheckFailure> licenseCheckFailures = new ArrayList<LicenseCheckFailure>();
	
	/**
	 * Passed to the ProductLicenseManager when it is first built, so it must be set before the
	 * first license operation; the cached manager does not see a later change.
	 */
	protected LicensePluginHolder licensePluginHolder;
	/**
	 * Also used to load the build-date class in getBuildDate, and captured into the param provider
	 * on first use of the product manager.
	 */
	private ClassLoader pluginClassLoader;
	
	/**
	 * Class name that BuildUtilsWrapper reads the build date from; it also appears in the
	 * missing-build-date message.
	 */
	private String pluginBuildDateFQCN;

	private BuildUtilsInfo buildUtilsInfo;
	
	/**
	 * Supplies the active user count used by both the server-id check and the usage check.
	 */
	private LicenseCountProxy licenseCountProxy;
	
	/**
	 * Subclasses decide which plugin keys a given license content covers.
	 */
	@Override
	public abstract List<String> getPluginKeys(LicenseContent _licenseContent);
	
	protected AbstractPluginLicenseManager(PluginAccessor _pluginAccessor, 
			PluginController _pluginController, 
			ProductInfoProvider _productInfoProvider,
			LicenseCountProxy _licenseCountProxy) 
	{
		super();
		
		this.pluginController = _pluginController;
		this.pluginAccessor = _pluginAccessor;
		this.productInfoProvider = _productInfoProvider;
		this.licenseCountProxy = _licenseCountProxy;
	}

	/**
	 * Built on first call and cached, so the class loader and plugin holder in effect at that
	 * moment are used for the life of this object.
	 */
	private ProductLicenseManager getProductLicenseManager() 
	{
		if (productLicenseManager == null) 
		{
			LicenseParamProvider lpp = new PluginLicenseParamProvider(productInfoProvider, 
					pluginClassLoader);
			
			productLicenseManager = new ProductLicenseManager(lpp, licensePluginHolder);
		}
		
		return productLicenseManager;
	}
	
	@Override
	public ClassLoader getPluginClassLoader() 
	{
		return pluginClassLoader;
	}

	@Override
	public void setPluginClassLoader(ClassLoader _pluginClassLoader) 
	{
		this.pluginClassLoader = _pluginClassLoader;
	}

	@Override
	public String getDescription() 
	{
		return "Displays your License Content for " + getProductName();
	}
	
	/**
	 * Fetched again on each call, so messages follow the language of the user in the current
	 * authentication context.
	 */
	protected I18nHelper getI18nBean()
	{
		I18nHelper i18nBean = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
		return i18nBean;
	}

	@Override
	public void install(File _keyFile) throws Exception 
	{
		_install(_keyFile);
	}

	@Override
	public void uninstall() throws Exception 
	{
		_uninstall();
	}

	@Override
	public void updateLicense(File _keyFile) throws Exception 
	{
		_updateLicense(_keyFile);
	}
	
	@Override
	public boolean isLicenseSetup() 
	{
		return _isLicenseSetup();			
	}

	@Override
	public boolean isLicenseValid() 
	{
		return _isLicenseValid();
	}

	@Override
	public boolean isLicenseInstalled() 
	{
		return _isLicenseInstalled();
	}

	@Override
	public List<LicenseCheckFailure> checkLicense(boolean _autoRegister, boolean _installIfRequired) 
	throws LicenseCheckException 
	{
		return _checkLicense(_autoRegister, _installIfRequired);
	}

	@Override
	public LicenseContent getCheckedLicenseContent(LicenseContent _licenseContent) 
	{
		return _getCheckedLicenseContent(_licenseContent);
	}

	@Override
	public boolean isLicenseValid(ServletContext servletContext) 
	{
		return _isLicenseValid(servletContext);
	}
	
	public ExtraWrapper getExtraWrapper(LicenseContent _licenseContent) 
	{
		return _getExtraWrapper(_licenseContent);
	}
	
	/**
	 * Refuses to start while another process is flagged. If a license is already set up, the work
	 * is routed through updateLicense and its trial rule. Otherwise the file is read and checked
	 * first, and installed only when there is no high failure.
	 */
	protected void _install(File _keyFile) 
	throws Exception 
	{
		if (!isProcessInProgress()) 
		{
			try 
			{
				processStarting();
				
				if (getProductLicenseManager().isLicenseSetup()) 
				{
					// The in-progress flag stays set for the whole update, because it is only
					// cleared in the finally block below.
					updateLicense(_keyFile);
				}
				else 
				{
					LicenseContent licenseContent = getProductLicenseManager().getLicenseContent(_keyFile);
			
					List<LicenseCheckFailure> licenseCheckFailures = checkLicenseDetails(licenseContent);

					if (licenseCheckFailures != null && 
							LicenseCheckFailureFactory.hasHighCheckFailure(licenseCheckFailures)) 
					{
						// All failures are joined after the localized heading, one per line, so
						// the caller sees every reason at once.
						throw new LicenseCheckException(getI18nBean().getText("license.error.not.install.due.failure") + "\n" + getLicenseCheckFailureMessage(licenseCheckFailures)); 
					}

					getProductLicenseManager().install(_keyFile);
				}
			}
			catch (Exception e) 
			{
				throw e;
			}
			finally 
			{
				// Runs on success and on failure alike, so a failed install does not leave later
				// installs blocked.
				processEnded();
			}
		}
		else 
		{
			throw new LicenseCheckException(getI18nBean().getText("install.process.pending"));
		}
	}	
	
	/**
	 * Flags the process while the product manager removes the license; unlike _install it does not
	 * first check the flag.
	 */
	protected void _uninstall() 
	throws Exception
	{
		processStarting();
		getProductLicenseManager().uninstall();
		processEnded();
	}
	
	/**
	 * Reads the installed content and verifies the new file without installing it. It applies the
	 * trial rule, runs the full checks on the new content, and only then replaces the installed
	 * license.
	 */
	protected void _updateLicense(File _keyFile) 
	throws Exception
	{
		LicenseContent currentLicenseContent = getProductLicenseManager().getLicenseContent();
		LicenseContent newLicenseContent = getProductLicenseManager().verify(_keyFile);

		ExtraWrapper ewNewLicense = new ExtraWrapper((Map)(newLicenseContent.getExtra()));
		ExtraWrapper ewCurrentLicense = new ExtraWrapper((Map)(currentLicenseContent.getExtra()));
		
		// A trial cannot follow a trial, trial extension or renewal
		if ((ewCurrentLicense.getLicenseType().equals(LicensesTypes.LICENSE_TRIAL) ||
				ewCurrentLicense.getLicenseType().equals(LicensesTypes.LICENSE_TRIAL_EXTENSION) ||
					ewCurrentLicense.getLicenseType().equals(LicensesTypes.LICENSE_RENEW))  
						&& 
		  (ewNewLicense.getLicenseType().equals(LicensesTypes.LICENSE_TRIAL))) 
		{
			// Thrown before checkLicenseDetails runs, so the new file is neither checked nor
			// installed.
			throw new LicenseCheckException(getI18nBean().getText("license.error.invalid.2nd.trial"));
		}
		
		else 
		{
			// The new content is checked against this Jira instance exactly as a first install
			// would be.
			List<LicenseCheckFailure> licenseCheckFailures = checkLicenseDetails(newLicenseContent);

			if (licenseCheckFailures != null && 
					LicenseCheckFailureFactory.hasHighCheckFailure(licenseCheckFailures)) 
			{
				throw new LicenseCheckException(getI18nBean().getText("license.error.not.install.due.failure") + "\n" + getLicenseCheckFailureMessage(licenseCheckFailures) );
			}
			else 
			{
				List<String> existingModules = ewCurrentLicense.getModules();
				List<String> newModules = ewNewLicense.getModules();
				
				// This is the only step that replaces the installed license; every earlier path
				// exits by throwing.
				newLicenseContent = getProductLicenseManager().updateLicense(_keyFile);
			}
		}
	}	
	
	protected boolean _isLicenseSetup() 
	{		
		return getProductLicenseManager().isLicenseSetup();
	}

	/**
	 * Low failures, such as the developer warning or a server-id mismatch, do not make the license
	 * invalid. A missing license, unreadable content or a license-type mismatch (which throws) all
	 * yield false.
	 */
	protected boolean _isLicenseValid() 
	{
		boolean isLicenseValid = false;
		
		try 
		{
			LicenseContent licenseContent = getProductLicenseManager().getLicenseContent();
			// Also stores the result in the shared field, so getLicenseCheckFailures reflects this
			// call.
			licenseCheckFailures = checkLicenseDetails(licenseContent);
			isLicenseValid = !LicenseCheckFailureFactory.hasHighCheckFailure(licenseCheckFailures);
		} 
		catch (NoLicenseInstalledException e) 
		{
			log.warn(e);
		} 
		catch (LicenseContentException e) 
		{
			log.error(e);
		} 
		catch (LicenseCheckException e) 
		{
			log.error(e);
		}
		
		return isLicenseValid;
	}	
	
	
	/**
	 * Only NoLicenseInstalledException counts as not installed. Any other exception from reading
	 * yields true, since something is present even if it cannot be read as valid content.
	 */
	protected boolean _isLicenseInstalled() 
	{
		boolean isLicenseInstalled = false;
		try 
		{
			LicenseContent licenseContent = getProductLicenseManager().getLicenseContent();			
			isLicenseInstalled = (licenseContent != null);
		} 
		catch (NoLicenseInstalledException e) 
		{
			isLicenseInstalled = false;
		}
		catch (Exception e) 
		{
			isLicenseInstalled = true;
		}
		
		return isLicenseInstalled;
	}

	
	/**
	 * Returns the shared list itself. If reading or checking throws, the list holds whatever
	 * remains: the previous result, or a partly filled list when checkLicenseDetails had already
	 * reset it.
	 */
	protected List<LicenseCheckFailure> _checkLicense(boolean _autoRegister, boolean _installIfRequired) throws LicenseCheckException 
	{
		try 
		{
			LicenseContent licenseContent = getProductLicenseManager().getLicenseContent();
			licenseCheckFailures = checkLicenseDetails(licenseContent);
		} 
		catch (Exception e) 
		{
		}
		
		if (!licenseCheckFailures.isEmpty()) 
		{
		}
		return licenseCheckFailures;
		
	}
	
	/**
	 * Builds placeholder content for display when there is no real license. It has zero consumers,
	 * type "None", no dates, the given status text, support and maintenance reported as passed,
	 * and this manager's managed plugin keys as its modules.
	 */
	protected LicenseContent _getEmptyLicenseContent(final String _licenseStatus) 
	{
		LicenseContent licenseContent = new LicenseContent()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public int getConsumerAmount() {
				return 0;
			}

			@Override
			public String getConsumerType() {
				return "None";
			}

			@Override
			public ExtraWrapper getExtra() 
			{
				ExtraWrapper extra = new ExtraWrapper() 
				{
					@Override
					public String getLicenseStatus() 
					{
						return _licenseStatus;
					}

					@Override
					public String getLicenseType() 
					{
						return null;
					}
					
					@Override
					public Date getMaintenanceEndDate() 
					{
						return null;
					}

					@Override
					public Date getMaintenanceStartDate() 
					{
						return null;
					}

					@Override
					public String getServerId() 
					{
						return null;
					}
					
					@Override
					public Date getSupportStartDate() 
					{
						return null;
					}

					@Override
					public Date getSupportEndDate() 
					{
						return null;
					}

					@Override
					public boolean isMaintenanceDatePassed() 
					{
						return true;
					}
					
					@Override
					public boolean isSupportDatePassed() 
					{
						return true;
					}
					
					@Override
					public List<String> getModules() 
					{
						return AbstractPluginLicenseManager.this.getManagedPluginKeys();
					}
				};
				return extra;
			}

			@Override
			public String getInfo() {
				return null;
			}

			@Override
			public Date getIssued() {
				return null;
			}

			@Override
			public Date getNotAfter() {
				return null;
			}

			@Override
			public Date getNotBefore() {
				return null;
			}

			@Override
			public String getSubject() {
				return null;
			}
			
		};
		
		return licenseContent;
	}
	
	/**
	 * Returns null on any failure after logging it. The no-argument check helpers pass this result
	 * straight to their checks.
	 */
	protected LicenseContent _getLicenseContent() 
	{
		LicenseContent licenseContent = null;
		
		try 
		{
			licenseContent = getProductLicenseManager().getLicenseContent();
		} 
		catch (NoLicenseInstalledException nie) 
		{
			log.warn(nie.getLocalizedMessage());
		}
		catch (LicenseContentException lce) 
		{
			log.error(productInfoProvider.getProductName() + " : " + lce.getMessage());
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return licenseContent;
	}	
	
	/**
	 * Runs the checks only for their side effects: status texts on the extra data and the shared
	 * failure list. The same content object is returned whatever the outcome.
	 */
	protected LicenseContent _getCheckedLicenseContent(LicenseContent _licenseContent) 
	{
		try 
		{
			checkLicenseDetails(_licenseContent);					
		}
		catch (NoLicenseInstalledException e) 
		{
			log.warn(e);
		}
		catch (LicenseCheckException e) 
		{
			log.error(e);
		}
		
		return _licenseContent;
	}	
	
	/**
	 * Returns false without raising an event when no license is set up. When a high failure or a
	 * read/check exception occurs, the message is logged, an error-level Johnson event of type
	 * "license-region-mismatch" is added to the servlet context, and false is returned.
	 */
	protected boolean _isLicenseValid(ServletContext _servletContext) 
	{
		
		String licenseMessage = null;

		if (getProductLicenseManager().isLicenseSetup()) 
		{
			try 
			{
				LicenseContent licenseContent = getProductLicenseManager().getLicenseContent();
				List<LicenseCheckFailure> licenseCheckFailures = checkLicenseDetails(licenseContent);

				if (licenseCheckFailures != null && 
						LicenseCheckFailureFactory.hasHighCheckFailure(licenseCheckFailures)) 
				{
					licenseMessage = getLicenseCheckFailureMessage(licenseCheckFailures);
				}
			} 
			catch (NoLicenseInstalledException e) 
			{
				e.printStackTrace();
				licenseMessage = getExceptionMessage(e);
			} 
			catch (LicenseCheckException e) 
			{
				e.printStackTrace();
				licenseMessage = getExceptionMessage(e);
			} 
			catch (LicenseContentException e) 
			{
				e.printStackTrace();
				licenseMessage = getExceptionMessage(e);
			}
			
			if (TextUtils.stringSet(licenseMessage)) 
			{
				log.error(licenseMessage);
				Event newEvent = new Event(EventType.get("license-region-mismatch"), licenseMessage, EventLevel.get("error"));
				JohnsonEventHelper.addEvent(_servletContext, newEvent);
				return false;		
			}
			else 
			{
				return true;
			}
		}
		else 
		{
			return false;
		}

	}	


	/**
	 * Falls back to the exception's toString when its message is null or empty, so the event and
	 * log never carry a blank text.
	 */
	private String getExceptionMessage(Exception _e) 
	{
		String message = _e.getMessage();
		return TextUtils.stringSet(message) ? message : _e.toString();
	}

	/**
	 * Order matters. checkJiraLicenceDetails throws on a type mismatch, so the remaining checks
	 * are skipped and the shared list then holds just that one high failure. For example, an
	 * academic plugin license on a non-academic Jira never reaches the expiry or usage checks.
	 */
	private List<LicenseCheckFailure> checkLicenseDetails(LicenseContent _licenseContent) throws LicenseCheckException, NoLicenseInstalledException 
	{
		if (_licenseContent == null) 
		{
			throw new NoLicenseInstalledException("No License Installed");
		}
		
		licenseCheckFailures = new ArrayList<LicenseCheckFailure>();
		
		checkJiraLicenceDetails(_licenseContent);
		
		checkValidity(_licenseContent);
		
		checkUsage(_licenseContent);
		
		checkAgainsServerId(_licenseContent);
		
		checkLicenseAgainstBuild(_licenseContent);
		
		return licenseCheckFailures;
	}
	
	/**
	 * Compares the plugin license type with the kind of Jira license. An academic, open-source,
	 * starter or developer plugin license requires the matching Jira kind, and any other type
	 * passes. For example, a starter plugin license on Jira whose isStarterLicense is false gives
	 * a high failure and an exception.
	 */
	private void checkJiraLicenceDetails(LicenseContent _licenseContent) throws LicenseCheckException 
	{
		boolean valid = false;
		
		ExtraWrapper ew = getExtraWrapper(_licenseContent);
		String pluginLicenseType = ew.getLicenseType();
		
		String errorMsg = null;
		JiraLicenseServiceProxy jiraLicenseServiceProxy = JiraLicenseServiceProxy.getInstance();
		
		if (pluginLicenseType.equals(LicensesTypes.LICENSE_ACADEMIC) && (!jiraLicenseServiceProxy.isAcademic())) 
		{
			errorMsg = getI18nBean().getText("license.error.invalidLicenseType", jiraLicenseServiceProxy.getLicenseType(), LicensesTypes.LICENSE_ACADEMIC);
		}	
		else if (pluginLicenseType.equals(LicensesTypes.LICENSE_OPENSOURCE) && (!jiraLicenseServiceProxy.isFreeLicense())) 
		{
			errorMsg = getI18nBean().getText("license.error.invalidLicenseType", jiraLicenseServiceProxy.getLicenseType(), LicensesTypes.LICENSE_OPENSOURCE);
		}	
		else if (pluginLicenseType.equals(LicensesTypes.LICENSE_STARTER) && (!jiraLicenseServiceProxy.isStarterLicense())) 
		{
			errorMsg = getI18nBean().getText("license.error.invalidLicenseType", jiraLicenseServiceProxy.getLicenseType(), LicensesTypes.LICENSE_STARTER);
		}	
		else if (pluginLicenseType.equals(LicensesTypes.LICENSE_DEVELOPER) && (!jiraLicenseServiceProxy.isDeveloper())) 
		{
			errorMsg = getI18nBean().getText("license.error.invalidLicenseType", jiraLicenseServiceProxy.getLicenseType(), LicensesTypes.LICENSE_DEVELOPER);
		}	
		else 
		{
			valid = true;
		}
		
		if (!valid) 
		{
			ew.addLicenseStatus(errorMsg);
			// The failure is recorded before throwing, so callers that catch the exception still
			// find it in the shared list.
			licenseCheckFailures.add(LicenseCheckFailureFactory.getLicenseCheckHighFailure(LicensePoliciesFactory.LICENSETYPE_POLICIES, new Date(), errorMsg));
			log.warn(ew.getLicenseStatus());
			throw new LicenseCheckException(errorMsg);
		}
		
		// A developer license that matches a developer Jira still gets a low failure, which warns
		// without making the license invalid.
		if (valid && pluginLicenseType.equals(LicensesTypes.LICENSE_DEVELOPER)) 
		{
			errorMsg = getI18nBean().getText("license.warning.developer");
			ew.addLicenseStatus(errorMsg);
			log.warn(ew.getLicenseStatus());
			licenseCheckFailures.add(LicenseCheckFailureFactory.getLicenseCheckLowFailure(LicensePoliciesFactory.DEVELOPER_POLICIES, new Date(), errorMsg));
		}	
	}

	
	/**
	 * Checks the currently installed content rather than the content being handled.
	 */
	private void checkValidity() throws LicenseCheckException 
	{
		checkValidity(_getLicenseContent());
	}
	
	
	/**
	 * A null notAfter means no expiry. When now is after notAfter, a high failure is added and
	 * dated with notAfter rather than with the current time.
	 */
	private void checkValidity(LicenseContent _licenseContent) throws LicenseCheckException 
	{
		Calendar date = Calendar.getInstance();
		if (_licenseContent.getNotAfter() != null)
		{
			if(date.getTime().after(_licenseContent.getNotAfter()))
			{
				ExtraWrapper ew = getExtraWrapper(_licenseContent);
				String errorMsg = getI18nBean().getText("license.error.expired");
				ew.addLicenseStatus(errorMsg);
				log.warn(ew.getLicenseStatus());
				licenseCheckFailures.add(LicenseCheckFailureFactory.getLicenseCheckHighFailure(LicensePoliciesFactory.VALIDITY_POLICIES, _licenseContent.getNotAfter(), errorMsg));
			}
		}
	}

	
	private void checkAgainsServerId() throws LicenseCheckException
	{
		checkAgainsServerId(_getLicenseContent());
	}
	
	/**
	 * Runs only with more than one active user, and only when the license names a server id. A
	 * mismatch with Jira's server id is a low failure. With zero or one active user, only a status
	 * note saying the check was skipped is added.
	 */
	private void checkAgainsServerId(LicenseContent _licenseContent) throws LicenseCheckException
	{
		int activeUserCount = licenseCountProxy.getActiveUserCount();
		ExtraWrapper ew = getExtraWrapper(_licenseContent);
		
		if (activeUserCount > 1)
		{
			String serverId = ew.getServerId();
			
			if (serverId != null) 
			{
				JiraLicenseServiceProxy jiraLicenseServiceProxy = JiraLicenseServiceProxy.getInstance();
				String jiraServerId = jiraLicenseServiceProxy.getServerId();
				
				if (!serverId.equals(jiraServerId)) 
				{
					String errorMsg = getI18nBean().getText("license.error.invalidSID", serverId, jiraServerId);
					ew.addLicenseStatus(errorMsg);
					log.warn(ew.getLicenseStatus());
					licenseCheckFailures.add(LicenseCheckFailureFactory.getLicenseCheckLowFailure(LicensePoliciesFactory.SERVERID_POLICIES, startDate, errorMsg));
				}
			}
		}				
		else 
		{
			ew.addLicenseStatus(getI18nBean().getText("license.warning.SID.check.skipped"));
			log.warn(ew.getLicenseStatus());
		}
	}
	
	
	private void checkUsage() throws LicenseCheckException 
	{
		checkUsage(_getLicenseContent());
	}
	
	/**
	 * Server-based licenses pass without a limit check. User-based licenses can collect two
	 * independent high failures. Example: Jira capped at 50 users against a plugin limit of 25
	 * fails the first test, and 30 active users against 25 also fails the second. An unlimited
	 * Jira skips the first test.
	 */
	private void checkUsage(LicenseContent _licenseContent) throws LicenseCheckException 
	{
		if (getProductLicenseManager().isServerBasedLicense(_licenseContent)) 
		{
			_licenseContent.getConsumerAmount();
		}
		else if (getProductLicenseManager().isUserBasedLicense(_licenseContent)) 
		{
			
			ExtraWrapper ew = getExtraWrapper(_licenseContent);

			JiraLicenseServiceProxy jiraLicenseServiceProxy = JiraLicenseServiceProxy.getInstance();
			
			int pluginLimitedUserCount = _licenseContent.getConsumerAmount();
			
			if (!jiraLicenseServiceProxy.isUnlimitedNumberOfUsers()) 
			{
				int jiraMaximumNumberOfUsers = jiraLicenseServiceProxy.getMaximumNumberOfUsers();
				
				if (jiraMaximumNumberOfUsers > pluginLimitedUserCount)
				{
					String errorMsg = getI18nBean().getText("license.update.different.user.limit", String.valueOf(jiraMaximumNumberOfUsers), String.valueOf(pluginLimitedUserCount));						
					ew.addLicenseStatus(errorMsg);
					log.warn(ew.getLicenseStatus());
					licenseCheckFailures.add(LicenseCheckFailureFactory.getLicenseCheckHighFailure(LicensePoliciesFactory.USAGE_POLICIES, new Date(), errorMsg));
				}
			}
			
			int activeUserCount = licenseCountProxy.getActiveUserCount();
			
			if (activeUserCount > pluginLimitedUserCount) 
			{
				String errorMsg = getI18nBean().getText("license.update.required.user.limit.exeeded", String.valueOf(activeUserCount), String.valueOf(pluginLimitedUserCount));
				ew.addLicenseStatus(errorMsg);
				log.warn(ew.getLicenseStatus());
				licenseCheckFailures.add(LicenseCheckFailureFactory.getLicenseCheckHighFailure(LicensePoliciesFactory.USAGE_POLICIES, new Date(), errorMsg));
			} 
		}
	}


	protected void checkLicenseAgainstBuild() throws LicenseCheckException 
	{
		checkLicenseAgainstBuild(_getLicenseContent());
	}
	
	/**
	 * A null license type throws, telling the user to install a new license. Trial,
	 * trial-extension and renewal licenses skip this check. Otherwise a high failure is added when
	 * the build date cannot be read, or when maintenance ended before the running build was made.
	 */
	private void checkLicenseAgainstBuild(LicenseContent _licenseContent) throws LicenseCheckException 
	{
		List<LicenseCheckFailure> errors = new ArrayList<LicenseCheckFailure>();
		
		ExtraWrapper ew = getExtraWrapper(_licenseContent);
		String licenseType = ew.getLicenseType();
		
		try 
		{
			if (licenseType == null) 
			{
				throw new LicenseCheckException("License Structure has been changed. Please install a new License.");
			}
			else 
			{
				if (licenseType.equals(LicensesTypes.LICENSE_TRIAL) || 
						licenseType.equals(LicensesTypes.LICENSE_TRIAL_EXTENSION) ||
						licenseType.equals(LicensesTypes.LICENSE_RENEW))
				{
					//  if Trial, renewal or extension, we can allow
					return;
				}
				
				Date maintenanceEndDate = ew.getMaintenanceEndDate();
				Date buildDate = getBuildDate();
				
				if (buildDate == null) 
				{
					String errorMsg = getI18nBean().getText("license.error.missing.buildDate", getProductName(), pluginBuildDateFQCN);					
					ew.addLicenseStatus(errorMsg);
					log.warn(ew.getLicenseStatus());
					licenseCheckFailures.add(LicenseCheckFailureFactory.getLicenseCheckHighFailure(LicensePoliciesFactory.VALIDITY_POLICIES, new Date(), errorMsg));
				}
				else 
				{
					// Example: maintenance ending the day before the build date sets
					// licenseTooOld; ending on the build date itself does not, since before is
					// strict.
					boolean licenseTooOld = maintenanceEndDate.before(buildDate);
					if (licenseTooOld) 
					{
						String errorMsg = getI18nBean().getText("license.error.too.old", getProductName(), buildDate, maintenanceEndDate);
						ew.addLicenseStatus(errorMsg);
						log.warn(ew.getLicenseStatus());
						licenseCheckFailures.add(LicenseCheckFailureFactory.getLicenseCheckHighFailure(LicensePoliciesFactory.VALIDITY_POLICIES, new Date(), errorMsg));
					}	
				}
			}
	    } 
	    catch (LicenseCheckException lce) 
	    {
	    	throw lce;
	    }		
	}

	/**
	 * Returns null when no wrapper is obtained for the configured class or when reading the date
	 * throws. The caller turns that null into a missing-build-date failure.
	 */
	private Date getBuildDate() throws LicenseCheckException 
	{
		Date buildDate = null;

		BuildUtilsWrapper buildUtil = BuildUtilsWrapper.getBuildUtilsWrapper(pluginBuildDateFQCN, pluginClassLoader);
		
		if (buildUtil != null) 
		{
			try 
			{
				buildDate = buildUtil.getCurrentBuildDate();
			} 
			catch (InvocationTargetException ite) 
			{
				ite.printStackTrace();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		return buildDate;
	}
	
	
	public ProductInfoProvider getProductInfoProvider() 
	{
		return productInfoProvider;
	}

	public PluginAccessor getPluginAccessor() 
	{
		return pluginAccessor;
	}

	public PluginController getPluginController() 
	{
		return pluginController;
	}
	
	public String getLicenseContentTemplateFile() 
	{
		return licenseContentTemplateFile;
	}

	@Override
	public boolean isProcessInProgress() 
	{
		return processInProgress;
	}	

	
	public void setProcessInProgress(boolean processInProgress) 
	{
		this.processInProgress = processInProgress;
	}
	
	/**
	 * Together with processEnded, drives the flag that _install and _uninstall set around their
	 * work.
	 */
	public void processStarting() 
	{
		processInProgress = true;
	}
	
	public void processEnded() 
	{
		processInProgress = false;
	}


	@Override
	public List<LicenseCheckFailure> getLicenseCheckFailures() 
	{
		return licenseCheckFailures;
	}

	@Override
	public String getLicenseCheckFailureMessage() 
	{
		return getLicenseCheckFailureMessage(licenseCheckFailures);
	}

	/**
	 * Appends each failure's toString followed by a newline. A null or empty list gives an empty
	 * string.
	 */
	public String getLicenseCheckFailureMessage(List<LicenseCheckFailure> _licenseCheckFailures) 
	{
		StringBuffer msg = new StringBuffer();
		
		if (_licenseCheckFailures != null && !_licenseCheckFailures.isEmpty()) 
		{
			for (LicenseCheckFailure licenseCheckFailure : _licenseCheckFailures) 
			{
				msg.append(licenseCheckFailure.toString()).append("\n");
			}
		}
		
		return msg.toString();
	}
	
	
	public boolean isMultiPluginLicense() 
	{
		return multiPluginLicense;
	}

	
	/**
	 * Keeps the template path in step with the flag, so callers only need to set this one value.
	 */
	public void setMultiPluginLicense(boolean multiPluginLicense) 
	{
		this.multiPluginLicense = multiPluginLicense;
		if (multiPluginLicense) 
		{
			licenseContentTemplateFile = MULTI_PLUGIN_LICENSE_TEMPLATE;
		}
		else 
		{
			licenseContentTemplateFile = DEFAULT_LICENSE_TEMPLATE;
			
		}
	}

	
	/**
	 * Wraps the content's raw extra map in a new ExtraWrapper on each call. Every check therefore
	 * works on its own wrapper over the same content.
	 */
	protected ExtraWrapper _getExtraWrapper(LicenseContent _licenseContent) 
	{
		return new ExtraWrapper((Map)(_licenseContent.getExtra()));
	}

	/**
	 * Read on every build-date check, so a change takes effect on the next check.
	 */
	@Override
	public void setPluginBuildDateFQCN(String _pluginBuildDateFQCN) 
	{
		this.pluginBuildDateFQCN = _pluginBuildDateFQCN;
	}
	
}
