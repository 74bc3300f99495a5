/*
 * Stand-in for the host program the project runs in, which is not available here. It starts an
 * Oak repository with Sling's resource resolver over it (HostRepository), gives it the base permissions and node types a host has,
 * loads the project's content, runs the install hooks, applies the configurations, registers and
 * activates every component of the project, of the stand-ins and of the Sling tenant bundle from
 * their OSGI-INF descriptors, tells the topology listeners that this instance leads, schedules the
 * Runnable services, applies the seed and serves HTTP (see HttpFront).
 */
package mac.host;

import com.day.jcr.vault.packaging.InstallContext;
import com.day.jcr.vault.packaging.InstallHook;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.jcr.Session;
import javax.jcr.security.Privilege;
import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.principal.PrincipalManager;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.commons.jackrabbit.authorization.AccessControlUtils;
import org.apache.jackrabbit.oak.spi.security.principal.EveryonePrincipal;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.discovery.InstanceDescription;
import org.apache.sling.discovery.TopologyEvent;
import org.apache.sling.discovery.TopologyEventListener;
import org.apache.sling.discovery.TopologyView;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.testing.mock.osgi.HostActivation;
import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.apache.sling.testing.mock.sling.MockSling;
import org.apache.sling.testing.mock.sling.loader.ContentLoader;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Host implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(Host.class);

    /** Only components implemented in these packages are started. */
    private static final String[] COMPONENT_PACKAGES = { "com.adobe.mac.", "mac.", "org.apache.sling.tenant." };

    /** Classpath folders: content as Sling JSON, plain files, and configurations (one JSON file per PID). */
    static final String CONTENT = "SLING-INF/content";
    static final String FILES = "SLING-INF/files";
    static final String CONFIG = "SLING-INF/config";

    private final BundleContext bundleContext;
    private final ResourceResolverFactory resolverFactory;
    private final SlingRepository repository;
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    private final List<String> notStarted = new ArrayList<String>();
    private final IdentityStandIn identity = new IdentityStandIn();
    private HttpServer http;
    private int port = -1;

    /**
     * Starts the host.
     *
     * @param port the HTTP port: 0 for a free one, -1 for no HTTP
     * @param seed the seed file, or null
     * @param config a file with configurations that override the shipped ones ({pid: {name: value}}), or null
     */
    public static Host start(int port, File seed, File config) throws Exception {
        return new Host(port, seed, config);
    }

    public static void main(String[] args) throws Exception {
        int port = 4502;
        File seed = null;
        File config = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("--seed".equals(args[i])) {
                seed = new File(args[i + 1]);
            } else if ("--config".equals(args[i])) {
                config = new File(args[i + 1]);
            } else {
                throw new IllegalArgumentException("usage: Host [--port n] [--seed file] [--config file]");
            }
        }
        Host host = start(port, seed, config);
        log.info("Serving on http://localhost:{}", host.getPort());
        Thread.currentThread().join();
    }

    private Host(int port, File seedFile, File configFile) throws Exception {
        bundleContext = MockOsgi.newBundleContext();
        // the adapters of this bundle context hold for the threads started from here on
        MockSling.setAdapterManagerBundleContext(bundleContext);
        if (port >= 0) {
            // bound before the configurations are applied, so they can name the port
            http = HttpServer.create(new InetSocketAddress("localhost", port), 50);
            this.port = http.getAddress().getPort();
        }
        resolverFactory = HostRepository.start(bundleContext);
        repository = getService(SlingRepository.class);

        Session admin = repository.loginAdministrative(null);
        try {
            prepareRepository(admin);
            loadContent();
            runInstallHooks(admin);
        } finally {
            admin.logout();
        }
        applyConfigurations(configFile);
        bundleContext.registerService(IdentityStandIn.class, identity, null);
        registerComponents();
        sendTopologyInit();
        scheduleRunnables();
        if (seedFile != null) {
            new Seed(this).apply(readJson(seedFile.toPath()));
        }
        if (http != null) {
            http.createContext("/", new HttpFront(this));
            // the workers are made here, so they inherit this thread's adapters
            ThreadPoolExecutor workers = (ThreadPoolExecutor) Executors.newFixedThreadPool(8);
            workers.prestartAllCoreThreads();
            http.setExecutor(workers);
            http.start();
        }
    }

    // ---- repository ----------------------------------------------------------------------------

    /**
     * Node types of pages and assets, the top folders everyone may read, the contributor group,
     * the group "everyone" that holds every user, and the groups everyone may read.
     */
    private void prepareRepository(Session admin) throws Exception {
        InputStream cnd = Host.class.getResourceAsStream("nodetypes.cnd");
        try {
            CndImporter.registerNodeTypes(new InputStreamReader(cnd, StandardCharsets.UTF_8), admin);
        } finally {
            cnd.close();
        }
        for (String path : new String[] { "/libs", "/etc", "/content" }) {
            JcrUtils.getOrCreateByPath(path, "sling:Folder", admin);
            PrincipalManager pm = ((JackrabbitSession) admin).getPrincipalManager();
            AccessControlUtils.addAccessControlEntry(admin, path, pm.getEveryone(),
                    new String[] { Privilege.JCR_READ }, true);
        }
        UserManager um = ((JackrabbitSession) admin).getUserManager();
        if (um.getAuthorizable("contributor") == null) {
            um.createGroup("contributor");
        }
        if (um.getAuthorizable(EveryonePrincipal.NAME) == null) {
            um.createGroup(EveryonePrincipal.getInstance());
        }
        AccessControlUtils.addAccessControlEntry(admin, "/home/groups", EveryonePrincipal.getInstance(),
                new String[] { Privilege.JCR_READ }, true);
        admin.save();
    }

    /** The JSON content below CONTENT and the files below FILES, at their repository paths. */
    @SuppressWarnings("deprecation")
    private void loadContent() throws Exception {
        ResourceResolver resolver = resolverFactory.getAdministrativeResourceResolver(null);
        try {
            ContentLoader loader = new ContentLoader(resolver);
            for (Map.Entry<String, URL> e : listResources(CONTENT).entrySet()) {
                if (e.getKey().endsWith(".json")) {
                    InputStream in = e.getValue().openStream();
                    try {
                        loader.json(in, "/" + e.getKey().substring(0, e.getKey().length() - ".json".length()));
                    } finally {
                        in.close();
                    }
                }
            }
            for (Map.Entry<String, URL> e : listResources(FILES).entrySet()) {
                InputStream in = e.getValue().openStream();
                try {
                    loader.binaryFile(in, "/" + e.getKey());
                } finally {
                    in.close();
                }
            }
            resolver.commit();
        } finally {
            resolver.close();
        }
    }

    /** Runs the install hooks named in META-INF/vault/properties.xml through their phases, then saves. */
    private void runInstallHooks(final Session admin) throws Exception {
        for (URL url : Collections.list(Host.class.getClassLoader().getResources("META-INF/vault/properties.xml"))) {
            Properties props = new Properties();
            InputStream in = url.openStream();
            try {
                props.loadFromXML(in);
            } finally {
                in.close();
            }
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith("installhook.") && key.endsWith(".class")) {
                    InstallHook hook = (InstallHook) Class.forName(props.getProperty(key)).getDeclaredConstructor().newInstance();
                    for (final InstallContext.Phase phase : InstallContext.Phase.values()) {
                        hook.execute(new InstallContext() {
                            public Phase getPhase() {
                                return phase;
                            }

                            public Session getSession() {
                                return admin;
                            }
                        });
                    }
                    admin.save();
                }
            }
        }
    }

    // ---- configurations and components ---------------------------------------------------------

    /** The shipped configurations, then the overrides; "${host.port}" in a value becomes the HTTP port. */
    private void applyConfigurations(File configFile) throws Exception {
        Map<String, Map<String, Object>> configs = new TreeMap<String, Map<String, Object>>();
        for (Map.Entry<String, URL> e : listResources(CONFIG).entrySet()) {
            String pid = e.getKey().substring(0, e.getKey().length() - ".json".length());
            InputStream in = e.getValue().openStream();
            try {
                configs.put(pid, toMap(new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8))));
            } finally {
                in.close();
            }
        }
        if (configFile != null) {
            JSONObject overrides = readJson(configFile.toPath());
            for (Iterator<String> pids = overrides.keys(); pids.hasNext();) {
                String pid = pids.next();
                Map<String, Object> config = configs.containsKey(pid) ? configs.get(pid) : new HashMap<String, Object>();
                config.putAll(toMap(overrides.getJSONObject(pid)));
                configs.put(pid, config);
            }
        }
        for (Map.Entry<String, Map<String, Object>> e : configs.entrySet()) {
            MockOsgi.setConfigForPid(bundleContext, e.getKey(), e.getValue());
        }
    }

    private Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                String[] values = new String[array.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = substitute(array.getString(i));
                }
                value = values;
            } else if (value instanceof Integer) {
                value = Long.valueOf((Integer) value);
            } else if (value instanceof String) {
                value = substitute((String) value);
            }
            map.put(key, value);
        }
        return map;
    }

    private String substitute(String value) {
        return value.replace("${host.port}", String.valueOf(port));
    }

    /**
     * Registers every component of the component packages once the services its mandatory
     * references need are there; a component whose references are never met is not started.
     * A reference whose descriptor names neither bind method nor field (as the Sling tenant
     * bundle's are) is bound through the component's bind<Name> method, as its authors meant.
     */
    private void registerComponents() throws Exception {
        Map<String, List<String>> pending = new LinkedHashMap<String, List<String>>();
        Map<String, List<String[]>> unnamedBinds = new HashMap<String, List<String[]>>();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        for (Map.Entry<String, URL> e : listResources("OSGI-INF").entrySet()) {
            if (e.getKey().contains("/") || !e.getKey().endsWith(".xml")) {
                continue;
            }
            Document doc;
            InputStream in = e.getValue().openStream();
            try {
                doc = dbf.newDocumentBuilder().parse(in);
            } finally {
                in.close();
            }
            NodeList impls = doc.getElementsByTagName("implementation");
            for (int i = 0; i < impls.getLength(); i++) {
                Element component = (Element) impls.item(i).getParentNode();
                String className = ((Element) impls.item(i)).getAttribute("class");
                // Components outside COMPONENT_PACKAGES are skipped even though their descriptors
                // are on the classpath. An OSGi framework with Declarative Services starts the
                // components of every bundle. An implementation class named in two descriptors is
                // taken only from the first, in path order.
                if (!startsWithAny(className) || pending.containsKey(className)) {
                    continue;
                }
                List<String> mandatory = new ArrayList<String>();
                NodeList refs = component.getElementsByTagName("reference");
                for (int j = 0; j < refs.getLength(); j++) {
                    Element ref = (Element) refs.item(j);
                    if (!ref.getAttribute("cardinality").startsWith("0")) {
                        mandatory.add(ref.getAttribute("interface"));
                    }
                    if (ref.getAttribute("bind").isEmpty() && ref.getAttribute("field").isEmpty()) {
                        unnamedBinds.computeIfAbsent(className, k -> new ArrayList<String[]>())
                                .add(new String[] { ref.getAttribute("name"), ref.getAttribute("interface") });
                    }
                }
                pending.put(className, mandatory);
            }
        }
        Map<Object, List<String[]>> toBind = new LinkedHashMap<Object, List<String[]>>();
        boolean progress = true;
        // Each component is activated at most once, in this loop. Unlike Declarative Services, a
        // component is not started later when a missing service appears, and is not stopped when a
        // bound service goes away.
        while (progress) {
            progress = false;
            for (Iterator<Map.Entry<String, List<String>>> it = pending.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, List<String>> e = it.next();
                if (satisfied(e.getValue())) {
                    Object component = HostActivation.registerInjectActivateService(Class.forName(e.getKey()), bundleContext);
                    if (component == null) {
                        log.info("Component {} disabled itself", e.getKey());
                    } else if (unnamedBinds.containsKey(e.getKey())) {
                        toBind.put(component, unnamedBinds.get(e.getKey()));
                    }
                    it.remove();
                    progress = true;
                }
            }
        }
        for (Map.Entry<Object, List<String[]>> e : toBind.entrySet()) {
            for (String[] ref : e.getValue()) {
                bindByName(e.getKey(), ref[0], ref[1]);
            }
        }
        for (Map.Entry<String, List<String>> e : pending.entrySet()) {
            log.warn("Component {} not started: a mandatory reference of {} is missing", e.getKey(), e.getValue());
            notStarted.add(e.getKey());
        }
    }

    private void bindByName(Object component, String name, String interfaceName) throws Exception {
        String methodName = "bind" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (java.lang.reflect.Method m : component.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(methodName) || m.getParameterTypes().length != 2
                    || !m.getParameterTypes()[1].equals(Map.class)) {
                continue;
            }
            m.setAccessible(true);
            ServiceReference<?>[] refs = bundleContext.getServiceReferences(interfaceName, null);
            for (int i = 0; refs != null && i < refs.length; i++) {
                Map<String, Object> props = new HashMap<String, Object>();
                for (String key : refs[i].getPropertyKeys()) {
                    props.put(key, refs[i].getProperty(key));
                }
                m.invoke(component, bundleContext.getService(refs[i]), props);
            }
        }
    }

    private boolean satisfied(List<String> interfaces) {
        for (String name : interfaces) {
            if (bundleContext.getServiceReference(name) == null) {
                return false;
            }
        }
        return true;
    }

    private static boolean startsWithAny(String className) {
        for (String prefix : COMPONENT_PACKAGES) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** This instance is alone in its topology, and so the leader. */
    private void sendTopologyInit() throws Exception {
        // The instance answers only isLeader and isLocal (true) and getSlingId (the fixed
        // "local"). Every other method, getProperties and getClusterView among them, returns null.
        // Sling discovery's instances instead carry their own Sling ID and a property map.
        final InstanceDescription local = (InstanceDescription) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] { InstanceDescription.class }, (proxy, method, args) -> {
                    if (method.getName().equals("isLeader") || method.getName().equals("isLocal")) {
                        return true;
                    }
                    return method.getName().equals("getSlingId") ? "local" : null;
                });
        // The view answers only getLocalInstance and isCurrent. getInstances, findInstances and
        // getClusterViews return null here, where Sling discovery returns the instances and
        // cluster views of the topology.
        TopologyView view = (TopologyView) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] { TopologyView.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getLocalInstance")) {
                        return local;
                    }
                    return method.getName().equals("isCurrent") ? Boolean.TRUE : null;
                });
        // Only this one TOPOLOGY_INIT event is ever sent, once, to the listeners registered at
        // this moment. Sling discovery also sends changing and changed events, and sends the init
        // event to listeners that register later.
        TopologyEvent event = new TopologyEvent(TopologyEvent.Type.TOPOLOGY_INIT, null, view);
        for (TopologyEventListener listener : getServices(TopologyEventListener.class)) {
            listener.handleTopologyEvent(event);
        }
    }

    /** Runnable services run every "scheduler.period" seconds, or at the times of "scheduler.expression". */
    private void scheduleRunnables() throws Exception {
        // Only the Runnable services registered at this point are scheduled, and only
        // scheduler.period and scheduler.expression are read. Sling's scheduler whiteboard also
        // picks up services registered later and honours further properties such as
        // scheduler.concurrent and scheduler.runOn.
        for (ServiceReference<Runnable> ref : bundleContext.getServiceReferences(Runnable.class, null)) {
            final Runnable task = bundleContext.getService(ref);
            Object period = ref.getProperty("scheduler.period");
            Object expression = ref.getProperty("scheduler.expression");
            if (period != null) {
                long seconds = Long.parseLong(String.valueOf(period));
                scheduler.scheduleWithFixedDelay(guarded(task), seconds, seconds, TimeUnit.SECONDS);
            } else if (expression != null) {
                scheduleCron(new CronExpression(String.valueOf(expression)), task);
            }
        }
    }

    private void scheduleCron(final CronExpression cron, final Runnable task) {
        Date next = cron.getNextValidTimeAfter(new Date());
        if (next != null && !scheduler.isShutdown()) {
            scheduler.schedule(() -> {
                guarded(task).run();
                scheduleCron(cron, task);
            }, next.getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }
    }

    private static Runnable guarded(final Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                log.error("Scheduled task " + task.getClass().getName() + " failed", e);
            }
        };
    }

    // ---- access ------------------------------------------------------------------------------

    public int getPort() {
        return port;
    }

    public BundleContext getBundleContext() {
        return bundleContext;
    }

    public ResourceResolverFactory getResourceResolverFactory() {
        return resolverFactory;
    }

    public SlingRepository getRepository() {
        return repository;
    }

    IdentityStandIn getIdentity() {
        return identity;
    }

    /** The components whose mandatory references were never met. */
    public List<String> getComponentsNotStarted() {
        return notStarted;
    }

    public <T> T getService(Class<T> type) {
        ServiceReference<T> ref = bundleContext.getServiceReference(type);
        return ref == null ? null : bundleContext.getService(ref);
    }

    public <T> List<T> getServices(Class<T> type) throws Exception {
        List<T> services = new ArrayList<T>();
        for (ServiceReference<T> ref : bundleContext.getServiceReferences(type, null)) {
            services.add(bundleContext.getService(ref));
        }
        return services;
    }

    @Override
    public void close() {
        if (http != null) {
            http.stop(0);
        }
        scheduler.shutdownNow();
        MockOsgi.shutdown(bundleContext);
    }

    // ---- helpers -----------------------------------------------------------------------------

    static JSONObject readJson(Path file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** The files below a classpath folder, from directories and jars alike, by path relative to it. */
    static Map<String, URL> listResources(String folder) throws IOException {
        Map<String, URL> result = new TreeMap<String, URL>();
        for (URL url : Collections.list(Host.class.getClassLoader().getResources(folder))) {
            if ("file".equals(url.getProtocol())) {
                Path root = Paths.get(url.getPath());
                try (java.util.stream.Stream<Path> files = Files.walk(root)) {
                    for (Path p : (Iterable<Path>) files::iterator) {
                        if (Files.isRegularFile(p)) {
                            result.putIfAbsent(root.relativize(p).toString().replace(File.separatorChar, '/'), p.toUri().toURL());
                        }
                    }
                }
            } else if ("jar".equals(url.getProtocol())) {
                String jarPath = url.getPath().substring("file:".length(), url.getPath().indexOf("!/"));
                try (JarFile jar = new JarFile(java.net.URLDecoder.decode(jarPath, "UTF-8"))) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        if (!entry.isDirectory() && entry.getName().startsWith(folder + "/")) {
                            result.putIfAbsent(entry.getName().substring(folder.length() + 1),
                                    new URL("jar:file:" + jarPath + "!/" + entry.getName()));
                        }
                    }
                }
            }
        }
        return result;
    }

}
