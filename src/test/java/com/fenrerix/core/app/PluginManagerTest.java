/*
 * Tests loading plugins from a folder of jar and zip bundles, looking them up by type, annotation
 * and id, and parsing and comparing versions. It also covers application version ranges, script
 * plugins in four languages, and installing from and uninstalling to a remote repository. A local
 * HttpServer, started once for the class, serves repository.xml and remote-2.jar, records each
 * User-Agent and answers 404 for anything else; a system property points the default repository at
 * it. Each test gets a fresh temporary plugin folder and a manager whose property change events
 * are recorded as name, old value and new value.
 */
package com.fenrerix.core.app;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.beans.PropertyChangeEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginManagerTest {

    /**
     * Every test plugin implements this type, and greetings collects the greet results to show
     * which plugins are live.
     */
    public interface Greeter {
        String greet();
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Tool {
    }

    /**
     * The application object handed to each manager. Its life cycle methods do nothing.
     */
    public static class App implements ApplicationComponent<App> {
        public App getApplication() { return this; }
        public void setApplication(final App application) { }
        public String getId() { return "app"; }
        public void init() { }
        public void shutdown() { }
    }

    /** Plugin class of most bundles; plugin.xml sets its greeting. */
    public static class Base implements Greeter {
        /**
         * Set from the greeting property in plugin.xml, so each instance reports which bundle it
         * came from.
         */
        private String greeting;
        public String greet() { return greeting; }
        public void setGreeting(final String greeting) { this.greeting = greeting; }
    }

    /** Implements Greeter like its superclass, has an id, an annotation and a life cycle. */
    @Tool
    public static class Hello extends Base implements Greeter, ApplicationComponent<App> {
        /**
         * Set by the manager; the loading test expects the manager's own application here.
         */
        private App application;
        /**
         * Count life cycle calls so the test can check that init and shutdown each run exactly
         * once.
         */
        int inits, shutdowns;
        public App getApplication() { return application; }
        public void setApplication(final App application) { this.application = application; }
        public String getId() { return "hello"; }
        public void init() { inits++; }
        public void shutdown() { shutdowns++; }
    }

    private static HttpServer server;
    private static String base;
    /**
     * Static because the server lives across all tests. It is cleared just before the request
     * whose agent is checked, and synchronized because handler threads add to it.
     */
    private static final List<String> userAgents = Collections.synchronizedList(new ArrayList<>());
    /**
     * Compared only after flushEvents, because property change events may be delivered through the
     * Swing event queue.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    @TempDir
    Path dir;

    @BeforeAll
    static void serveRepository() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The port can be read before start because create already binds the socket.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        final String repository = "<repository>"
                // listed first, the unsuitable newest version must not hide the suitable ones
                + header("remote", "3.0", "<beatunes-version><min>9.0</min></beatunes-version><bundle-url>remote-3.jar</bundle-url>")
                + header("remote", "1.0", "<bundle-url>remote-1.jar</bundle-url>")
                + header("remote", "2.0", "<bundle-url>" + base + "remote-2.jar</bundle-url>")
                + header("demo", "0.9", "<bundle-url>demo.jar</bundle-url>")
                + "</repository>";
        // Only these two paths have bodies, so of the listed bundles only remote-2.jar can
        // actually be downloaded.
        final Map<String, byte[]> files = Map.of("/repository.xml", repository.getBytes(StandardCharsets.UTF_8),
                "/remote-2.jar", zip(Map.of("META-INF/plugin.xml", header("remote", "2.0", ""))));
        server.createContext("/", exchange -> {
            userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            final byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer the 404 has no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
        // the default repository, read when PluginManager loads, is this one too
        System.setProperty("pluginRepository", base + "repository.xml");
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /**
     * The shared descriptor head for repository entries and plugin.xml. The id doubles as the
     * name, and more adds a bundle URL, a version range or a plugin element.
     */
    private static String header(final String id, final String version, final String more) {
        return "<plugins><id>" + id + "</id><name>" + id + "</name><version>" + version + "</version>" + more + "</plugins>";
    }

    /**
     * Adds a plugin element naming a nested class of this test by its binary name with $, plus a
     * greeting property that ends up in the instance's greeting field.
     */
    private static String pluginXml(final String id, final String version, final String more, final String clazz, final String greeting) {
        return header(id, version, more + "<plugin class=\"com.fenrerix.core.app.PluginManagerTest$" + clazz + "\">"
                + "<property name=\"greeting\" value=\"" + greeting + "\"/></plugin>");
    }

    /** Zip with the given entries and no directory entries; String values are UTF-8 text. */
    private static byte[] zip(final Map<String, ?> entries) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (final Map.Entry<String, ?> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                // Pattern matching tells text entries from nested zip bytes, which lets lib.zip
                // contain a jar built by a recursive call.
                zip.write(entry.getValue() instanceof String s ? s.getBytes(StandardCharsets.UTF_8) : (byte[]) entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    /** demo-1.jar (Hello), lib.zip with lib/inner.jar, classy.zip with classes/ only. */
    private void buildPluginFolder() throws IOException {
        // The demo plugin's greeting is jar, so greetings shows where each instance came from
        // rather than its id.
        Files.write(dir.resolve("demo-1.jar"), zip(Map.of("META-INF/plugin.xml", pluginXml("demo", "1.0", "", "Hello", "jar"))));
        Files.write(dir.resolve("lib.zip"), zip(Map.of("lib/inner.jar",
                zip(Map.of("META-INF/plugin.xml", pluginXml("inner", "1.0", "", "Base", "inner"))))));
        Files.write(dir.resolve("classy.zip"), zip(Map.of("classes/META-INF/plugin.xml", pluginXml("classy", "1.0", "", "Base", "classy"))));
    }

    private PluginManager<App> manager() {
        final PluginManager<App> manager = new PluginManager<>(new App());
        manager.setPluginDir(dir);
        // The version range checks compare against application version 5.0.
        manager.setApplicationVersion(new Version("5.0"));
        manager.addPropertyChangeListener(this::record);
        return manager;
    }

    private void record(final PropertyChangeEvent e) {
        events.add(e.getPropertyName() + " " + e.getOldValue() + "->" + e.getNewValue());
    }

    private static List<String> greetings(final PluginManager<App> manager) {
        // Sorted so that the order in which plugins load does not affect the assertions.
        return manager.getImplementations(Greeter.class).stream().map(Greeter::greet).sorted().collect(Collectors.toList());
    }

    private static RuntimePluginDescriptor descriptor(final PluginManager<App> manager, final String id) {
        return manager.getPluginDescriptors().stream().filter(d -> id.equals(d.getId())).findFirst().orElseThrow();
    }

    private static void flushEvents() throws Exception {
        // An empty invokeAndWait returns only after tasks queued earlier have run, so listener
        // calls posted to the event thread have arrived.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    void loadsJarAndZipPluginsFromFolderWithLifeCycle() throws IOException {
        buildPluginFolder();
        final PluginManager<App> manager = manager();
        manager.init();
        // each plugin once, though Hello and its superclass both implement Greeter
        assertEquals(List.of("classy", "inner", "jar"), greetings(manager));
        // Descriptor ids come from plugin.xml, so demo-1.jar appears as demo even though its
        // plugin greets jar.
        assertEquals(List.of("classy", "demo", "inner"), manager.getPluginDescriptors().stream().map(PluginDescriptor::getId).sorted().toList());
        // the zip without directory entries and without lib/ was unpacked and is its descriptor's bundle
        assertTrue(Files.isRegularFile(dir.resolve("classy/classes/META-INF/plugin.xml")));
        assertEquals(dir.resolve("classy.zip").toUri().toURL(), descriptor(manager, "classy").getLocalBundleURL());
        // A plugin found in a nested jar reports the outer zip as its bundle.
        assertEquals(dir.resolve("lib.zip").toUri().toURL(), descriptor(manager, "inner").getLocalBundleURL());
        assertTrue(descriptor(manager, "demo").isLoaded());

        final Hello hello = manager.getImplementation(Hello.class);
        assertSame(manager.getApplication(), hello.getApplication());
        // The plugin instance exists before initPlugins, and init runs only when initPlugins is
        // called.
        manager.initPlugins();
        assertEquals(1, hello.inits);
        manager.shutdown();
        assertEquals(1, hello.shutdowns);
        // After shutdown the lookups shown all come back empty or null.
        assertEquals(List.of(), greetings(manager));
        assertEquals(List.of(), manager.getImplementationsAnnotatedWith(Tool.class));
        assertNull(manager.getPlugin("hello"));
    }

    @Test
    void unpackedZipsAreClosed() throws IOException {
        buildPluginFolder();
        manager().init();
        // Lists this process's open descriptors through /proc, so it needs Linux. It expects no
        // descriptor to point at a zip in the plugin folder after init.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            assertEquals(List.of(), fds.map(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString();
                } catch (final IOException e) {
                    // A descriptor closed between listing and reading maps to an empty string,
                    // which the filter drops.
                    return "";
                }
            }).filter(target -> target.startsWith(dir.toString()) && target.endsWith(".zip")).toList());
        }
    }

    @Test
    void looksUpPluginsByTypeAnnotationAndId() {
        final PluginManager<App> manager = manager();
        final Hello hello = new Hello();
        // Registers an already built instance directly, without any bundle.
        manager.registerPlugin(new PluginManager.PluginReference<Hello>() {
            public Class<Hello> getPluginClass() { return Hello.class; }
            public Hello get() { return hello; }
            public boolean isInstantiated() { return true; }
        });
        assertEquals(List.of(hello), manager.getImplementations(Greeter.class));
        // Lookup by type matches the plugin class's superclasses and interfaces, and a type
        // nothing implements gives null.
        assertEquals(List.of(hello), manager.getImplementations(ApplicationComponent.class));
        assertSame(hello, manager.getImplementation(Base.class));
        assertEquals(List.of(hello), manager.getImplementationsAnnotatedWith(Tool.class));
        assertSame(hello, manager.getPlugin("hello"));
        assertNull(manager.getPlugin("other"));
        assertNull(manager.getImplementation(Runnable.class));
        // Retention annotates Tool, not Hello, so looking up by it finds nothing.
        assertEquals(List.of(), manager.getImplementationsAnnotatedWith(Retention.class));
    }

    @Test
    void versionsParseCompareAndEqualPadded() {
        final Version v = new Version("1.8.0_45");
        // 1.8.0_45 splits into major 1, minor 8, micro 0 and update 45, and the missing build
        // reads as 0.
        assertEquals(List.of(1, 8, 0, 45, 0), List.of(v.getMajor(), v.getMinor(), v.getMicro(), v.getUpdate(), v.getBuild()));
        assertEquals(1, new Version("2.0-SNAPSHOT").getMicro());
        assertEquals(12, new Version("3.EA12").getMinor());
        // Parts compare as numbers, so 10 is greater than 9.
        assertTrue(new Version("1.10").isGreaterThan(new Version("1.9.9")));
        assertTrue(new Version("1.2").isLowerThan(new Version("1.2.0.1")));
        assertTrue(new Version("1").isGreaterThan(null));
        // Missing trailing parts act as zeros, so 1.2 equals 1.2.0 with the same hash, while 1.2
        // stays lower than 1.2.0.1.
        assertEquals(new Version("1.2"), new Version("1.2.0"));
        assertEquals(new Version("1.2").hashCode(), new Version("1.2.0").hashCode());
        assertNotEquals(new Version("1.2"), new Version("1.2.1"));
    }

    @Test
    void applicationVersionRangeAndOnlyNewestCompatibleVersionLoads() throws IOException {
        final PluginManager<App> manager = manager();
        final PluginDescriptor range = new PluginDescriptor();
        // A descriptor with neither bound suits any application version.
        assertTrue(manager.isSuitableForCurrentApplicationVersion(range));
        range.setMinBeaTunesVersion(new Version("5"));
        range.setMaxBeaTunesVersion(new Version("5.0.0"));
        // Both bounds are inclusive: 5 and 5.0.0 both equal 5.0 once padded with zeros.
        assertTrue(manager.isSuitableForCurrentApplicationVersion(range));
        range.setMinBeaTunesVersion(new Version("5.0.1"));
        // A minimum of 5.0.1 lies above 5.0, and a maximum of 4.9 lies below it.
        assertFalse(manager.isSuitableForCurrentApplicationVersion(range));
        range.setMinBeaTunesVersion(null);
        range.setMaxBeaTunesVersion(new Version("4.9"));
        assertFalse(manager.isSuitableForCurrentApplicationVersion(range));

        // 1.0 is older than 2.0; 9.0 is newer but needs application 9
        Files.write(dir.resolve("v1.jar"), zip(Map.of("META-INF/plugin.xml", pluginXml("demo", "1.0", "", "Base", "v1"))));
        Files.write(dir.resolve("v2.jar"), zip(Map.of("META-INF/plugin.xml", pluginXml("demo", "2.0", "", "Base", "v2"))));
        Files.write(dir.resolve("v9.jar"), zip(Map.of("META-INF/plugin.xml",
                pluginXml("demo", "9.0", "<beatunes-version><min>9.0</min><max>9.9</max></beatunes-version>", "Base", "v9"))));
        manager.init();
        // All three bundles share the id demo. Only v2 loads, because v9 is outside the
        // application range and v1 is older.
        assertEquals(List.of("v2"), greetings(manager));
        final Map<String, Boolean> enabled = new TreeMap<>();
        manager.getPluginDescriptors().forEach(d -> enabled.put(d.getVersion().getVersionString(), d.isEnabled()));
        // Every version gets a descriptor, but only 2.0 is enabled.
        assertEquals(Map.of("1.0", false, "2.0", true, "9.0", false), enabled);
    }

    @Test
    void loadsOneScriptPluginPerEngineAndKeepsLoadExceptions() throws IOException {
        // The JavaScript file's last expression is a Greeter instance. The other languages define
        // a class with the file's name, which Broken.py does not do.
        Files.writeString(dir.resolve("greet.js"), "var Greeter = Java.type('com.fenrerix.core.app.PluginManagerTest$Greeter');\n"
                + "new Greeter({ greet: function() { return 'js'; } });\n");
        Files.writeString(dir.resolve("Greet.groovy"), "class Greet implements com.fenrerix.core.app.PluginManagerTest.Greeter {\n"
                + "    String greet() { 'groovy' }\n}\n");
        Files.writeString(dir.resolve("Greet.py"), "from com.fenrerix.core.app import PluginManagerTest\n"
                + "class Greet(PluginManagerTest.Greeter):\n    def greet(self):\n        return 'python'\n");
        Files.writeString(dir.resolve("Greet.rb"), "class Greet\n  include Java::ComFenrerixCoreApp::PluginManagerTest::Greeter\n"
                + "  def greet\n    'ruby'\n  end\nend\n");
        Files.writeString(dir.resolve("Broken.py"), "class Other:\n    pass\n");
        final PluginManager<App> manager = manager();
        // The loader is used directly with the test's class loader, so the scripts can see the
        // test classes.
        final ScriptPluginLoader<App> loader = new ScriptPluginLoader<>(manager);
        loader.load(dir, getClass().getClassLoader());

        assertEquals(List.of("groovy", "js", "python", "ruby"), greetings(manager));
        for (final String name : List.of("greet.js", "Greet.groovy", "Greet.py", "Greet.rb")) {
            final RuntimePluginDescriptor descriptor = descriptor(manager, name);
            assertTrue(descriptor.isEnabled() && descriptor.isLoaded(), name);
            assertNull(loader.getLoadException(dir.resolve(name)), name);
            // Each script descriptor's icons resolve as classpath resources by path.
            assertNotNull(getClass().getResource(descriptor.getSmallIcon().getPath()), name);
            assertNotNull(getClass().getResource(descriptor.getLargeIcon().getPath()), name);
        }
        // A Ruby plugin's small icon is this classpath resource.
        assertEquals("/com/fenrerix/core/app/jruby_32.png", descriptor(manager, "Greet.rb").getSmallIcon().toString());

        final RuntimePluginDescriptor broken = descriptor(manager, "Broken.py");
        assertFalse(broken.isEnabled());
        assertNotNull(loader.getLoadException(dir.resolve("Broken.py")));
        assertEquals(1, loader.getLoadExceptions().size());
        // The failure is kept for its file, and the disabled descriptor's change notes carry the
        // message about the class name.
        assertTrue(broken.getChangeNotes().contains("must have the same name as the file.\n"), broken.getChangeNotes());
    }

    @Test
    void installsFromRepositoryAndUninstalls() throws Exception {
        buildPluginFolder();
        final PluginManager<App> manager = manager();
        // The agent set here is what the server records for the repository fetch.
        manager.setUserAgent("plugin-test");
        manager.init();
        // the same URL as the default repository: kept once
        manager.addPluginRepository(new URL(base + "repository.xml"));
        userAgents.clear();
        manager.loadRemotePluginDescriptors();
        // The repository was added a second time under the same URL but is read only once, so
        // exactly one request arrives.
        assertEquals(List.of("plugin-test"), userAgents);
        // newest suitable remote version per id
        assertEquals(List.of("demo 0.9", "remote 2.0"), manager.getRemotePluginDescriptors().stream()
                .map(d -> d.getId() + " " + d.getVersion().getVersionString()).toList());
        // remote 3.0 needs application 9 and is dropped without hiding 2.0. demo is not
        // installable because the locally loaded demo 1.0 is newer than 0.9.
        final List<RuntimePluginDescriptor> installable = manager.getInstallablePluginDescriptors();
        assertEquals(1, installable.size());
        final RuntimePluginDescriptor remote = installable.get(0);
        // An absolute bundle-url is kept as given, while the relative demo.jar resolves against
        // the repository URL.
        assertEquals(new URL(base + "remote-2.jar"), remote.getRemoteBundleURL());
        assertEquals(new URL(base + "demo.jar"), manager.getRemotePluginDescriptors().get(0).getRemoteBundleURL());
        flushEvents();
        // Loading fires count changes from 0 to 2 remote descriptors and from 0 to 1 installable
        // descriptors.
        assertEquals(List.of("remotePluginDescriptorCount 0->2", "installablePluginDescriptorCount 0->1"), events);

        events.clear();
        manager.install(remote);
        // Installing downloads the bundle into the plugin folder under its file name.
        assertTrue(Files.isRegularFile(dir.resolve("remote-2.jar")));
        assertEquals(0, manager.getInstallablePluginDescriptorCount());
        flushEvents();
        // Loaded descriptors go from 3 to 4, and installable ones from 1 to 0.
        assertEquals(List.of("pluginDescriptorCount 3->4", "installablePluginDescriptorCount 1->0"), events);

        events.clear();
        manager.uninstall(remote);
        manager.uninstall(descriptor(manager, "classy"));
        assertFalse(Files.exists(dir.resolve("remote-2.jar")));
        assertFalse(Files.exists(dir.resolve("classy.zip")));
        // Uninstalling a zip plugin removes both the archive and the folder it was unpacked into.
        assertFalse(Files.exists(dir.resolve("classy")));
        assertEquals(List.of("inner", "jar"), greetings(manager));
        flushEvents();
        // Uninstalling remote makes it installable again because the remote list still holds it.
        // classy has no remote entry, so only the loaded count changes for it.
        assertEquals(List.of("pluginDescriptorCount 4->3", "installablePluginDescriptorCount 0->1", "pluginDescriptorCount 3->2"), events);
    }

    @Test
    void failingRepositoryIsReportedAfterTheOthersLoad() throws Exception {
        final PluginManager<App> manager = manager();
        manager.addPluginRepository(new URL(base + "missing.xml"));
        assertThrows(IOException.class, manager::loadRemotePluginDescriptors);
        // The missing repository's IOException comes only after the default repository has loaded,
        // so its two descriptors are still counted.
        assertEquals(2, manager.getRemotePluginDescriptorCount());
    }
}
