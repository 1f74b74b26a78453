// Stands in for the Jira host: the program's start. It loads the data file, starts one web server on
// 127.0.0.1, serves the REST stand-in under /rest and loads the plug-in the way Jira does.
package com.atlassian.jira.standin;

import com.atlassian.activeobjects.standin.InMemoryActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.thread.JiraThreadLocalUtilImpl;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.migration.app.standin.InMemoryMigrationGateway;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.module.PrefixModuleFactory;
import com.atlassian.sal.standin.PropertiesI18nResolver;
import com.atlassian.upm.standin.StandInPluginLicenseManager;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Servlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The stand-in Jira. Settings (system properties):
 * <ul>
 * <li>{@code standin.data}: path of the data file; default the sample {@code standin-data.json} on the classpath;</li>
 * <li>{@code standin.port}: port on 127.0.0.1; default 2990; 0 takes any free port;</li>
 * <li>{@code standin.home}: the Jira home directory; default a new temporary directory.</li>
 * </ul>
 * The plug-in is wired as Jira does: a Spring context holding the host components is the parent of the
 * plug-in's context (its META-INF/spring/plugin-context.xml and its javax.inject @Named components under
 * com.teltetro); the servlet module of atlassian-plugin.xml is built by the module factory of its class prefix
 * and served at /plugins/servlet + its url-pattern; the webwork actions answer at /secure/[admin/]ALIAS.jspa
 * (execute) and ALIAS!default.jspa (doDefault) with the view of their result: the plug-in's template as it
 * stands (the plug-in's views need no template engine), or the host's plain security-breach page.
 */
public final class JiraHost {

    private static final Logger log = LoggerFactory.getLogger(JiraHost.class);

    public static final int DEFAULT_PORT = 2990;
    private static final String PLUGIN_DESCRIPTOR = "atlassian-plugin.xml";
    private static final String PLUGIN_SPRING_CONTEXT = "META-INF/spring/plugin-context.xml";
    private static final String PLUGIN_PACKAGE = "com.teltetro";
    private static final String SAMPLE_DATA = "standin-data.json";

    private final StandInData data;
    private final StandInUsers users;
    private final GenericApplicationContext hostContext;
    private final GenericApplicationContext pluginContext;
    private final Server server;
    private final int port;
    private final String servletPath;

    private JiraHost(StandInData data, int requestedPort, File home) throws Exception {
        this.data = data;
        Document descriptor = readPluginDescriptor();

        // the host's components, found by type
        users = new StandInUsers(data);
        StandInFilters filters = new StandInFilters(data);
        StandInDashboards dashboards = new StandInDashboards(data);
        StandInIssues issues = new StandInIssues(data);
        StandInSettings settings = new StandInSettings(data, home);
        InMemoryMigrationGateway migrationGateway = new InMemoryMigrationGateway();
        data.root.path("migrationMappings").fields().forEachRemaining(namespace -> {
            Map<String, String> mappings = new LinkedHashMap<>();
            namespace.getValue().fields().forEachRemaining(m -> mappings.put(m.getKey(), m.getValue().asText()));
            migrationGateway.putMappings(namespace.getKey(), mappings);
        });

        hostContext = new GenericApplicationContext();
        Map<String, Object> components = new LinkedHashMap<>();
        components.put("users", users);
        components.put("projectManager", new StandInProjects(data));
        components.put("searchRequests", filters);
        components.put("dashboards", dashboards);
        components.put("issues", issues);
        components.put("settings", settings);
        components.put("rapidViewService", new StandInRapidViewService(data));
        components.put("jiraThreadLocalUtil", new JiraThreadLocalUtilImpl());
        components.put("activeObjects", new InMemoryActiveObjects());
        components.put("pluginLicenseManager", new StandInPluginLicenseManager());
        components.put("i18nResolver", new PropertiesI18nResolver(i18nResource(descriptor)));
        components.put("migrationGateway", migrationGateway);
        components.forEach(hostContext.getBeanFactory()::registerSingleton);
        hostContext.refresh();
        ComponentAccessor.initialiseWorker(new ComponentAccessor.Worker() {
            @Override
            public <T> T getComponent(Class<T> type) {
                return hostContext.getBeanProvider(type).getIfAvailable();
            }
        });

        // the web server; its address is known before the plug-in starts, so jira.baseurl is right from the start
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(requestedPort);
        server.addConnector(connector);
        connector.open();
        port = connector.getLocalPort();
        data.baseUrl = "http://127.0.0.1:" + port;

        // the plug-in's context, child of the host's
        pluginContext = new GenericApplicationContext(hostContext);
        new XmlBeanDefinitionReader(pluginContext).loadBeanDefinitions(new ClassPathResource(PLUGIN_SPRING_CONTEXT));
        new ClassPathBeanDefinitionScanner(pluginContext, true).scan(PLUGIN_PACKAGE);
        pluginContext.refresh();

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        // Jira's session cookie names the user here (see SessionFilter); the servlet container's own sessions use another name
        context.getSessionHandler().setSessionCookie("STANDIN_HTTP_SESSION");
        context.addFilter(new FilterHolder(new SessionFilter(users)), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new RestStandInServlet(data)), "/rest/*");

        // Only the first servlet element and its first url-pattern are served, whereas Jira
        // registers every servlet module and pattern of the descriptor.
        Element servletModule = (Element) descriptor.getElementsByTagName("servlet").item(0);
        String urlPattern = servletModule.getElementsByTagName("url-pattern").item(0).getTextContent().trim();
        servletPath = "/plugins/servlet" + urlPattern;
        ServletHolder pluginServlet = new ServletHolder(createServletModule(servletModule.getAttribute("class")));
        pluginServlet.setInitOrder(0);
        context.addServlet(pluginServlet, servletPath);

        context.addServlet(new ServletHolder(new WebworkActionServlet(webworkActions(descriptor))), "/secure/*");

        server.setHandler(context);
        try {
            server.start();
        } catch (Exception e) {
            stop();
            throw e;
        }
        log.info("Jira stand-in listening at {}; the plug-in's servlet is at {}", baseUrl(), baseUrl() + servletPath);
    }

    /** Starts the stand-in with the data file at this path; port 0 takes any free port. */
    public static JiraHost start(Path dataFile, int port) throws Exception {
        try (InputStream in = Files.newInputStream(dataFile)) {
            return start(in, port);
        }
    }

    /** Starts the stand-in with the data read from this stream; port 0 takes any free port. */
    public static JiraHost start(InputStream dataFile, int port) throws Exception {
        String homeSetting = System.getProperty("standin.home");
        File home = homeSetting != null ? new File(homeSetting) : Files.createTempDirectory("jira-home").toFile();
        Files.createDirectories(new File(home, "data").toPath());
        return new JiraHost(new StandInData(dataFile), port, home);
    }

    public static void main(String[] args) throws Exception {
        String dataSetting = System.getProperty("standin.data");
        int port = Integer.parseInt(System.getProperty("standin.port", String.valueOf(DEFAULT_PORT)));
        JiraHost host;
        if (dataSetting != null) {
            host = start(Path.of(dataSetting), port);
        } else {
            try (InputStream in = JiraHost.class.getClassLoader().getResourceAsStream(SAMPLE_DATA)) {
                if (in == null) {
                    throw new IllegalStateException("The sample data file " + SAMPLE_DATA + " is not on the classpath");
                }
                host = start(in, port);
            }
        }
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        host.server.join();
    }

    public int getPort() {
        return port;
    }

    /** http://127.0.0.1:PORT, also jira.baseurl. */
    public String baseUrl() {
        return data.baseUrl;
    }

    /** The full URL of the plug-in's servlet. */
    public String servletUrl() {
        return baseUrl() + servletPath;
    }

    /** The Cookie header value that logs in the user of this name (from the data file), or null. */
    public String sessionCookie(String userName) {
        JsonNode user = data.userByName(userName);
        return user == null ? null : SessionFilter.SESSION_COOKIE + "=" + user.path("session").asText();
    }

    /** A host component by type, e.g. StandInPluginLicenseManager or InMemoryMigrationGateway. */
    public <T> T getHostComponent(Class<T> type) {
        return hostContext.getBean(type);
    }

    /** A bean of the plug-in's context by type, e.g. its migration listener. */
    public <T> T getPluginComponent(Class<T> type) {
        return pluginContext.getBean(type);
    }

    public void stop() {
        try {
            server.stop();
        } catch (Exception e) {
            log.error("Error stopping the web server", e);
        }
        if (pluginContext.isActive()) {
            pluginContext.close();
        }
        if (hostContext.isActive()) {
            hostContext.close();
        }
    }

    // ---- the plug-in's descriptor ----

    private static Document readPluginDescriptor() throws Exception {
        try (InputStream in = JiraHost.class.getClassLoader().getResourceAsStream(PLUGIN_DESCRIPTOR)) {
            if (in == null) {
                throw new IllegalStateException(PLUGIN_DESCRIPTOR + " is not on the classpath");
            }
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    private static String i18nResource(Document descriptor) {
        NodeList resources = descriptor.getElementsByTagName("resource");
        for (int i = 0; i < resources.getLength(); i++) {
            Element r = (Element) resources.item(i);
            // The first i18n resource wins; Jira reads every i18n resource the descriptor names.
            if ("i18n".equals(r.getAttribute("type"))) {
                return r.getAttribute("location").replace('.', '/') + ".properties";
            }
        }
        throw new IllegalStateException(PLUGIN_DESCRIPTOR + " names no i18n resource");
    }

    /** class="PREFIX:NAME": the plug-in's module factory with that prefix builds the servlet. */
    private Servlet createServletModule(String moduleClass) {
        int colon = moduleClass.indexOf(':');
        if (colon < 0) {
            throw new IllegalStateException("The servlet module names no module factory prefix: " + moduleClass);
        }
        String prefix = moduleClass.substring(0, colon);
        String name = moduleClass.substring(colon + 1);
        for (PrefixModuleFactory factory : pluginContext.getBeansOfType(PrefixModuleFactory.class).values()) {
            if (prefix.equals(factory.getPrefix())) {
                // An empty anonymous descriptor, not the parsed servlet module with its key and
                // params that Jira hands to the factory.
                ModuleDescriptor<Servlet> moduleDescriptor = new ModuleDescriptor<>() {
                };
                return factory.createModule(name, moduleDescriptor);
            }
        }
        throw new IllegalStateException("No module factory with the prefix " + prefix);
    }

    /** alias -> action element (class and views), from the webwork1 modules. */
    private static Map<String, Element> webworkActions(Document descriptor) {
        Map<String, Element> actions = new LinkedHashMap<>();
        NodeList list = descriptor.getElementsByTagName("action");
        for (int i = 0; i < list.getLength(); i++) {
            Element a = (Element) list.item(i);
            actions.put(a.getAttribute("alias"), a);
        }
        return actions;
    }

    /** The view of this result named in the action element, or null. */
    private static String view(Element action, String result) {
        NodeList views = action.getElementsByTagName("view");
        for (int i = 0; i < views.getLength(); i++) {
            Element v = (Element) views.item(i);
            if (v.getAttribute("name").equals(result)) {
                return v.getTextContent().trim();
            }
        }
        return null;
    }

    /**
     * Runs a webwork action of the plug-in: the action is created through the plug-in's context, and the
     * answer is the view of its result.
     */
    private final class WebworkActionServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;
        /** The host's own page for a user without the permission. */
        private static final String SECURITY_BREACH_VIEW = "/secure/views/securitybreach.jsp";
        private static final String SECURITY_BREACH_PAGE = "<html><head><title>Security breach</title></head><body>"
                + "<h2>Security breach</h2><p>You do not have the permission to see this page.</p></body></html>";
        private final transient Map<String, Element> actions;

        WebworkActionServlet(Map<String, Element> actions) {
            this.actions = actions;
        }

        /**
         * Only GET runs an action; other methods get HttpServlet's default error, whereas Jira
         * also runs actions on POST.
         */
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String path = req.getPathInfo() == null ? "" : req.getPathInfo();
            String last = path.substring(path.lastIndexOf('/') + 1);
            if (!last.endsWith(".jspa")) {
                resp.sendError(404);
                return;
            }
            String alias = last.substring(0, last.length() - ".jspa".length());
            boolean doDefault = alias.endsWith("!default");
            if (doDefault) {
                alias = alias.substring(0, alias.length() - "!default".length());
            }
            Element action = actions.get(alias);
            if (action == null) {
                resp.sendError(404);
                return;
            }
            String result;
            try {
                // The action gets no request parameters through its setters, unlike Jira's
                // webwork, which sets them before doDefault or execute.
                JiraWebActionSupport instance = (JiraWebActionSupport) pluginContext.getAutowireCapableBeanFactory()
                        .createBean(pluginContext.getClassLoader().loadClass(action.getAttribute("name")));
                result = doDefault ? instance.doDefault() : instance.execute();
            } catch (Exception e) {
                log.error("The action {} failed", alias, e);
                resp.sendError(500, e.getMessage());
                return;
            }
            String view = view(action, result);
            if (SECURITY_BREACH_VIEW.equals(view)) {
                resp.setContentType("text/html;charset=UTF-8");
                resp.getOutputStream().write(SECURITY_BREACH_PAGE.getBytes(StandardCharsets.UTF_8));
                return;
            }
            try (InputStream page = view == null ? null : pluginContext.getClassLoader().getResourceAsStream(view.substring(1))) {
                if (page == null) {
                    resp.sendError(500, "The action " + alias + " has no view for its result " + result);
                    return;
                }
                resp.setContentType("text/html;charset=UTF-8");
                page.transferTo(resp.getOutputStream());
            }
        }
    }
}
