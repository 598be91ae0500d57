// Stand-in for the Jira server that loads plugins: its component registry, plugin registry, users, Jira licence and
// the WebWork action run with Velocity views. Settings (host.*, jira.*) come from system properties with plain defaults.
package host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.component.pico.ComponentManager;
import com.atlassian.jira.license.DefaultLicenseDetails;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseCountService;
import com.atlassian.jira.license.LicensedApplications;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.johnson.JohnsonProvider;
import com.atlassian.jira.web.bean.I18nBean;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginFrameworkStartedEvent;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.ao.RawEntity;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import webwork.action.ActionContext;
import webwork.action.ActionSupport;
import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;
import webwork.util.BeanUtil;

public class Host implements PluginAccessor, PluginController {
    private static final Pattern ACTION_PATH = Pattern.compile(".*/([A-Za-z0-9]+)(?:!([A-Za-z0-9]+))?\\.jspa");

    private final ComponentManager components = ComponentManager.getInstance();
    private final EventPublisher eventPublisher = new EventPublisher();
    private final JiraAuthenticationContext authenticationContext = new JiraAuthenticationContext();
    private final Map<String, ApplicationUser> users = new LinkedHashMap<String, ApplicationUser>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();
    private final Set<String> enabledPlugins = new TreeSet<String>();
    private final Map<String, List<Object>> pluginComponents = new HashMap<String, List<Object>>();
    private final Map<String, Class<?>> moduleTypes = new HashMap<String, Class<?>>();
    private final Map<String, String> moduleTypePlugins = new HashMap<String, String>();
    private final Map<String, Element> actions = new HashMap<String, Element>();
    private final Map<String, String> actionPlugins = new HashMap<String, String>();
    private final MockServletContext servletContext = new MockServletContext();
    private final VelocityEngine velocity = new VelocityEngine();

    /**
     * Two fixed users stand in for Jira's user directory: admin is a system administrator, user is
     * not; host.user picks the current one, and an unknown name leaves nobody logged in.
     */
    public Host() {
        users.put("admin", new ApplicationUser("admin", true));
        users.put("user", new ApplicationUser("user", false));
        setCurrentUser(setting("host.user", "admin"));

        LicensedApplications applications = new LicensedApplications(ApplicationKeys.SOFTWARE,
                Integer.parseInt(setting("jira.userLimit", "50")));
        register(EventPublisher.class, eventPublisher);
        register(PluginAccessor.class, this);
        register(PluginController.class, this);
        register(ModuleFactory.class, new ModuleFactory() {
        });
        register(BuildUtilsInfo.class, new BuildUtilsInfo() {
        });
        register(JiraAuthenticationContext.class, authenticationContext);
        register(ActiveObjects.class, new ActiveObjects());
        register(JiraPropertySetFactory.class, new JiraPropertySetFactory());
        register(JohnsonProvider.class, new JohnsonProvider());
        register(XsrfTokenGenerator.class, new XsrfTokenGenerator());
        register(PluginLicenseManager.class, new PluginLicenseManager());
        register(JiraLicenseService.class, new JiraLicenseService(setting("jira.serverId", "B1C2-D3E4-F5G6-H7I8")));
        register(LicenseCountService.class, new LicenseCountService(Integer.parseInt(setting("jira.activeUsers", "2"))));
        register(JiraLicenseManager.class, new JiraLicenseManager(new DefaultLicenseDetails(
                LicenseType.valueOf(setting("jira.licenseType", "COMMERCIAL")), applications, "")));

        velocity.setProperty("resource.loader", "class");
        velocity.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        velocity.init();
    }

    private static String setting(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    private void register(Class<?> type, Object component) {
        components.registerComponent(type, component);
    }

    public <T> T getComponent(Class<T> type) {
        return components.getComponent(type);
    }

    public void setCurrentUser(String userName) {
        authenticationContext.setLoggedInUser(users.get(userName));
    }

    /**
     * Loads and enables each plugin, then reports the framework as started.
     */
    public void start(String... descriptorResources) throws Exception {
        for (String descriptorResource : descriptorResources) {
            enablePlugin(load(descriptorResource));
        }
        startFramework();
    }

    public void startFramework() {
        components.getState().setStarted(true);
        eventPublisher.publish(new PluginFrameworkStartedEvent());
    }

    /**
     * One of the plugin's own components, as the plugin itself sees it.
     */
    public <T> T getPluginComponent(String pluginKey, Class<T> type) {
        for (Object component : pluginComponents.get(pluginKey)) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
        }
        return null;
    }

    public Plugin load(String descriptorResource) throws Exception {
        // Every plugin is read with the host's own class loader, so plugins share classes, unlike
        // Jira, where each plugin gets its own class loader.
        ClassLoader classLoader = Host.class.getClassLoader();
        Document document;
        try (InputStream in = classLoader.getResourceAsStream(descriptorResource)) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin descriptor " + descriptorResource);
            }
            document = new SAXReader().read(in);
        }
        Element root = document.getRootElement();
        Plugin plugin = new Plugin(root.attributeValue("key"), root.attributeValue("name"), classLoader);
        plugins.put(plugin.getKey(), plugin);
        HostBundles.register(plugin.getKey(), namedClasses(root));

        for (Element element : children(root, "component-import")) {
            if (getComponent(classLoader.loadClass(element.attributeValue("interface"))) == null) {
                throw new IllegalStateException("Unresolved component import " + element.attributeValue("key"));
            }
        }
        for (Element element : children(root, "ao")) {
            for (Element entity : children(element, "entity")) {
                migrate(classLoader.loadClass(entity.getTextTrim()));
            }
        }
        buildComponents(plugin, children(root, "component"));
        for (Element element : children(root, "resource")) {
            if ("i18n".equals(element.attributeValue("type"))) {
                plugin.addI18nBundle(element.attributeValue("location"));
            }
        }
        for (Element element : children(root, "module-type")) {
            moduleTypes.put(element.attributeValue("key"), classLoader.loadClass(element.attributeValue("class")));
            moduleTypePlugins.put(element.attributeValue("key"), plugin.getKey());
        }
        for (Element webwork : children(root, "webwork1")) {
            for (Element action : children(webwork.element("actions"), "action")) {
                actions.put(action.attributeValue("alias"), action);
                actionPlugins.put(action.attributeValue("alias"), plugin.getKey());
            }
        }
        // Only module types already known are matched, this plugin's own included; an element of a
        // type declared by a plugin loaded later is skipped for good, where Jira keeps it as an
        // unrecognised module until that type appears.
        for (Element element : children(root, null)) {
            Class<?> descriptorClass = moduleTypes.get(element.getName());
            if (descriptorClass != null) {
                ModuleDescriptor<?> descriptor = (ModuleDescriptor<?>) components.loadComponent(descriptorClass,
                        pluginComponents.get(moduleTypePlugins.get(element.getName())));
                descriptor.init(plugin, element);
                plugin.addModuleDescriptor(descriptor);
            }
        }
        return plugin;
    }

    /**
     * dom4j 1.6 hands out raw lists; these are the child elements, all of them or those of one name.
     */
    @SuppressWarnings("unchecked")
    private static List<Element> children(Element parent, String name) {
        return name == null ? parent.elements() : parent.elements(name);
    }

    @SuppressWarnings("unchecked")
    private void migrate(Class<?> entity) {
        getComponent(ActiveObjects.class).migrate((Class<? extends RawEntity<?>>) entity);
    }

    private static List<String> namedClasses(Element root) {
        List<String> classNames = new ArrayList<String>();
        for (Element element : children(root, null)) {
            if (element.attributeValue("class") != null) {
                classNames.add(element.attributeValue("class"));
            }
            for (Element entity : children(element, "entity")) {
                classNames.add(entity.getTextTrim());
            }
        }
        return classNames;
    }

    /**
     * Builds the plugin's components by constructor injection, each once all it needs is there; a public one is
     * registered under its interface for every plugin.
     */
    private void buildComponents(Plugin plugin, List<Element> elements) throws Exception {
        List<Object> built = new ArrayList<Object>();
        pluginComponents.put(plugin.getKey(), built);
        // Unlike Jira's Spring wiring, order comes from retrying: each pass builds the first
        // pending component whose loadComponent does not throw IllegalStateException, and a pass
        // that builds none fails the load. With [A needing B, B], pass one fails A and builds B,
        // pass two builds A.
        List<Element> pending = new ArrayList<Element>(elements);
        while (!pending.isEmpty()) {
            Element next = null;
            for (Element element : pending) {
                try {
                    Object component = components.loadComponent(plugin.getClassLoader().loadClass(element.attributeValue("class")), built);
                    built.add(component);
                    if ("true".equals(element.attributeValue("public"))) {
                        register(plugin.getClassLoader().loadClass(element.elementTextTrim("interface")), component);
                    }
                    if (component instanceof InitializingBean) {
                        ((InitializingBean) component).afterPropertiesSet();
                    }
                    next = element;
                    break;
                } catch (IllegalStateException unsatisfied) {
                    // tried again once another component is built
                }
            }
            if (next == null) {
                throw new IllegalStateException("Cannot build components " + pending.get(0).attributeValue("key"));
            }
            pending.remove(next);
        }
    }

    public void enablePlugin(Plugin plugin) {
        enabledPlugins.add(plugin.getKey());
        for (ModuleDescriptor<?> descriptor : plugin.getModuleDescriptors()) {
            descriptor.enabled();
        }
        eventPublisher.publish(new PluginEnabledEvent(plugin));
    }

    @Override
    public void disablePlugin(String key) {
        Plugin plugin = plugins.get(key);
        for (ModuleDescriptor<?> descriptor : plugin.getModuleDescriptors()) {
            descriptor.disabled();
        }
        enabledPlugins.remove(key);
        eventPublisher.publish(new PluginDisabledEvent(plugin));
        for (Object component : pluginComponents.get(key)) {
            if (component instanceof DisposableBean) {
                try {
                    ((DisposableBean) component).destroy();
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot destroy " + component, e);
                }
            }
        }
    }

    @Override
    public void disablePluginModule(String completeKey) {
        String[] keys = completeKey.split(":");
        for (ModuleDescriptor<?> descriptor : plugins.get(keys[0]).getModuleDescriptors()) {
            if (descriptor.getKey().equals(keys[1])) {
                descriptor.disabled();
            }
        }
    }

    @Override
    public Plugin getPlugin(String key) {
        return plugins.get(key);
    }

    @Override
    public boolean isPluginEnabled(String key) {
        return enabledPlugins.contains(key);
    }

    @Override
    public Collection<Plugin> getPlugins() {
        return new ArrayList<Plugin>(plugins.values());
    }

    /**
     * Runs a webwork action as Jira does: /secure/admin/Alias.jspa or Alias!Command.jspa, the parameters set on the
     * action (a multipart body parsed by webwork), execute(), then the view of the result or the redirect sent.
     */
    public MockHttpServletResponse handle(MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        Matcher matcher = ACTION_PATH.matcher(request.getRequestURI());
        Element action = matcher.matches() ? actions.get(matcher.group(1)) : null;
        if (action == null) {
            response.sendError(404);
            return response;
        }
        javax.servlet.http.HttpServletRequest actionRequest = request;
        String contentType = request.getContentType();
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            actionRequest = new MultiPartRequestWrapper(request, System.getProperty("java.io.tmpdir"), Integer.valueOf(2097152));
        }
        ActionContext.setContext(new ActionContext());
        ServletActionContext.setContext(actionRequest, response, servletContext, matcher.group(1));
        Plugin plugin = plugins.get(actionPlugins.get(matcher.group(1)));
        ActionSupport webAction = (ActionSupport) components.loadComponent(
                plugin.getClassLoader().loadClass(action.attributeValue("name")), pluginComponents.get(plugin.getKey()));
        Map<String, Object> parameters = new HashMap<String, Object>();
        for (Map.Entry<?, ?> parameter : ((Map<?, ?>) actionRequest.getParameterMap()).entrySet()) {
            String[] values = (String[]) parameter.getValue();
            parameters.put((String) parameter.getKey(), values.length == 1 ? values[0] : values);
        }
        BeanUtil.setProperties(parameters, webAction);
        webAction.setCommand(matcher.group(2));
        // Neither @RequiresXsrfCheck nor @SupportedMethods nor the action's roles-required is
        // checked before execute, unlike Jira, which rejects such requests.
        String result = webAction.execute();
        // "none" is what getRedirect returns, so a redirected action renders no view.
        if (!"none".equals(result)) {
            String view = null;
            for (Element element : children(action, "view")) {
                if (result.equals(element.attributeValue("name"))) {
                    view = element.getTextTrim().replaceFirst("^/", "");
                }
            }
            VelocityContext context = new VelocityContext();
            context.put("action", webAction);
            context.put("i18n", new I18nBean(authenticationContext.getLoggedInUser()));
            StringWriter html = new StringWriter();
            velocity.mergeTemplate(view, "UTF-8", context, html);
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write(html.toString());
        }
        return response;
    }
}
