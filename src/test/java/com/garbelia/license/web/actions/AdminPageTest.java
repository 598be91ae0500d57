/*
 * Drives the admin page through Host.handle with mock servlet requests, as Jira runs a webwork
 * action, and checks the HTML or the redirect that comes back. get sends a GET to the page path
 * plus a command suffix, adding licenseManagerKey only when given; register hand-builds a
 * multipart POST that always names the example product and carries a key-file part only when
 * content is given. The tests cover the listing for the sysadmin and the login redirect for a
 * plain user, the errors when registering, the unregister redirect and edit selection, and
 * PluginHelper finding the product descriptor. All share one static host, and the user switch is
 * undone in a finally.
 */
package com.garbelia.license.web.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugin.ModuleDescriptor;
import com.garbelia.license.descriptor.ProductLicenseModuleDescriptor;
import com.garbelia.license.provider.ProductInfoProvider;
import com.garbelia.license.util.PluginHelper;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

import host.Host;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The admin page and its commands, run by the host as Jira runs a webwork action.
 */
class AdminPageTest {
    private static final String PAGE = "/secure/admin/ManageGarbeliaPluginsLicenses";
    private static Host host;

    @BeforeAll
    static void startHost() throws Exception {
        host = new Host();
        host.start("atlassian-plugin.xml", "example/atlassian-plugin.xml");
    }

    private static MockHttpServletResponse get(String command, String licenseManagerKey) throws Exception {
        // An empty command gives PAGE plus ".jspa", the default view; "!UnregisterLicense" gives
        // PAGE plus "!UnregisterLicense.jspa".
        MockHttpServletRequest request = new MockHttpServletRequest("GET", PAGE + command + ".jspa");
        if (licenseManagerKey != null) {
            request.addParameter("licenseManagerKey", licenseManagerKey);
        }
        return host.handle(request);
    }

    private static String register(String keyFile) throws Exception {
        // Each part opens with the boundary line "--B", then its headers, a blank CRLF line and
        // the value; the body ends with "--B--", matching "boundary=B" in the content type set
        // below.
        StringBuilder body = new StringBuilder("--B\r\nContent-Disposition: form-data; name=\"licenseManagerKey\"\r\n\r\nexample.product\r\n");
        if (keyFile != null) {
            body.append("--B\r\nContent-Disposition: form-data; name=\"licenseKeyFile\"; filename=\"licence.key\"\r\n")
                    .append("Content-Type: application/octet-stream\r\n\r\n").append(keyFile).append("\r\n");
        }
        MockHttpServletRequest request = new MockHttpServletRequest("POST", PAGE + "!RegisterLicense.jspa");
        request.setContentType("multipart/form-data; boundary=B");
        request.setContent(body.append("--B--\r\n").toString().getBytes(StandardCharsets.UTF_8));
        return host.handle(request).getContentAsString();
    }

    @Test
    void pageListsEachProductToTheSysadminAndSendsOthersToLogIn() throws Exception {
        String page = get("", null).getContentAsString();
        assertTrue(page.contains("<h2>Example Product (example.product)</h2>"));
        // Without a licence the product is shown as missing, and example.reports is listed as a
        // missing plugin.
        assertTrue(page.contains("<span class=\"licenseMissing\">Missing</span>"));
        assertTrue(page.contains("<li>example.product has no licence.</li>"));
        assertTrue(page.contains("<li class=\"enabledInstalledPlugin\">Example Product (example.product)</li>"));
        assertTrue(page.contains("<li class=\"missingPlugin\">Plugin [example.reports] is missing. (example.reports)</li>"));
        assertTrue(page.contains("No License Key installed"));

        // A user other than the sysadmin is redirected to login with the page as destination; the
        // finally block switches back to "admin" so the other tests on the shared host still see
        // the page.
        host.setCurrentUser("user");
        try {
            assertEquals("/login.jsp?os_destination=" + PAGE + ".jspa", get("", null).getRedirectedUrl());
        } finally {
            host.setCurrentUser("admin");
        }
    }

    @Test
    void registeringNeedsAKeyFileSignedByTheProductsMaker() throws Exception {
        // With no key-file part, the missing-file error is shown; with a file that is not a
        // licence key, some other error is listed and the product still shows as missing.
        assertTrue(register(null).contains("<ul class=\"errors\">\n    <li>License Manager Key File is missing</li>"));
        String refused = register("not a licence key");
        assertTrue(refused.contains("<ul class=\"errors\">\n    <li>"));
        assertFalse(refused.contains("License Manager Key File is missing"));
        assertTrue(refused.contains("<span class=\"licenseMissing\">"));
    }

    @Test
    void unregisterReturnsToTheSelectedProductAndEditSelectsIt() throws Exception {
        String redirect = get("!UnregisterLicense", "example.product").getRedirectedUrl();
        // The pattern accepts any atl_token value without an ampersand, so only the token's
        // presence and the selected product key are checked.
        assertTrue(redirect.matches("ManageGarbeliaPluginsLicenses\\.jspa\\?atl_token=[^&]+&selectedProductKey=example\\.product"));
        assertTrue(get("!EditLicenseManager", "example.product").getContentAsString()
                .contains("<input type=\"hidden\" name=\"licenseManagerKey\" value=\"example.product\"/>"));
        // The default view has no licenseManagerKey field, so the hidden field above comes from
        // the edit command selecting the product.
        assertFalse(get("", null).getContentAsString().contains("name=\"licenseManagerKey\""));
    }

    @Test
    void pluginHelperFindsTheProductLicenseDescriptors() {
        Collection<ModuleDescriptor<ProductInfoProvider>> descriptors = PluginHelper.getInstance()
                .getModuleDescriptorsOfAllPlugins(ProductLicenseModuleDescriptor.class, ProductInfoProvider.class);
        // Exactly one product licence descriptor is expected across all plugins, belonging to the
        // example product.
        assertEquals(1, descriptors.size());
        assertEquals("example.product", descriptors.iterator().next().getModule().getProductKey());
    }
}
