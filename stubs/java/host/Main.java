// The host's start: loads the kit and the example product into the Jira stand-in and prints each licence manager.
package host;

import com.garbelia.license.descriptor.LicenseDetails;
import com.garbelia.license.directory.LicenseManagerDirectory;
import com.garbelia.license.manager.JiraProductLicenseManager;
import com.garbelia.license.manager.LicensePluginManager;

import java.util.Collections;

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
    }
}
