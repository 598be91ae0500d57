// Example product plugin (the caller's part): its product class, built by the host as a component.
package example;

import com.atlassian.event.api.EventPublisher;
import com.garbelia.license.directory.LicenseManagerDirectory;
import com.garbelia.products.AbstractProduct;

public class ExampleProduct extends AbstractProduct {
    public ExampleProduct(EventPublisher eventPublisher, LicenseManagerDirectory licenseManagerDirectory) {
        super(eventPublisher, licenseManagerDirectory);
    }
}
