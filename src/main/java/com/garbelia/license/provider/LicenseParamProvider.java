/*
 * Builds and caches a TrueLicense LicenseParam for one product from values its ProductInfoProvider
 * supplies. getLicenseParam creates the param on its first call through createLicenseParam, which
 * joins a key store parameter, a cipher parameter, the product name as subject, and system
 * preferences into an anonymous LicenseParam. The subject and the key store path and name are
 * fixed when the param is created. Aliases and passwords are read from the provider each time the
 * library asks. The key store stream is located lazily: first as a file, then on the classpath by
 * name, then by path plus name.
 */
package com.garbelia.license.provider;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseParam;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.prefs.Preferences;

public class LicenseParamProvider {

    protected ProductInfoProvider productInfoProvider;

    /**
     * Null until the first getLicenseParam call, then kept. Nothing resets it, so later changes to
     * the provider's name, path or store name are not seen.
     */
    protected LicenseParam param = null;


    public LicenseParamProvider(ProductInfoProvider _productInfoProvider) {
        this.productInfoProvider = _productInfoProvider;
    }

    @SuppressWarnings("restriction")
    public LicenseParam getLicenseParam() {

        if(param == null) {
            // The product name becomes the license subject. Path and store name are read once here
            // and captured by the key store parameter.
            param = createLicenseParam(getProductInfoProvider().getProductName(), getProductInfoProvider().getKeyStorePath(), getProductInfoProvider().getKeyStoreName());
        }

        return param;
    }

    public ProductInfoProvider getProductInfoProvider() {
        return productInfoProvider;
    }

    @SuppressWarnings("rawtypes")
    public Preferences getPreferences() {
        // Uses the system preferences node for the package of the concrete provider class, so
        // providers in different packages get separate nodes.
        return Preferences.systemNodeForPackage(getProductInfoProvider().getClass());
    }

    @SuppressWarnings("restriction")
    protected LicenseParam createLicenseParam(final String _subject, final String _keyStorePath, final String _keyStoreName) {

        final KeyStoreParam privateKeyStoreParam = getKeyStoreParam(_keyStorePath, _keyStoreName);
        final CipherParam cipherParam = getCipherParam();


        // Kept so the anonymous class can delegate to the outer getPreferences. An unqualified
        // call inside the anonymous class would resolve to its own getPreferences and recurse.
        final LicenseParamProvider lpp = this;

        LicenseParam licenseParam = new LicenseParam() {

            @Override
            public String getSubject() {
                return _subject;
            }

            @Override
            @SuppressWarnings("rawtypes")
            public Preferences getPreferences() {
                return lpp.getPreferences();
            }

            @Override
            public KeyStoreParam getKeyStoreParam() {
                return privateKeyStoreParam;
            }

            @Override
            public CipherParam getCipherParam() {

                return cipherParam;
            }
        };

        return licenseParam;
    }

    protected CipherParam getCipherParam() {

        @SuppressWarnings("restriction")
        CipherParam cipherParam = new CipherParam() {

            @Override
            public String getKeyPwd() {

                // Read from the provider on every call rather than captured when the cipher
                // parameter is built.
                return LicenseParamProvider.this.getProductInfoProvider().getKeyPwdForCipher();
            }
        };


        return cipherParam;
    }

    @SuppressWarnings("restriction")
    protected KeyStoreParam getKeyStoreParam(final String _keyStorePath, final String _keyStoreName) {

        KeyStoreParam privateKeyStoreParam = new KeyStoreParam() {

            // Looks for the key store in the file system first, then on the classpath
            @Override
            public InputStream getStream() throws IOException {


                // Stays null while each lookup misses; every later step runs only if the stream is
                // still null.
                InputStream in = null;

                // First tries the store name as a file path, relative to the working directory
                // unless absolute. A missing file is ignored so the lookup falls through to the
                // classpath.
                try {

                    in = new FileInputStream(_keyStoreName);
                }
                catch(FileNotFoundException fnfe) {
                }

                if(in == null) {

                    // Next tries the bare store name as a classpath resource. A miss in both class
                    // loaders ends in FileNotFoundException, which is swallowed here.
                    try {

                        in = getStreamAsResource(_keyStoreName);
                    }
                    catch(FileNotFoundException fnfe) {
                    }

                }


                // Last tries path and name joined directly, so the path must end with a separator,
                // e.g. "keys/" + "store.ks" gives "keys/store.ks". Only this final miss raises an
                // IOException, carrying the not-found message.
                if(in == null) {
                    try {

                        in = getStreamAsResource(_keyStorePath + _keyStoreName);
                    }
                    catch(FileNotFoundException fnfe) {
                        throw new IOException(fnfe.getLocalizedMessage());
                    }

                }

                return in;
            }

            @Override
            public String getAlias() {
                return LicenseParamProvider.this.getProductInfoProvider().getAlias();
            }

            @Override
            public String getStorePwd() {
                return LicenseParamProvider.this.getProductInfoProvider().getStorePwd();
            }

            @Override
            public String getKeyPwd() {
                return LicenseParamProvider.this.getProductInfoProvider().getKeyPwd();

            }
        };

        return privateKeyStoreParam;

    }

    protected InputStream getStreamAsResource(String _resourceName) throws IOException {

        InputStream in = null;

        // Tries the thread context class loader first. Any exception, including
        // FileNotFoundException when the resource is absent, triggers a retry with this class's
        // own loader. A failure there propagates to the caller.
        try {
            in = getStreamAsResource(Thread.currentThread().getContextClassLoader(), _resourceName);
        }
        catch(Exception e) {
            in = getStreamAsResource(this.getClass().getClassLoader(), _resourceName);

        }

        return in;
    }

    protected InputStream getStreamAsResource(ClassLoader _classLoader, String _resourceName) throws IOException {
        InputStream in;

        // getResource returns null for a missing resource. That case becomes a
        // FileNotFoundException so callers can fall back to another location. The opened stream
        // belongs to the caller.
        URL url = _classLoader.getResource(_resourceName);

        if(url != null) {
            URLConnection conn = url.openConnection();
            in = conn.getInputStream();
        }
        else {
            throw new FileNotFoundException("File " + _resourceName + " not found in classpath");
        }

        return in;

    }

}
