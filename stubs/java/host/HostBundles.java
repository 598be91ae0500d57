// Stand-in for the OSGi framework's bundle lookup: answers FrameworkUtil.getBundle(Class) with a bundle whose symbolic
// name is the key of the plugin the class belongs to (the common package of the classes its descriptor names).
package host;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

public class HostBundles implements FrameworkUtilHelper {
    private static final Map<String, String> PLUGIN_PACKAGES = new ConcurrentHashMap<String, String>();

    static void register(String pluginKey, List<String> classNames) {
        String common = null;
        for (String className : classNames) {
            String packageName = className.substring(0, Math.max(0, className.lastIndexOf('.')));
            while (common != null && !(packageName + ".").startsWith(common + ".")) {
                common = common.contains(".") ? common.substring(0, common.lastIndexOf('.')) : "";
            }
            common = common == null ? packageName : common;
        }
        if (common != null && !common.isEmpty()) {
            PLUGIN_PACKAGES.put(common, pluginKey);
        }
    }

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        for (Map.Entry<String, String> entry : PLUGIN_PACKAGES.entrySet()) {
            if ((classFromBundle.getName()).startsWith(entry.getKey() + ".")) {
                return Optional.of(bundle(entry.getValue()));
            }
        }
        return Optional.empty();
    }

    private static Bundle bundle(String symbolicName) {
        // Each lookup builds a new proxy whose equals is identity, so two lookups for one plugin
        // give unequal bundles, unlike OSGi, which returns the same Bundle object; any method
        // other than the name, hashCode or equals throws.
        return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class }, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSymbolicName":
                case "toString":
                    return symbolicName;
                case "hashCode":
                    return symbolicName.hashCode();
                case "equals":
                    return proxy == args[0];
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }
}
