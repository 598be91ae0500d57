// The host's start: loads the kit and the example product into the Jira stand-in, prints each licence manager, then
// serves the admin page on 127.0.0.1 (port: setting host.port, 2990) until stopped.
package host;

import com.garbelia.license.descriptor.LicenseDetails;
import com.garbelia.license.directory.LicenseManagerDirectory;
import com.garbelia.license.manager.JiraProductLicenseManager;
import com.garbelia.license.manager.LicensePluginManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class Main {
    public static void main(String[] args) throws Exception {
        Host host = new Host();
        host.start("atlassian-plugin.xml", "example/atlassian-plugin.xml");
        for (LicensePluginManager manager : host.getComponent(LicenseManagerDirectory.class).getLicenseManagers().values()) {
            LicenseDetails details = new LicenseDetails((JiraProductLicenseManager) manager, Collections.emptyList());
            System.out.println("Licence manager " + manager.getKey() + " (" + manager.getProductName() + ")");
            System.out.println("  managed plugins: " + manager.getManagedPluginKeys());
            System.out.println("  status: " + details.getStatus());
        }

        int port = Integer.parseInt(System.getProperty("host.port", "2990"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> serve(host, exchange));
        server.start();
        System.out.println("Admin page: http://127.0.0.1:" + port + "/secure/admin/ManageGarbeliaPluginsLicenses.jspa");
    }

    private static void serve(Host host, HttpExchange exchange) throws IOException {
        try {
            MockHttpServletResponse response;
            if (exchange.getRequestURI().getPath().equals("/login.jsp")) {
                response = new MockHttpServletResponse();
                response.getWriter().write("<html><body><h1>Log in</h1><p>The Jira stand-in has no log-in form: restart it with"
                        + " -Dhost.user=admin to act as the system administrator.</p></body></html>");
            } else {
                // Requests reach the host one at a time under its lock, unlike a servlet
                // container, which runs them on concurrent threads.
                synchronized (host) {
                    response = host.handle(request(exchange));
                }
            }
            // Only the status, body and Location header come from the servlet response, and
            // Content-Type is always text/html, unlike a servlet container, which sends every
            // header and the content type the servlet set.
            if (response.getRedirectedUrl() != null) {
                exchange.getResponseHeaders().set("Location", response.getRedirectedUrl());
            }
            byte[] body = response.getContentAsByteArray();
            exchange.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
            exchange.sendResponseHeaders(response.getStatus(), body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static MockHttpServletRequest request(HttpExchange exchange) throws IOException {
        MockHttpServletRequest request = new MockHttpServletRequest(exchange.getRequestMethod(), exchange.getRequestURI().getPath());
        request.setQueryString(exchange.getRequestURI().getRawQuery());
        addParameters(request, exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        request.setContentType(contentType);
        request.setContent(body);
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            addParameters(request, new String(body, StandardCharsets.UTF_8));
        }
        return request;
    }

    private static void addParameters(MockHttpServletRequest request, String query) {
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                request.addParameter(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
    }
}
