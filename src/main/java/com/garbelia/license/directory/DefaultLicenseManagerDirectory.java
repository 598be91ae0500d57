/*
 * Keeps a registry of license managers, indexed by each manager's key and by every plugin key it
 * manages, and answers license questions for a class by resolving the class's OSGi bundle symbolic
 * name to that plugin's managers and OR-ing their answers. It also stores UPM plugin licenses as
 * product licenses that carry a Base64 JSON validation key. holdUPMLicense stores a license at
 * once only when the component manager has started and this plugin is enabled; otherwise it queues
 * it. The framework-started, warm-restart, enable and disable events later drain that queue. The
 * two registry maps are static, so every instance shares them.
 */
package com.garbelia.license.directory;

import com.garbelia.license.LicenseChecker;
import com.garbelia.license.ao.ProductLicense;
import com.garbelia.license.ao.service.ProductLicenseService;
import com.garbelia.license.component.ComponentManagerProxy;
import com.garbelia.license.manager.JiraProductLicenseManager;
import com.garbelia.license.manager.LicensePluginManager;
import com.garbelia.license.provider.ProductInfoProvider;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginFrameworkStartedEvent;
import com.atlassian.plugin.event.events.PluginFrameworkWarmRestartedEvent;
import com.atlassian.upm.api.license.entity.Contact;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;
import com.atlassian.upm.api.license.event.PluginLicenseRemovedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseUpdatedEvent;
import com.atlassian.upm.api.util.Option;
import com.google.common.collect.ImmutableMap;

import fr.garbelia.logger.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.DateTime;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class DefaultLicenseManagerDirectory implements LicenseManagerDirectory,
		InitializingBean, DisposableBean {

	private static Logger log = Logger
			.getLogger(DefaultLicenseManagerDirectory.class);

	/**
	 * Static, so it is shared by every instance. Keyed by each manager's getKey(), with one
	 * manager per key; a later add with the same key replaces the earlier one.
	 */
	private static Map<String, LicensePluginManager> licenseManagersByProduct = new HashMap<String, LicensePluginManager>();
	/**
	 * Maps a managed plugin key to the managers that list it. addLicenseManagerByPlugin keeps at
	 * most one manager per key in each list, and removeLicenseManager drops an entry once its list
	 * is empty.
	 */
	private static Map<String, List<LicensePluginManager>> licenseManagersByPlugin = new HashMap<String, List<LicensePluginManager>>();

	private final ProductLicenseService productLicenseService;

	/**
	 * Holds UPM licenses that arrived before both conditions for storing were met;
	 * tryStoreUPMLicenses empties it first in, first out.
	 */
	private LinkedList<PluginLicense> pluginLicenses = new LinkedList<PluginLicense>();
	/**
	 * Set to true by the framework and license events and overwritten from
	 * ComponentManagerProxy.isStarted() on each holdUPMLicense call; it decides, with
	 * pluginEnabled, whether a license is stored or queued.
	 */
	private boolean frameworkWarmStarted = false;
	private boolean pluginEnabled = false;

	private final EventPublisher eventPublisher;

	public DefaultLicenseManagerDirectory(final EventPublisher _eventPublisher,
			final ProductLicenseService _productLicenseService) {
		this.eventPublisher = _eventPublisher;
		this.productLicenseService = _productLicenseService;
	}

	@EventListener
	public void handleEvent(
			PluginLicenseChangeEvent _pluginLicenseChangeEvent) {
		// Only logs the change; nothing is stored or queued here.
		String creationDate = _pluginLicenseChangeEvent.getLicense()
				.getCreationDate().toString();
		String pluginName = _pluginLicenseChangeEvent.getLicense()
				.getPluginName();
		String pluginKey = _pluginLicenseChangeEvent.getLicense()
				.getPluginKey();

		log.debug("License for Plugin " + pluginName + "[" + pluginKey
				+ "] created on " + creationDate + " just installed.");
	}

	private boolean hasStarted() {
		return (ComponentManagerProxy.isStarted());
	}

	@EventListener
	public void onPluginLicenseUpdatedEvent(
			PluginLicenseUpdatedEvent _pluginLicenseUpdatedEvent) {
		// Marks the framework as started so that a later enable event of this plugin drains the
		// queue; this handler itself stores nothing.
		this.frameworkWarmStarted = true;
		log.info("Plugin License Updated for :"
				+ _pluginLicenseUpdatedEvent.getPluginKey());
	}

	@EventListener
	public void onPluginLicenseRemovedEvent(
			PluginLicenseRemovedEvent _pluginLicenseRemovedEvent) {
		this.frameworkWarmStarted = true;
		log.info("Plugin License Removed for :"
				+ _pluginLicenseRemovedEvent.getPluginKey());
	}

	@Override
	public Map<String, LicensePluginManager> getLicenseManagers() {
		// Returns an immutable snapshot, so later adds and removes are not visible through the
		// returned map.
		return ImmutableMap.copyOf(licenseManagersByProduct);
	}

	@Override
	public Map<String, List<LicensePluginManager>> getLicenseManagersByPlugin() {
		// The copy is shallow: each List value is the same object held in the static map, which is
		// why lists fetched through getLicenseManagerByPlugin can be changed in place.
		return ImmutableMap.copyOf(licenseManagersByPlugin);
	}

	@Override
	public Map<String, LicensePluginManager> addLicenseManager(
			LicensePluginManager _licenseManager) {
		// Replaces any manager with the same key in the product map; the loop below then swaps it
		// by key in the list of each plugin key the new manager manages.
		LicensePluginManager previousLicenseManager = licenseManagersByProduct
				.put(_licenseManager.getKey(), _licenseManager);

		for (String pluginKey : _licenseManager
				.getManagedPluginKeys()) {
			addLicenseManagerByPlugin(pluginKey, _licenseManager);
		}
		log.info("License Manager added for :" + _licenseManager.getKey());
		return (getLicenseManagers());
	}

	@Override
	public void removeLicenseManager(String _pluginKey) {
		// The key looked up is the manager's getKey(), the same key addLicenseManager used; an
		// unknown key changes nothing.
		LicensePluginManager licenseManager = licenseManagersByProduct
				.remove(_pluginKey);
		if (licenseManager != null) {
			List<LicensePluginManager> licenseManagerToRemove = new ArrayList<LicensePluginManager>();
			licenseManagerToRemove.add(licenseManager);
			for (String pluginKey : licenseManager
					.getManagedPluginKeys()) {
				// Works on the live list stored in the static map and matches managers by equals;
				// an emptied entry is then dropped, so lookups fall back to a new empty list.
				getLicenseManagerByPlugin(pluginKey).removeAll(
						licenseManagerToRemove);
				if (getLicenseManagerByPlugin(pluginKey).isEmpty()) {
					licenseManagersByPlugin.remove(pluginKey);
				}
			}
		}
	}

	public void addLicenseManagerByPlugin(String _pluginKey,
			LicensePluginManager _licenseManager) {
		// A null manager is ignored. Managers already listed under the same key are taken out
		// first, so re-adding replaces instead of duplicating; e.g. [A(k1), B(k2)] plus A2(k1)
		// becomes [B, A2].
		if (_licenseManager != null) {
			List<LicensePluginManager> licenseManagerToRemove = new ArrayList<LicensePluginManager>();
			List<LicensePluginManager> licenseManagers = this
					.getLicenseManagerByPlugin(_pluginKey);
			for (LicensePluginManager licenseManager : licenseManagers) {
				if (licenseManager.getKey().equals(_licenseManager.getKey())) {
					licenseManagerToRemove.add(licenseManager);
				}
			}
			licenseManagers.removeAll(licenseManagerToRemove);
			licenseManagers.add(_licenseManager);
			// Needed when the plugin key is new, because getLicenseManagerByPlugin then returned a
			// detached list that is not yet in the map.
			licenseManagersByPlugin.put(_pluginKey, licenseManagers);
		}
	}

	public List<LicensePluginManager> getLicenseManagerByPlugin(
			String _pluginKey) {
		List<LicensePluginManager> licenseManagers = this
				.getLicenseManagersByPlugin().get(_pluginKey);
		// Gives back the stored list itself when present, so changes to it alter the registry, or
		// a new detached empty list otherwise.
		return (licenseManagers == null ? new ArrayList<LicensePluginManager>()
				: licenseManagers);
	}

	@Override
	public LicensePluginManager getLicenseManager(
			ProductInfoProvider _productInfoProvider) {
		String productKey = _productInfoProvider.getProductKey();
		return (getLicenseManager(productKey));
	}

	@Override
	public LicensePluginManager getLicenseManager(String _productKey) {
		// Returns null when no manager is registered under this key.
		LicensePluginManager lm = this.getLicenseManagers()
				.get(_productKey);
		return (lm);
	}

	@Override
	public String getPluginKey(Class _clazz) {
		String pluginKey = null;
		// The plugin key is the symbolic name of the bundle that loaded the class, or null when
		// the class did not come from a bundle.
		Bundle bundle = FrameworkUtil.getBundle(_clazz);
		if (bundle != null) {
			pluginKey = bundle.getSymbolicName();
		}
		return (pluginKey);
	}

	@Override
	public List<LicensePluginManager> getLicenseManagerForPlugin(
			Class _clazz) {
		return (getLicenseManagerForPlugin(getPluginKey(_clazz)));
	}

	/**
	 * Returns an empty list for a plugin with no managers, so the isLicense checks below answer
	 * false for it.
	 */
	@Override
	public List<LicensePluginManager> getLicenseManagerForPlugin(
			String _pluginKey) {
		List<LicensePluginManager> llm = this.getLicenseManagersByPlugin()
				.get(_pluginKey);
		return (llm == null ? new ArrayList<LicensePluginManager>() : llm);
	}

	@Override
	public boolean isLicenseValid(Class _clazz) {
		// True if any manager of the plugin reports a valid license; once true, || skips asking
		// the remaining managers, and a plugin with no managers gives false.
		boolean isLicenseValid = false;
		for (LicensePluginManager licenseManager : this
				.getLicenseManagerForPlugin(_clazz)) {
			isLicenseValid = isLicenseValid || licenseManager.isLicenseValid();
		}
		return (isLicenseValid);
	}

	@Override
	public boolean isLicenseSetup(Class _clazz) {
		// Same OR over the managers as isLicenseValid, here for the set-up state.
		boolean isLicenseSetup = false;
		for (LicensePluginManager licenseManager : this
				.getLicenseManagerForPlugin(_clazz)) {
			isLicenseSetup = isLicenseSetup || licenseManager.isLicenseSetup();
		}
		return (isLicenseSetup);
	}

	@Override
	public boolean isLicenseInstalled(Class _clazz) {
		// Same OR, for the installed state.
		boolean isLicenseInstalled = false;
		for (LicensePluginManager licenseManager : this
				.getLicenseManagerForPlugin(_clazz)) {
			isLicenseInstalled = isLicenseInstalled
					|| licenseManager.isLicenseInstalled();
		}
		return (isLicenseInstalled);
	}

	@Override
	public String getNeededLicenseMessage(Class _clazz) {
		// Writes a heading with the plugin key, then one tab-indented line per manager with its
		// product name and key; with no managers, only the heading is returned.
		StringBuffer msg = new StringBuffer();
		msg.append("The plugin [").append(getPluginKey(_clazz))
				.append("] can be licensed by following Product License :\n");

		for (LicensePluginManager licenseManager : this
				.getLicenseManagerForPlugin(_clazz)) {
			msg.append("\t- ").append(licenseManager.getProductName())
					.append(" [").append(licenseManager.getKey()).append("]\n");
		}
		return (msg.toString());
	}

	@Override
	public void register(LicenseChecker _licenseChecker) {
		// The checker's plugin key is used as the product key here. Only a
		// JiraProductLicenseManager found under it receives the checker and has its UPM license
		// held; any other manager, or none, makes this a no-op.
		LicensePluginManager licenseManager = getLicenseManager(_licenseChecker
				.getPluginKey());
		if (licenseManager instanceof JiraProductLicenseManager) {
			JiraProductLicenseManager jiraProductLicenseManager = (JiraProductLicenseManager) licenseManager;
			jiraProductLicenseManager.setLicenseChecker(_licenseChecker);
			this.holdUPMLicense(_licenseChecker);
		}
	}

	@Override
	public void holdUPMLicense(LicenseChecker _licenseChecker) {
		PluginLicense pluginLicense = JiraProductLicenseManager
				.getPluginLicense(_licenseChecker);
		// The overload below queues nothing for a null license.
		holdUPMLicense(pluginLicense);
	}

	@Override
	public void holdUPMLicense(PluginLicense _pluginLicense) {
		try {
			// Re-reads the started state on every call and overwrites what the events set, so a
			// license is stored at once only if the component manager reports started and this
			// plugin's enable event has been seen.
			frameworkWarmStarted = hasStarted();

			if (frameworkWarmStarted && pluginEnabled) {
				tryStoreUPMLicense(_pluginLicense);
			} else {
				if (_pluginLicense != null) {
					pluginLicenses.add(_pluginLicense);
				}
			}
		} catch (AbstractMethodError e) {
			// Logged and swallowed; nothing further is done with this license.
			log.error(e);
		}
	}

	@EventListener
	public void onPluginFrameworkWarmRestartedEvent(
			PluginFrameworkWarmRestartedEvent
			pluginFrameworkWarmRestartedEvent) {
		this.frameworkWarmStarted = true;

		// Drains the queue even while pluginEnabled is still false.
		tryStoreUPMLicenses();
	}

	/**
	 * Caches the symbolic name of this class's own bundle on the first getPluginKey() call; if
	 * there is no bundle, it stays null and is recomputed on each call.
	 */
	private String pluginKey = null;

	public String getPluginKey() {
		if (pluginKey == null) {
			pluginKey = getPluginKey(this.getClass());
		}
		return pluginKey;
	}

	@EventListener
	public void onPluginEnabled(PluginEnabledEvent pluginEnabledEvent) {

		// Reacts only to this plugin's own enable event. The queue is drained now if a framework
		// event has already been seen; otherwise the later framework event drains it.
		if (pluginEnabledEvent.getPlugin().getKey().equals(getPluginKey())) {
			this.pluginEnabled = true;
			if (frameworkWarmStarted) {
				tryStoreUPMLicenses();
			}
		}
	}

	@EventListener
	public void onPluginDisabled(PluginDisabledEvent pluginDisabledEvent) {
		if (pluginDisabledEvent.getPlugin().getKey().equals(getPluginKey())) {
			this.pluginEnabled = false;
			// Licenses queued before the disable are still written here.
			tryStoreUPMLicenses();
		}
	}

	@EventListener
	public void onPluginFrameworkStartedEvent(
			PluginFrameworkStartedEvent pluginFrameworkStartedEvent) {
		this.frameworkWarmStarted = true;

		tryStoreUPMLicenses();
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Registering with the publisher is what delivers events to the @EventListener methods;
		// destroy undoes it.
		eventPublisher.register(this);
	}

	@Override
	public void destroy() throws Exception {
		eventPublisher.unregister(this);
	}

	private void tryStoreUPMLicenses() {
		while (true) {
			try {
				// remove() takes the head of the queue; the loop ends when the empty queue makes
				// it throw NoSuchElementException.
				PluginLicense pluginLicense = pluginLicenses.remove();

				tryStoreUPMLicense(pluginLicense);
			} catch (NoSuchElementException e) {
				break;
			}

		}
	}

	/**
	 * One Jackson 1 mapper serves both building and reading validation keys.
	 */
	private ObjectMapper mapper = new ObjectMapper();

	/**
	 * Serialises the license count, evaluation flag, creation and purchase dates, optional expiry
	 * date and contact emails to JSON, then Base64-encodes the result. The emails are the earlier
	 * ones followed by this license's contacts. Returns null if serialising throws IOException.
	 */
	private String buildValidationKey(PluginLicense _pluginLicense,
			List<String> _previousContactEmails, Integer _licenseCount) {
		String validationKey = null;
		try {
			Map<String, Object> upmParams = new HashMap<String, Object>();
			upmParams.put("licenseCount", _licenseCount);
			upmParams.put("isEvaluation", _pluginLicense.isEvaluation());
			upmParams.put("creationDate", _pluginLicense.getCreationDate()
					.toDate());
			upmParams.put("purchaseDate", _pluginLicense.getPurchaseDate()
					.toDate());
			Option<DateTime> mayBeExpiryDateTime = _pluginLicense
					.getExpiryDate();
			if (mayBeExpiryDateTime.isDefined()) {
				upmParams.put("expiryDate", mayBeExpiryDateTime.get().toDate());
			}

			List<String> contactEmails = new ArrayList<String>(
					_previousContactEmails);
			for (Contact contact : _pluginLicense.getContacts()) {
				contactEmails.add(contact.getEmail());
			}
			upmParams.put("contactEmails", contactEmails);

			String toString = mapper.writeValueAsString(upmParams);

			validationKey = Base64.getEncoder().encodeToString(
					toString.getBytes());
		} catch (IOException e) {
		}

		return validationKey;
	}

	/**
	 * Decodes the key from Base64 and then from JSON into a map. A null key or a JSON parse
	 * failure ends in the generic Exception, while malformed Base64 makes the decoder throw
	 * IllegalArgumentException. Small JSON integers come back as Integer, which the licenseCount
	 * casts depend on.
	 */
	private Map<String, Object> readValidationKey(ProductLicense _productLicense)
			throws Exception {
		Map<String, Object> validationParams = null;
		String validationKey = _productLicense.getValidationKey();
		if (validationKey != null) {
			new String(Base64.getDecoder().decode(validationKey));
			try {
				validationParams = mapper.readValue(
						new String(
								Base64.getDecoder().decode(validationKey)),
						new TypeReference<Map<String, Object>>() {
						});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (validationParams == null) {
			throw new Exception("Validation Key is inconsistent");
		}
		return validationParams;
	}

	@Override
	public boolean isValidProductLicense(ProductLicense _productLicense,
			ErrorCollection _errorCollection) {
		boolean isValidProductLicense = true;

		try {
			if (_productLicense != null
					&& _productLicense.getValidationKey() != null) {
				Map<String, Object> validationParams = readValidationKey(_productLicense);

				Integer licenseCount = (Integer) validationParams
						.get("licenseCount");
				// The count must be between 0 and 4. applyValidationKey adds one for each
				// replacing evaluation license and resets the count to 0 for a non-evaluation one,
				// so after a first store (0) and five evaluation replacements the count is 5 and
				// the license fails; -1 fails too.
				if (licenseCount < 0 || licenseCount > 4) {
					isValidProductLicense = false;
					_errorCollection
							.addErrorMessage("alk.msg.error.product.upm.license.abused.usage");
				}

				List<String> blackListedEmails = new ArrayList<String>();

				@SuppressWarnings("unchecked")
				List<String> contactEmails = (List<String>) validationParams.get(
						"contactEmails");

				List<String> blackListed = contactEmails
						.stream()
						.filter(contactEmail -> blackListedEmails
								.contains(contactEmail))
						.collect(Collectors.toList());

				if (!blackListed.isEmpty()) {
					isValidProductLicense = false;
					_errorCollection
							.addErrorMessage("alk.msg.error.product.upm.license.blacklisted.email");
				}
			} else {
				// A null license, or one without a validation key, is invalid and adds no error
				// message.
				isValidProductLicense = false;
			}
		} catch (Exception e) {
			// Any exception also makes the license invalid without a message; e.g. a missing
			// licenseCount unboxes null and throws.
			isValidProductLicense = false;
		}

		return isValidProductLicense;
	}

	private void applyValidationKey(ProductLicense _productLicense,
			PluginLicense _pluginLicense) {
		// A first-time key gets count 0 and only this license's contacts, whether it is an
		// evaluation license or not.
		if (_productLicense.getValidationKey() == null) {
			_productLicense.setValidationKey(buildValidationKey(_pluginLicense,
					Collections.<String> emptyList(), 0));
		} else {
			try {
				Map<String, Object> validationParams = readValidationKey(_productLicense);
				Integer licenseCount = (Integer) validationParams
						.get("licenseCount");

				@SuppressWarnings("unchecked")
				List<String> contactEmails = (List<String>) validationParams
						.get("contactEmails");

				contactEmails.contains(contactEmails);

				// Each evaluation license that replaces the stored one adds one to the count, and
				// a non-evaluation license resets it; e.g. 2 becomes 3 or 0.
				if (_pluginLicense.isEvaluation()) {
					licenseCount++;
				} else {
					licenseCount = 0;
				}

				// The stored emails are carried forward and this license's contacts are appended,
				// so the list only grows and can repeat addresses.
				_productLicense.setValidationKey(buildValidationKey(
						_pluginLicense, contactEmails, licenseCount));
			} catch (Exception e) {
				// A stored key that cannot be read is replaced by one with count -1, which
				// isValidProductLicense rejects as out of range.
				_productLicense.setValidationKey(buildValidationKey(
						_pluginLicense, Collections.<String> emptyList(), -1));
			}
		}
	}

	private void tryStoreUPMLicense(PluginLicense _pluginLicense) {
		try {
			if (_pluginLicense != null) {
				// Product licenses are looked up by the plugin key with the type "UPM".
				ProductLicense productLicense = productLicenseService
						.getProductLicense(_pluginLicense.getPluginKey(), "UPM");

				// Creates the record when none exists. It is updated only when the raw license
				// text differs, so repeated events for the same license leave the count unchanged.
				if (productLicense == null) {
					productLicense = productLicenseService
							.createProductLicense(_pluginLicense.getPluginKey(),
									"UPM", _pluginLicense.getRawLicense());

					applyValidationKey(productLicense, _pluginLicense);
					productLicenseService.updateProductLicense(productLicense);
				} else if (!productLicense.getLicenseKey().equals(
						_pluginLicense.getRawLicense())) {
					applyValidationKey(productLicense, _pluginLicense);
					productLicense
							.setLicenseKey(_pluginLicense.getRawLicense());
					productLicenseService.updateProductLicense(productLicense);
				}
			}

		} catch (AbstractMethodError e) {
			log.error(e);
		}
	}
}
