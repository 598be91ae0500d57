package com.garbelia.license.manager;

import com.garbelia.license.content.ConsumerTypes;
import com.garbelia.license.logger.PeriodicLogger;
import com.garbelia.license.logger.PeriodicLoggerFactory;
import com.garbelia.license.provider.LicenseParamProvider;

import de.schlichtherle.license.IllegalPasswordException;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseContentException;
import de.schlichtherle.license.LicenseContentValidationsException;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseNotary;
import de.schlichtherle.license.LicenseParam;
import de.schlichtherle.license.NoLicenseInstalledException;
import de.schlichtherle.xml.GenericCertificate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import org.apache.commons.codec.binary.Base64;

/**
 * License manager that stores the key under a per-product preference key and, when a plugin holder
 * is set, also keeps it there as Base64 text.
 */
public class ProductLicenseManager extends LicenseManager {

	private static final PeriodicLogger log = PeriodicLoggerFactory.getLogger(ProductLicenseManager.class).byHour();

	/** For caching. */
	private List warningCauses;

	private String preferenceKey;

	private LicensePluginHolder licensePluginHolder;

	/**
	 * Creates a license manager for the product described by the given provider.
	 * 
	 * @param _licenseParamProvider
	 * @param _licensePluginHolder
	 * @throws NullPointerException
	 * @throws IllegalPasswordException
	 */
	public ProductLicenseManager(LicenseParamProvider _licenseParamProvider, LicensePluginHolder _licensePluginHolder)
			throws NullPointerException, IllegalPasswordException
	{
		super(_licenseParamProvider.getLicenseParam());
		this.licensePluginHolder = _licensePluginHolder;
		// A null product name is allowed: getPreferenceKey then falls back to
		// LicenceConstants.PREFERENCES_KEY.
		setPreferenceKey(_licenseParamProvider.getProductInfoProvider().getProductName());
	}

	// Utility methods
	/**
	 * Returns true if current installed license is a Server based license.
	 * 
	 * @return true if current installed license is a Server based license
	 */
	public boolean isServerBasedLicense() {

		// Any failure to read or verify the installed license gives false here instead of an
		// exception.
		boolean isServerBasedLicense = false;
		LicenseContent lc = null;
		try
		{
			lc = getLicenseContent();
			isServerBasedLicense = isServerBasedLicense(lc);
		} catch (NoLicenseInstalledException e)
		{
			e.printStackTrace();
		} catch (LicenseContentException e)
		{
			e.printStackTrace();
		}

		return isServerBasedLicense;
	}

	/**
	 * Returns true if given LicenseContent LicenseContent passed as a parameter is a Server based license.
	 * 
	 * @return true if given LicenseContent LicenseContent parameter is a Server based license
	 * @throws NullPointerException
	 */
	public boolean isServerBasedLicense(LicenseContent licenseContent)
			throws NullPointerException
	{
		if (licenseContent == null)
		{
			throw new NullPointerException("LicenseContent can not be null");
		}
		boolean isServerBasedLicense = false;

		// A content with a null consumer type also ends in NullPointerException, from equals.
		isServerBasedLicense = licenseContent.getConsumerType().equals(ConsumerTypes.SERVER_BASED);

		return isServerBasedLicense;
	}

	/**
	 * Returns true if current installed license is a User based license.
	 * 
	 * @return true if current installed license is a User based license
	 */
	public boolean isUserBasedLicense() {

		boolean isUserBasedLicense = false;
		LicenseContent lc = null;
		try
		{
			lc = getLicenseContent();
			isUserBasedLicense = isUserBasedLicense(lc);
		} catch (NoLicenseInstalledException e)
		{
			e.printStackTrace();
		} catch (LicenseContentException e)
		{
			e.printStackTrace();
		}
		return isUserBasedLicense;
	}

	/**
	 * Returns true if given LicenseContent LicenseContent passed as a parameter is a User based license.
	 * 
	 * @return true if given LicenseContent LicenseContent parameter is a User based license
	 */
	public boolean isUserBasedLicense(LicenseContent licenseContent) {
		if (licenseContent == null)
		{
			throw new NullPointerException("LicenseContent can not be null");
		}
		boolean isServerBasedLicense = false;

		isServerBasedLicense = licenseContent.getConsumerType().equals(ConsumerTypes.USER_BASED);

		return isServerBasedLicense;
	}

	/**
	 * Verifies the license.
	 * 
	 * @return Verified LicenseContent instance.
	 * @throws NoLicenseInstalledException
	 *             if no valid license file could be found.
	 * @throws LicenseContentException
	 *             if the license is invalid.
	 */
	public LicenseContent getLicenseContent()
			throws NoLicenseInstalledException,
			LicenseContentException
	{
		LicenseContent licenseContent = null;
		try
		{
			// NoLicenseInstalledException passes through unchanged so callers can tell "nothing
			// installed" from "installed but invalid"; every other failure becomes a
			// LicenseContentException that keeps only the message.
			licenseContent = verify();
			return licenseContent;
		} catch (NoLicenseInstalledException nie)
		{
			log.info(nie.getLocalizedMessage());
			throw nie;
		} catch (Exception e)
		{
			log.error(e.getMessage(), e);
			throw new LicenseContentException(e.getLocalizedMessage());
		}
	}

	/**
	 * Verifies the license file provided as a File.
	 * 
	 * @param _keyFile
	 *            license file as a File
	 * @return Verified LicenseContent instance.
	 * @throws NoLicenseInstalledException
	 *             if no valid license file could be found.
	 * @throws LicenseContentException
	 *             if the license is invalid.
	 */
	public LicenseContent getLicenseContent(File _keyFile)
			throws NoLicenseInstalledException,
			LicenseContentException
	{
		LicenseContent licenseContent = null;
		try
		{
			byte[] key = loadLicenseKey(_keyFile);
			// Only the signature is checked here; validate is not run, so an expired or
			// wrong-subject license still returns its content.
			GenericCertificate certificate = getPrivacyGuard().key2cert(key);

			getLicenseNotary().verify(certificate);
			licenseContent = (LicenseContent) certificate.getContent();

			return licenseContent;
		} catch (NoLicenseInstalledException nie)
		{
			log.info(nie.getLocalizedMessage());
			throw nie;
		} catch (Exception e)
		{
			log.error(e.getMessage(), e);
			throw new LicenseContentException(e.getLocalizedMessage());
		}
	}

	/**
	 * Indicates if a license is installed
	 * 
	 * @return true if a license is installed
	 */
	public boolean isLicenseSetup() {
		boolean isLicenseSetup = false;
		try
		{
			isLicenseSetup = getLicenseContent() != null;
		} catch (NoLicenseInstalledException nie)
		{
			log.warn(nie.getLocalizedMessage());
		} catch (LicenseContentException e)
		{
			log.error(e.getMessage(), e);
		}

		return isLicenseSetup;
	}

	/**
	 * Writes to the preferences only; a null key removes the entry.
	 */
	protected synchronized void _setLicenseKey(byte[] key) {
		Preferences prefs = getLicenseParam().getPreferences();
		if (key != null)
		{
			prefs.putByteArray(getPreferenceKey(), key);
		} else
		{
			prefs.remove(getPreferenceKey());
		}
	}

	/**
	 * Stores the license key through the plugin holder, if any, and in the preferences.
	 * 
	 * @param key
	 *            the license key's data or null to clear.
	 */
	@Override
	protected synchronized void setLicenseKey(byte[] key) {
		// The plugin holder is written before the preferences, and a null key clears both.
		if (licensePluginHolder != null)
		{
			String base64Key = key != null
					? new String(Base64.encodeBase64(key))
					: null;
			licensePluginHolder.storeLicenseKey(getPreferenceKey(), base64Key);
		}

		_setLicenseKey(key);
	}

	protected void setPreferenceKey(String preferenceKey) {
		this.preferenceKey = preferenceKey;
	}

	protected String getPreferenceKey() {
		if (preferenceKey != null)
		{
			return preferenceKey;
		}

		return LicenceConstants.PREFERENCES_KEY;
	}

	@Override
	protected byte[] getLicenseKey() {
		byte[] licenseKey = null;
		// With a plugin holder, the holder is read first. A key found only in the preferences is
		// moved into the holder on first read.
		if (licensePluginHolder != null)
		{
			String rawLicenseKey = licensePluginHolder.readLicenseKey(getPreferenceKey());
			if (rawLicenseKey == null)
			{
				licenseKey = moveExistingLicence(getPreferenceKey());
			} else
			{
				licenseKey = Base64.decodeBase64(rawLicenseKey.getBytes());
			}
			return licenseKey;
		}
		return getLicenseParam().getPreferences().getByteArray(getPreferenceKey(), null);
	}

	private byte[] moveExistingLicence(String _preferenceKey) {
		byte[] licenseKey = getLicenseParam().getPreferences().getByteArray(_preferenceKey, null);
		if (licenseKey != null)
		{
			// Order matters: setLicenseKey writes both the holder and the preferences, so the
			// preference entry is removed afterwards. Swapped, the key would stay in the
			// preferences.
			setLicenseKey(licenseKey);
			_setLicenseKey(null);

			return licenseKey;
		} else
		{
			return null;
		}
	}

	/**
	 * Lazily creates and caches the list of causes for resetting the license key for install and load.
	 */
	protected List getWarningCauses() {
		// Only "not yet valid" is in this list, and the list is handed to every addRootCause call
		// in validateOnCreate.
		if (warningCauses == null)
		{
			warningCauses = new ArrayList();
			warningCauses.add(LicenceConstants.EXC_LICENSE_IS_NOT_YET_VALID);
		}
		return warningCauses;
	}

	@Override
	protected synchronized byte[] create(LicenseContent content, LicenseNotary notary)
			throws Exception
	{
		initialize(content);
		try
		{
			validateOnCreate(content);
		} catch (LicenseContentValidationsException e)
		{
			e.printStackTrace();
		}
		final GenericCertificate certificate = notary.sign(content);
		byte[] key = getPrivacyGuard().cert2key(certificate);
		return key;
	}

	@Override
	protected synchronized void validate(LicenseContent _licenseContent)
			throws LicenseContentException
	{
		try
		{
			validateOnCreate(_licenseContent);
		} catch (LicenseContentValidationsException lcve)
		{
			// Expiry alone is tolerated. For example, {expired} passes, but {expired, holder is
			// null} fails, as does any other single cause.
			if (lcve.getErrorMessages().size() == 1 && lcve.getErrorMessages().contains(LicenceConstants.EXC_LICENSE_HAS_EXPIRED))
			{
				// Only concern is the license has expired
			} else
			{
				throw new LicenseContentException(lcve.getLocalizedMessage());
			}
		}
	}

	/**
	 * Validates potential license content - as create doesn't do all the normal verify checks.
	 * 
	 * @param content
	 *            the license content to validate.
	 * @throws LicenseContentValidationsException
	 *             if the content does not validate against the rules.
	 * @throws java.lang.NullPointerException
	 *             if <code>content</code> is <code>null</code>.
	 */
	protected synchronized void validateOnCreate(LicenseContent content)
			throws LicenseContentValidationsException
	{

		// All rules are checked before throwing, so one exception carries every failed rule.
		final LicenseContentValidationsException lcvException = new LicenseContentValidationsException();
		final List warningCauses = getWarningCauses();

		final LicenseParam param = getLicenseParam();
		if (!param.getSubject().equals(content.getSubject()))
		{
			lcvException.addRootCause(LicenceConstants.EXC_INVALID_SUBJECT, warningCauses);
		}

		if (content.getHolder() == null)
		{
			lcvException.addRootCause(LicenceConstants.EXC_HOLDER_IS_NULL, warningCauses);
		}

		if (content.getIssuer() == null)
		{
			lcvException.addRootCause(LicenceConstants.EXC_ISSUER_IS_NULL, warningCauses);
		}

		if (content.getIssued() == null)
		{
			lcvException.addRootCause(LicenceConstants.EXC_ISSUED_IS_NULL, warningCauses);
		}

		// One instant serves both date checks, so they cannot disagree across a clock tick.
		final Date now = new Date();

		final Date notBefore = content.getNotBefore();
		if (notBefore != null && now.before(notBefore))
		{
			lcvException.addRootCause(LicenceConstants.EXC_LICENSE_IS_NOT_YET_VALID, warningCauses);
		}

		final Date notAfter = content.getNotAfter();
		if (notAfter != null && now.after(notAfter))
		{
			lcvException.addRootCause(LicenceConstants.EXC_LICENSE_HAS_EXPIRED, warningCauses);
		}

		final String consumerType = content.getConsumerType();
		if (consumerType == null)
		{
			lcvException.addRootCause(LicenceConstants.EXC_CONSUMER_TYPE_IS_NULL, warningCauses);
		}
		final Preferences prefs = param.getPreferences();
		// For a user preference node, the consumer type must equal USER ignoring case (null fails)
		// and the amount must be exactly 1. For a system node or no preferences, any amount of 1
		// or more passes.
		if (prefs != null && prefs.isUserNode())
		{
			if (!LicenceConstants.USER.equalsIgnoreCase(consumerType))
			{
				lcvException.addRootCause(LicenceConstants.EXC_CONSUMER_TYPE_IS_NOT_USER, warningCauses);
			}
			if (content.getConsumerAmount() != 1)
			{
				lcvException.addRootCause(LicenceConstants.EXC_CONSUMER_AMOUNT_IS_NOT_ONE, warningCauses);
			}
		} else
		{
			if (content.getConsumerAmount() <= 0)
			{
				lcvException.addRootCause(LicenceConstants.EXC_CONSUMER_AMOUNT_IS_NOT_POSITIVE, warningCauses);
			}
		}
		if (lcvException.getErrorMessages().size() > 0)
		{
			throw lcvException;
		}
	}

	/**
	 * Retrieves the license info from the provided file and verifies its validity.
	 * 
	 * @param _keyFile
	 *            file containing the license info
	 * 
	 * @return If the license is valid, a LicenseContent instance is returned, otherwise an exception is thrown.
	 * @throws Exception
	 *             any error encountered in finding and decrypting the content of the license, or its date verification.
	 */
	public LicenseContent verify(File _keyFile)
			throws Exception
	{
		LicenseContent licenseContent = null;
		try
		{
			// LicenseContentException is rethrown as is; IOException and any other failure are
			// wrapped with the original kept as cause.
			licenseContent = verify(loadLicenseKey(_keyFile));
			return licenseContent;
		} catch (LicenseContentException lce)
		{
			throw lce;
		} catch (IOException e)
		{
			LicenseContentException lce = new LicenseContentException("Update License failed ...");
			lce.initCause(e);
			throw lce;
		} catch (Exception e)
		{
			LicenseContentException lce = new LicenseContentException("Update License failed ...");
			lce.initCause(e);
			throw lce;
		}
	}

	/**
	 * Retrieves the license info from the provided file and verifies its validity.
	 * 
	 * @param _keyFile
	 *            file containing the license info
	 * 
	 * @return If the license is valid returns "true", otherwise an exception is thrown.
	 * @throws LicenseContentException
	 *             any error encountered in finding and decrypting the content of the license, or its date verification.
	 */
	public boolean isValidLicenseKeyFile(File _keyFile)
			throws LicenseContentException
	{
		boolean isValidLicenseKeyFile = false;
		try
		{
			// Never returns false: an invalid file always ends in an exception.
			verify(loadLicenseKey(_keyFile));
			isValidLicenseKeyFile = true;
			return isValidLicenseKeyFile;
		} catch (LicenseContentException lce)
		{
			throw lce;
		} catch (IOException e)
		{
			LicenseContentException lce = new LicenseContentException("Update License failed ...");
			lce.initCause(e);
			throw lce;
		} catch (Exception e)
		{
			LicenseContentException lce = new LicenseContentException("Update License failed ...");
			lce.initCause(e);
			throw lce;
		}

	}

	/**
	 * Loads and verifies a changed license.
	 * 
	 * @param _keyFile
	 *            file containing the license info
	 */
	public LicenseContent updateLicense(File _keyFile)
			throws LicenseContentException
	{
		LicenseContent newLicenseContent = null;
		try
		{
			// Verification comes first, so a file that fails never reaches install and the
			// installed key is left untouched.
			newLicenseContent = verify(loadLicenseKey(_keyFile));
			install(_keyFile);
			return newLicenseContent;
		} catch (LicenseContentException lce)
		{
			throw lce;
		} catch (IOException e)
		{
			LicenseContentException lce = new LicenseContentException("Update License failed ...");
			lce.initCause(e);
			throw lce;
		} catch (Exception e)
		{
			LicenseContentException lce = new LicenseContentException("Update License failed ...");
			lce.initCause(e);
			throw lce;
		}
	}

}
