package com.fenrerix.core.app;

import com.fenrerix.core.FileUtilities;
import com.fenrerix.core.OperatingSystem;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Manages plugins.
 *
 */
public class PluginManager<T extends ApplicationComponent> implements ApplicationComponent<T> {

    private static final Logger logger = LoggerFactory.getLogger(PluginManager.class);

    /**
     * Repository descriptor URL registered by the constructor; the pluginRepository system
     * property replaces the built-in value, and it is read once when the class loads.
     */
    private static final String DEFAULT_PLUGIN_REPOSITORY = System.getProperty("pluginRepository", "https://www.plugins.example/plugins/repository.xml");

    /**
     * Chosen once at class load from the os.name property: names containing "mac" (any case) give
     * .dylib, all others give .dll, which is the suffix listNativeLibraries filters on.
     */
    private static final String NATIVE_LIBRARY_EXTENSION = (System.getProperty("os.name").toLowerCase().contains("mac")) ? ".dylib" : ".dll";

    // plugin internals
    private T application;

    /**
     * Plugins that have a public getId method, keyed by what it returned at registration; filled
     * by registerPlugin, read by getPlugin and pruned by unregisterPlugins.
     */
    private Map<Object, PluginReference<?>> pluginsById = new HashMap<>();
    /**
     * Each class in a plugin's superclass chain, and each interface those classes declare directly
     * (not their super-interfaces), maps to the plugins usable as that type, in registration
     * order.
     */
    private Map<Class, List<PluginReference<?>>> implementationsByType = new HashMap<>();
    /**
     * Annotation type to plugins whose class or a superclass carries it, as reported by
     * Class.getAnnotations, so inherited annotations are included too.
     */
    private Map<Class, List<PluginReference<?>>> pluginsByAnnotation = new HashMap<>();
    /**
     * Every registered plugin in registration order; initPlugins walks it forward and shutdown
     * walks a reversed copy.
     */
    private List<PluginReference<?>> plugins = new ArrayList<>();
    /**
     * Loader over plugin jars, extracted lib jars and classes directories; init replaces it once,
     * and each Handler captures the value current when it is built.
     */
    private URLClassLoader pluginJarLoader;
    /**
     * Gets this manager at construction and loads script plugins from the plugin directory at the
     * end of init, after the jar plugins.
     */
    private ScriptPluginLoader<T> scriptPluginLoader;
    /**
     * Returned by getPluginClassLoader; as a plain ClassLoader its parent is the system class
     * loader, and classes the parent lacks are searched in the delegates added through
     * addClassLoader.
     */
    private PluginClassLoader classLoader = new PluginClassLoader();
    // plugin info
    private Path pluginDir;
    /**
     * Running application's version, compared against each descriptor's min/max range in
     * isCompatibleWithApplicationVersion.
     */
    private Version applicationVersion;
    /**
     * Each classpath URL mapped to the bundle file it came from: a plain jar maps to itself, a lib
     * jar or classes directory from an extracted zip maps to that zip; filled by
     * createPluginClassLoader, read by getLocalBundleURL.
     */
    private Map<URL, URL> localBundleURLs = new HashMap<>();
    // change support
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    // plugin repository
    private Set<PluginRepository> pluginRepositories = new HashSet<>();
    /**
     * Newest suitable remote descriptor per id (plus any without id or version); replaced with a
     * new map on each loadRemotePluginDescriptors call.
     */
    private Map<String, RuntimePluginDescriptor> remotePluginDescriptors = new HashMap<>();
    // user agent
    private String userAgent;

    /**
     * Read and connect timeouts, in milliseconds, applied to the bundle download in install.
     */
    public static final int DEFAULT_READ_TIMEOUT = 30_000;
    public static final int DEFAULT_CONNECT_TIMEOUT = 5_000;


    /**
     * Installed descriptors keyed by local bundle URL, so registering a descriptor for an already
     * known bundle URL replaces the old one; init rebuilds this map.
     */
    private Map<URL, RuntimePluginDescriptor> pluginDescriptors = new HashMap<>();

    /**
     * Creates a plugin manager for the given application and registers the default plugin repository.
     *
     * @param application application
     */
    public PluginManager(final T application) {
        this.application = application;
        try {
            // A malformed repository URL from the system property is only logged, leaving the
            // manager with no default repository.
            addPluginRepository(new URL(DEFAULT_PLUGIN_REPOSITORY));
        } catch (MalformedURLException e) {
            logger.error(e.toString(), e);
        }
        scriptPluginLoader = new ScriptPluginLoader<>(this);
    }

    @Override
    public T getApplication() {
        return application;
    }

    @Override
    public void setApplication(final T application) {
        this.application = application;
    }

    @Override
    public String getId() {
        return "PluginManager";
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }

    public void addPluginRepository(final PluginRepository pluginRepository) {
        this.pluginRepositories.add(pluginRepository);
    }

    public void addPluginRepository(final URL pluginRepositoryURL) {
        // Repositories live in a HashSet, so one equal to an existing entry is dropped and the
        // order in which loadRemotePluginDescriptors visits them is unspecified.
        this.pluginRepositories.add(new PluginRepository(this, pluginRepositoryURL));
    }

    /**
     * Load plugins from remote repository.
     *
     * @throws IOException thrown, if anything goes wrong loading a remote plugin repository.
     */
    public synchronized void loadRemotePluginDescriptors() throws IOException {
        // Without force, only repositories that hold no descriptors yet are fetched; the others
        // contribute the descriptors they already have.
        loadRemotePluginDescriptors(false);
    }

    /**
     * Load plugins from remote repository.
     *
     * @param force force reloading, even if repository has been loaded before
     * @throws IOException thrown, if anything goes wrong loading a remote plugin repository. The remote plugin descriptors will hold the ones that could be loaded.
     */
    public void loadRemotePluginDescriptors(final boolean force) throws IOException {
        final int countBefore = getInstallablePluginDescriptorCount();
        final int countBeforeRaw = this.remotePluginDescriptors.size();
        // A repository whose load fails below still contributes whatever descriptors it holds from
        // an earlier successful load.
        this.remotePluginDescriptors = new HashMap<>();
        IOException ioException = null;
        final Map<String, PluginDescriptor> uniqueDescriptors = new HashMap<>();
        for (final PluginRepository pluginRepository : this.pluginRepositories) {
            // force reloads every repository; otherwise a repository that already has descriptors
            // is reused as cached.
            if (pluginRepository.getPluginDescriptors().isEmpty() || force) {
                try {
                    pluginRepository.loadPluginDescriptors();
                } catch (IOException e) {
                    // isolate failure and move on
                    logger.error(e.toString(), e);
                    // Only the first failure is kept; it is rethrown after all repositories were
                    // read and both count events fired, so a partial result is still published.
                    if (ioException == null) ioException = e;
                }
            }
            for (final RuntimePluginDescriptor descriptor : pluginRepository.getPluginDescriptors()) {
                // Descriptors without id or version skip the newest-version selection and go
                // straight into the result under their id, which may be null.
                if (descriptor.getId() == null || descriptor.getVersion() == null) {
                    this.remotePluginDescriptors.put(descriptor.getId(), descriptor);
                    continue;
                }
                final PluginDescriptor uniqueDescriptor = uniqueDescriptors.get(descriptor.getId());
                if (uniqueDescriptor == null) {
                    uniqueDescriptors.put(descriptor.getId(), descriptor);
                } else if ((uniqueDescriptor.getVersion().isLowerThan(descriptor.getVersion()) || !isSuitableForCurrentApplicationVersion(uniqueDescriptor)) && isSuitableForCurrentApplicationVersion(descriptor)) {
                    uniqueDescriptors.put(descriptor.getId(), descriptor);
                }
            }
        }
        // only pick newest
        for (final PluginDescriptor descriptor : uniqueDescriptors.values()) {
            // The cast holds because only RuntimePluginDescriptor values are put into
            // uniqueDescriptors.
            this.remotePluginDescriptors.put(descriptor.getId(), (RuntimePluginDescriptor) descriptor);
        }
        fireCountChanged("remotePluginDescriptorCount", countBeforeRaw, this.remotePluginDescriptors.size());
        fireCountChanged("installablePluginDescriptorCount", countBefore, getInstallablePluginDescriptorCount());
        if (ioException != null) {
            throw ioException;
        }
    }

    public int getRemotePluginDescriptorCount() {
        return this.remotePluginDescriptors.size();
    }

    /**
     * Snapshot of the current map, sorted by name and unmodifiable.
     */
    public synchronized List<RuntimePluginDescriptor> getRemotePluginDescriptors() {
        return sortByName(remotePluginDescriptors.values());
    }

    /**
     * Returns a list of available plugins for installation. This includes all plugins that are not installed or newer versions of
     * installed plugins.
     *
     * @return list of plugins
     */
    public synchronized List<RuntimePluginDescriptor> getInstallablePluginDescriptors() {
        final List<RuntimePluginDescriptor> installablePluginDescriptors = new ArrayList<>();
        // first pick the newest installed descriptor versions
        final List<RuntimePluginDescriptor> installedPluginDescriptors = getPluginDescriptors();
        // Keeps the highest version per installed id; an entry with a null version never replaces
        // one already kept.
        final Map<String, PluginDescriptor> uniqueInstalledDescriptors = new HashMap<>();
        for (final PluginDescriptor pluginDescriptor : installedPluginDescriptors) {
            final PluginDescriptor descriptor = uniqueInstalledDescriptors.get(pluginDescriptor.getId());
            if (descriptor == null || (pluginDescriptor.getVersion() != null && pluginDescriptor.getVersion().isGreaterThan(descriptor.getVersion()))) {
                uniqueInstalledDescriptors.put(pluginDescriptor.getId(), pluginDescriptor);
            }
        }
        final List<RuntimePluginDescriptor> remotePluginDescriptors = getRemotePluginDescriptors();
        for (final RuntimePluginDescriptor remotePluginDescriptor : remotePluginDescriptors) {
            final PluginDescriptor descriptor = uniqueInstalledDescriptors.get(remotePluginDescriptor.getId());
            // Installable means the id is not installed or the newest installed version is lower.
            // Example: installed 2.0, remote 2.1 is listed; installed 2.1, remote 2.1 is not; an
            // installed entry with null version blocks its id.
            if (descriptor == null || (descriptor.getVersion() != null && descriptor.getVersion().isLowerThan(remotePluginDescriptor.getVersion()))) {
                installablePluginDescriptors.add(remotePluginDescriptor);
            }
        }
        return sortByName(installablePluginDescriptors);
    }

    public int getInstallablePluginDescriptorCount() {
        // Rebuilds the whole installable list on every call, reading both installed and remote
        // descriptors.
        return getInstallablePluginDescriptors().size();
    }

    /**
     * Sorts a copy case-insensitively by name, treating a null name as the empty string so it
     * comes first; the unmodifiable result cannot be edited by callers.
     */
    private static List<RuntimePluginDescriptor> sortByName(final Collection<RuntimePluginDescriptor> descriptors) {
        final List<RuntimePluginDescriptor> newList = new ArrayList<>(descriptors);
        newList.sort((o1, o2) -> {
            final String name1 = o1.getName() == null ? "" : o1.getName();
            final String name2 = o2.getName() == null ? "" : o2.getName();
            return (name1.compareToIgnoreCase(name2));
        });
        return Collections.unmodifiableList(newList);
    }

    public Path getPluginDir() {
        return pluginDir;
    }

    public void setPluginDir(final Path pluginDir) {
        this.pluginDir = pluginDir;
    }

    public void setPluginDir(final File pluginDir) {
        // A null file clears the plugin directory.
        setPluginDir(pluginDir == null ? null : pluginDir.toPath());
    }

    public Version getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(Version applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    /**
     * Unregisters the plugins of the given descriptor and moves its bundle file (and, for zip bundles,
     * the extracted directory) to the trash.
     *
     * @param pluginDescriptor plugin descriptor of the plugin to uninstall
     * @throws IOException throws in case of an I/O error
     */
    public void uninstall(final RuntimePluginDescriptor pluginDescriptor) throws IOException {
        if (logger.isInfoEnabled()) logger.info(("Uninstalling plugin " + pluginDescriptor));
        // Removes the plugins from the id, type and annotation maps so lookups stop returning
        // them; the plugins list read by initPlugins and shutdown is left unchanged.
        unregisterPlugins(pluginDescriptor.getPlugins());
        final int countBefore = this.pluginDescriptors.size();
        // Counts are taken before the descriptor is removed so the events carry the earlier
        // values.
        final int countBeforeInstallable = getInstallablePluginDescriptorCount();
        final URL localBundleURL = pluginDescriptor.getLocalBundleURL();
        try {
            // Converting through URI yields a decoded file system path, so an escaped space such
            // as %20 becomes a real space.
            final Path pluginFile = Paths.get(localBundleURL.toURI().getPath());
            if (Files.exists(pluginFile)) {
                OperatingSystem.moveToTrashIfPossible(pluginFile);
            }

            if ("zip".equals(pluginDescriptor.getLocalBundleFormat())) {
                if (logger.isInfoEnabled()) logger.info("Zip bundle - trying to delete extracted zip.");
                final String filePath = localBundleURL.toURI().getPath();
                // The extracted directory is the bundle path minus its last four characters, the
                // .zip suffix, matching where createPluginClassLoader unpacks: /plugins/foo.zip
                // gives /plugins/foo.
                final Path extractedZip = Paths.get(filePath.substring(0, filePath.length() - 4));
                if (Files.exists(extractedZip)) {
                    OperatingSystem.moveToTrashIfPossible(extractedZip);
                }
            }
            if (pluginDescriptor.getLocalBundleURL() != null) {
                // Removed by the same local bundle URL key that install and init used to store it.
                this.pluginDescriptors.remove(pluginDescriptor.getLocalBundleURL());
            }
            fireCountChanged("pluginDescriptorCount", countBefore, this.pluginDescriptors.size());
            fireCountChanged("installablePluginDescriptorCount", countBeforeInstallable, getInstallablePluginDescriptorCount());
        } catch (URISyntaxException e) {
            // A bundle URL that is not a valid URI is reported as an IOException, after the
            // plugins were already unregistered.
            throw new IOException(e.toString(), e);
        }
    }

    private void fireCountChanged(final String propertyName, final int oldCount, final int newCount) {
        // Equal counts fire no event at all.
        if (oldCount != newCount) {
            final Runnable eventChangeRunnable = () -> propertyChangeSupport.firePropertyChange(propertyName, oldCount, newCount);
            // Listeners are always called on the event dispatch thread: directly when already on
            // it, otherwise queued with invokeLater, so the event can arrive after this method
            // returns.
            if (SwingUtilities.isEventDispatchThread()) {
                eventChangeRunnable.run();
            } else {
                SwingUtilities.invokeLater(eventChangeRunnable);
            }
        }

    }

    /**
     * Downloads and installs the given plugin descriptor. Plugins will not be automatically loaded - the
     * user must restart the application to force loading of the plugin.
     *
     * @param pluginDescriptor descriptor to download and install
     * @throws IOException in case of an I/O error
     */
    public void install(final RuntimePluginDescriptor pluginDescriptor) throws IOException {
        if (logger.isInfoEnabled()) logger.info(("Installing plugin " + pluginDescriptor));
        // Opens the remote bundle with the configured user agent and the fixed timeouts; the
        // connection is made by getInputStream below.
        final URLConnection connection = pluginDescriptor.getRemoteBundleURL().openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        final InputStream inputStream = connection.getInputStream();
        final String path = pluginDescriptor.getRemoteBundleURL().getPath();
        // The local file name is the last segment of the remote path, e.g. /plugins/foo-1.2.jar
        // gives foo-1.2.jar, resolved inside the plugin directory.
        final String localBundleFileName = path.substring(path.lastIndexOf('/') + 1);
        final Path localBundleFile = getPluginDir().resolve(localBundleFileName);
        try {
            FileUtilities.copy(inputStream, localBundleFile);
            // getLastModified returns 0 when the server sends no Last-Modified header; only then
            // does the file keep its own timestamp.
            final long lastModified = connection.getLastModified();
            if (lastModified != 0) Files.setLastModifiedTime(localBundleFile, FileTime.fromMillis(lastModified));
            // Counts taken before registration so the events carry the old sizes.
            final int countBefore = this.pluginDescriptors.size();
            final int countBeforeInstallable = getInstallablePluginDescriptorCount();
            // The descriptor now points at the downloaded file, the key
            // registerRuntimePluginDescriptor stores it under; no plugins are loaded until the
            // next init.
            pluginDescriptor.setLocalBundleURL(localBundleFile.toUri().toURL());

            registerRuntimePluginDescriptor(pluginDescriptor);

            fireCountChanged("pluginDescriptorCount", countBefore, this.pluginDescriptors.size());
            fireCountChanged("installablePluginDescriptorCount", countBeforeInstallable, getInstallablePluginDescriptorCount());
        } catch (RuntimeException | IOException e) {
            // Any I/O or runtime failure after the download started removes the partial file
            // before rethrowing.
            Files.deleteIfExists(localBundleFile); // delete potentially broken bundle
            throw e;
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        propertyChangeSupport.addPropertyChangeListener(propertyChangeListener);
    }

    /**
     * Returns implementations for the given annotation type. The returned list will contains all
     * implementations (of interfaces or classes) that are annotated with the given annotation.
     * <p>
     * Note that some care must be taken using this method, as it may have a negative impact on
     * application startup time. It is advisable to not lazily instantiate the plugins unless
     * they contain further plugins (such as effects, which would normally want to be lazily loaded).
     * </p>
     *
     * @param annotationType annotation type
     * @return list of lazily instantiated plugins
     */
    public List<?> getImplementationsAnnotatedWith(final Class<? extends Annotation> annotationType) {
        // Lookup by the exact annotation type as recorded by registerPlugin.
        final List<PluginReference<?>> annotatedPlugins = pluginsByAnnotation.get(annotationType);
        if (annotatedPlugins == null || annotatedPlugins.isEmpty()) {
            return Collections.emptyList();
        }
        // Each reference is instantiated on first access; one whose creation throws is logged and
        // left out, so the list can be shorter than the registered set.
        return annotatedPlugins.stream().map(pluginReference -> {
            try {
                return pluginReference.get();
            } catch (Exception e) {
                logger.error("Failed to instantiate " + pluginReference, e);
                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Returns implementations for the given interface/class.
     * <p>
     * It is advisable to not lazily instantiate the plugins unless
     * they contain further plugins (such as effects, which would normally want to be lazily loaded).
     * </p>
     *
     * @param type plugin type
     * @return list of lazily instantiated plugins
     */
    @SuppressWarnings({"unchecked"})
    public <A> List<A> getImplementations(final Class<A> type) {
        // Exact key lookup: type has to be a class in a plugin's superclass chain or an interface
        // declared directly by one of those classes.
        final List<PluginReference<?>> pluginReferences = implementationsByType.get(type);
        if (pluginReferences == null || pluginReferences.isEmpty()) {
            return Collections.emptyList();
        }
        // The double cast is sound because every reference was indexed under type, so its instance
        // is assignable to it.
        return (List<A>) (List<?>) pluginReferences.stream().map(pluginReference -> {
            try {
                return pluginReference.get();
            } catch (Exception e) {
                logger.error("Failed to instantiate " + pluginReference, e);
                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Returns <b>one</b> implementation for the given interface/class.
     * <p>
     * It is advisable to not lazily instantiate plugins, unless
     * they contain further plugins.
     * </p>
     *
     * @param type plugin type
     * @return the first implementation or <code>null</code>, if there is none
     */
    public <A> A getImplementation(final Class<A> type) {
        // Instantiates every implementation of type, not only the first, then returns the first in
        // registration order.
        final List<A> implementations = getImplementations(type);
        return implementations.isEmpty() ? null : implementations.get(0);
    }

    /**
     * Returns a plugin by its id. This only works, if the plugin has an id.
     *
     * @param id id of the plugin to return
     * @return plugin or <code>null</code>, if none could be found
     */
    public Object getPlugin(final Object id) {
        // Only plugins whose getId produced a value at registration are found, compared by equals,
        // so id must equal that returned object, e.g. the same String.
        final PluginReference<?> pluginReference = pluginsById.get(id);
        if (pluginReference != null) {
            try {
                return pluginReference.get();
            } catch (Exception e) {
                logger.error("Failed to instantiate " + pluginReference, e);
                return null;
            }
        }
        return null;
    }

    /**
     * Returns a class loader that includes all classes of all plugin
     * libraries and descriptors.
     *
     * @return class loader, never <code>null</code>.
     */
    public ClassLoader getPluginClassLoader() {
        return classLoader;
    }

    /**
     * Add the given class loader as delegate to the plugin class loader.
     *
     * @param delegatingClassLoader delegate
     */
    public void addClassLoader(final ClassLoader delegatingClassLoader) {
        // Delegates are appended and ones already present by equals are ignored, so earlier
        // loaders win when several can load a class.
        classLoader.addDelegate(delegatingClassLoader);
    }

    /**
     * Register a descriptor instance that was just downloaded.
     *
     * @param pluginDescriptor runtime plugin descriptor (including local bundle url)
     */
    public void registerRuntimePluginDescriptor(final RuntimePluginDescriptor pluginDescriptor) {
        // Stored under the descriptor's local bundle URL; a descriptor with none is stored under
        // the null key.
        this.pluginDescriptors.put(pluginDescriptor.getLocalBundleURL(), pluginDescriptor);
    }

    /**
     * Loads the plugins declared in the given descriptor URLs, skipping disabled descriptors.
     */
    private void loadPlugins(final URL[] urls, final Map<URL, RuntimePluginDescriptor> pluginDescriptorsByURL) throws ParserConfigurationException, SAXException, IOException {
        for (final URL url : urls) {
            // Every URL passed in has to have an entry from readDescriptors, as the result is used
            // without a null check.
            final RuntimePluginDescriptor descriptor = pluginDescriptorsByURL.get(url);
            // Disabled descriptors, whether by disableOlderVersions or by their version range, are
            // skipped before any parsing.
            if (!descriptor.isEnabled()) continue;
            if (logger.isInfoEnabled()) logger.info("Loading " + url);
            final SAXParser parser = createSAXParser();
            // Loading-mode Handler bound to the current pluginJarLoader and filling the given
            // descriptor rather than creating one.
            final DefaultHandler handler = new Handler(pluginJarLoader, descriptor);
            // This second parse of the same document creates and registers a reference for every
            // plugin element.
            parser.parse(new BufferedInputStream(url.openStream()), handler);
            // Set only after the whole document parsed; a parse exception skips the remaining URLs
            // and propagates to init.
            descriptor.setLoaded(true);
        }
    }

    /**
     * Disables all but the newest enabled version of any of the given descriptors.
     *
     * @param descriptors descriptors to filter
     */
    private static void disableOlderVersions(final Collection<RuntimePluginDescriptor> descriptors) {
        final Map<String, RuntimePluginDescriptor> uniqueDescriptors = new HashMap<>();
        for (final RuntimePluginDescriptor descriptor : descriptors) {
            // Already disabled descriptors neither compete nor get re-enabled.
            if (!descriptor.isEnabled()) continue;
            final RuntimePluginDescriptor uniqueDescriptor = uniqueDescriptors.get(descriptor.getId());
            if (uniqueDescriptor == null || (descriptor.getVersion() != null && descriptor.getVersion().isGreaterThan(uniqueDescriptor.getVersion()))) {
                uniqueDescriptors.put(descriptor.getId(), descriptor);
                if (uniqueDescriptor != null) uniqueDescriptor.setEnabled(false);
            } else {
                descriptor.setEnabled(false);
            }
        }
    }

    /**
     * Reads the plugin descriptors and returns them as a map of descriptors, keyed by descriptor URL.
     *
     * @param descriptorURLs list of descriptor URLs
     * @return map of descriptors
     */
    private Map<URL, RuntimePluginDescriptor> readDescriptors(final URL[] descriptorURLs) throws IOException, ParserConfigurationException, SAXException {
        final Map<URL, RuntimePluginDescriptor> pluginDescriptors = new HashMap<>();
        for (final URL url : descriptorURLs) {
            if (logger.isInfoEnabled()) logger.info("Reading descriptor " + url);
            final SAXParser parser = createSAXParser();
            // Metadata-mode Handler: it creates the descriptor at the root element and records
            // name, id, version and the other fields without loading any class.
            final Handler handler = new Handler(pluginJarLoader, false);
            parser.parse(new BufferedInputStream(url.openStream()), handler);
            // The descriptor only exists if the document has a plugins element.
            final RuntimePluginDescriptor pluginDescriptor = handler.getDescriptor();
            // set URLs
            pluginDescriptor.setURL(url);
            // The local bundle URL is derived from where the descriptor was found, see
            // getLocalBundleURL.
            pluginDescriptor.setLocalBundleURL(getLocalBundleURL(url));
            pluginDescriptors.put(url, pluginDescriptor);
        }
        return pluginDescriptors;
    }

    private static SAXParser createSAXParser() {
        try {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            // A new validating, namespace-unaware parser per call; DefaultHandler's error callback
            // does nothing, so validity errors do not stop parsing and only fatal errors throw.
            factory.setNamespaceAware(false);
            factory.setValidating(true);
            return factory.newSAXParser();
        } catch (ParserConfigurationException | SAXException e) {
            // Configuration failures are turned into unchecked exceptions, so callers do not
            // declare them for this step.
            throw new RuntimeException(e);
        }
    }

    private URL getLocalBundleURL(final URL url) {
        URL localBundleURL = null;
        try {
            final String urlString = url.toString();
            URL resolvedURL = null;
            // Only the two descriptor locations below are recognised; any other URL form yields
            // null.
            if (urlString.startsWith("jar:") && urlString.endsWith("!/META-INF/plugin.xml")) {
                // remove the jar: prefix and the trailing "!/META-INF/plugin.xml"
                resolvedURL = new URL(urlString.substring(4, urlString.length() - "/META-INF/plugin.xml".length() - 1));
            } else if (!urlString.startsWith("jar:") && urlString.endsWith("classes/META-INF/plugin.xml")) {
                // descriptor lies in a plain "classes" directory - strip the trailing "META-INF/plugin.xml",
                // so we can use the classes directory URL (with its slash, as stored) instead.
                resolvedURL = new URL(urlString.substring(0, urlString.length() - "META-INF/plugin.xml".length()));
            }
            if (resolvedURL != null) {
                // A lib jar or classes directory extracted from a zip resolves to the zip file; a
                // plain jar resolves to itself.
                localBundleURL = localBundleURLs.get(resolvedURL);
                if (localBundleURL == null) {
                    if (logger.isDebugEnabled()) logger.debug("LocalBundleURL for " + resolvedURL + " not found - falling back to " + resolvedURL);
                    localBundleURL = resolvedURL; // not found, fall back to manually figured out url
                }
            }
        } catch (MalformedURLException e) {
            logger.error(e.toString(), e);
        }
        return localBundleURL;
    }

    /**
     * Returns all known (installed) plugin descriptors.
     *
     * @return descriptors
     */
    public List<RuntimePluginDescriptor> getPluginDescriptors() {
        return sortByName(pluginDescriptors.values());
    }

    public List<RuntimePluginDescriptor> getEnabledPluginDescriptors() {
        // Copied into an ArrayList because sortByName returns an unmodifiable list.
        final List<RuntimePluginDescriptor> allDescriptors = new ArrayList<>(sortByName(pluginDescriptors.values()));
        allDescriptors.removeIf(descriptor -> !descriptor.isEnabled());
        return allDescriptors;
    }

    public int getPluginDescriptorCount() {
        return pluginDescriptors.size();
    }

    private static URL[] findDescriptorURLs(final URLClassLoader urlClassLoader) throws IOException {
        // getResources also asks the loader's parent, so descriptors on the application's own
        // classpath are found along with those in plugin bundles.
        final Enumeration<URL> descriptorURLs = urlClassLoader.getResources("META-INF/plugin.xml");
        final List<URL> descriptorURLList = new ArrayList<>();
        while (descriptorURLs.hasMoreElements()) {
            descriptorURLList.add(descriptorURLs.nextElement());
        }
        logger.info("Plugin Descriptors: " + descriptorURLList);
        return descriptorURLList.toArray(new URL[descriptorURLList.size()]);
    }

    /**
     * Builds a loader whose URLs are first the plugin directory's plain jars, then for each zip
     * its extracted lib jars and classes directory, recording each URL's bundle in
     * localBundleURLs; paths in filesToExclude have to be absolute to match.
     */
    private URLClassLoader createPluginClassLoader(final Set<Path> filesToExclude) throws IOException {
        final List<URL> classPathURLs = new ArrayList<>();
        final List<String> libraryPaths = new ArrayList<>();

        // first the plain jars in the plugin directory
        classPathURLs.addAll(listJarURLs(pluginDir, ".jar", filesToExclude));
        // Plain jars are their own bundles.
        for (final URL url : classPathURLs) {
            localBundleURLs.put(url, url);
        }
        libraryPaths.addAll(listNativeLibraries(pluginDir));

        // now the zipped plugins - each gets extracted into a directory next to it
        try (final Stream<Path> paths = Files.list(pluginDir)) {
            // Zips are processed one at a time in the order Files.list yields them; an excluded
            // zip is neither extracted nor added.
            paths
                    .filter(path -> path.toString().endsWith(".zip"))
                    .filter(path -> !filesToExclude.contains(path.toAbsolutePath()))
                    .forEachOrdered(path -> {
                        try {
                            final String fileName = path.toAbsolutePath().toString();
                            // unzip to a directory named like the zip without its extension
                            final File directory = new File(path.toAbsolutePath().toString().substring(0, path.toAbsolutePath().toString().length() - 4)).getAbsoluteFile();
                            // Normalized once so every entry's target can be compared with it.
                            final Path directoryPath = directory.toPath().normalize();
                            try (final ZipFile zipFile = new ZipFile(path.toFile())) {
                                // unzipping
                                for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
                                    ZipEntry entry = e.nextElement();
                                    // Entry names resolve under the directory and are normalized,
                                    // so a name like ../outside.jar leaves it and is skipped by
                                    // the check below.
                                    final Path entryDestinationPath = Paths.get((directory + "/" + entry.getName())).toAbsolutePath().normalize();
                                    if (!entryDestinationPath.startsWith(directoryPath)) {
                                        logger.error("Skipping " + entry.getName() + " in " + path + ", because it lies outside of " + directory);
                                        continue;
                                    }
                                    if (entry.isDirectory()) {
                                        Files.createDirectories(entryDestinationPath);
                                    } else {
                                        // A file is written only when missing or when its
                                        // modification time differs from the entry's; the entry
                                        // time is copied onto the file afterwards, so an unchanged
                                        // zip is not unpacked again on the next start.
                                        if (Files.notExists(entryDestinationPath) || Files.getLastModifiedTime(entryDestinationPath).toMillis() != entry.getTime()) {
                                            if (logger.isDebugEnabled()) {
                                                logger.debug("Extracting " + entry.getName() + " to " + entryDestinationPath);
                                            }
                                            Files.createDirectories(entryDestinationPath.getParent());
                                            try (InputStream in = zipFile.getInputStream(entry);
                                                 OutputStream out = Files.newOutputStream(entryDestinationPath)) {
                                                byte[] buffer = new byte[1024];
                                                int len;
                                                while ((len = in.read(buffer)) != -1) {
                                                    out.write(buffer, 0, len);
                                                }
                                                // An entry without a stored time (-1) keeps the
                                                // write time, so its file never matches and is
                                                // extracted again on every start.
                                                if (entry.getTime()!=-1) Files.setLastModifiedTime(entryDestinationPath, FileTime.fromMillis(entry.getTime()));
                                            } catch (IOException ex) {
                                                // A failed entry is logged and extraction continues
                                                // with the next one.
                                                logger.error("Failed to extract " + path + ", " + entry.getName(), ex);
                                            }
                                        } else {
                                            if (logger.isDebugEnabled()) {
                                                logger.debug("Skipping " + entry.getName() + " because " + entryDestinationPath + " already exists and is unmodified.");
                                            }
                                        }
                                    }
                                }
                            }
                            // add the extracted lib jars and classes directory to the classpath
                            final String subDirName = fileName.substring(0, fileName.length() - 4);
                            final File subDir = new File(subDirName);
                            // Only a directory that exists after extraction adds classpath
                            // entries; a zip that cannot be opened is logged by the outer catch
                            // and adds nothing.
                            if (subDir.exists()) {
                                final Path libDir = Paths.get(subDirName + "/lib").toAbsolutePath();
                                // Lib jars are filtered with the same exclusion set as the
                                // top-level jars.
                                final List<URL> libURLs = Files.isDirectory(libDir) ? listJarURLs(libDir, ".jar", filesToExclude) : Collections.emptyList();
                                classPathURLs.addAll(libURLs);
                                // The zip itself becomes the bundle URL for everything extracted
                                // from it, which is how getLocalBundleURL and uninstall get back
                                // to the zip.
                                final URL zipLocalBundleURL = path.toUri().toURL();
                                for (final URL url : libURLs) {
                                    localBundleURLs.put(url, zipLocalBundleURL);
                                }
                                // File.toURI adds a trailing slash for an existing directory,
                                // which URLClassLoader needs to treat the URL as a directory
                                // instead of a jar.
                                final File classesDirectory = new File(subDirName + "/classes/");
                                if (classesDirectory.exists()) {
                                    final URL classesURL = classesDirectory.toURI().toURL();
                                    classPathURLs.add(classesURL);
                                    localBundleURLs.put(classesURL, zipLocalBundleURL);
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Adding " + classesDirectory + " to plugin classloader.");
                                    }
                                }
                                if (Files.isDirectory(libDir)) libraryPaths.addAll(listNativeLibraries(libDir));
                            }
                        } catch (IOException e) {
                            // An IOException for one zip is logged and the remaining zips are
                            // still processed.
                            logger.error(e.toString(), e);
                        }
                    });
        }

        // The one-argument constructor makes the system class loader its parent, so classes on the
        // application classpath are found before plugin copies.
        final URLClassLoader pluginJarLoader = new URLClassLoader(classPathURLs.toArray(new URL[classPathURLs.size()]));
        // Setting the context loader here is a side effect of every call, including the first one
        // in init.
        Thread.currentThread().setContextClassLoader(pluginJarLoader);
        logger.info("Plugin Classpath: " + Arrays.toString(pluginJarLoader.getURLs()));
        return pluginJarLoader;
    }

    /**
     * Absolute path strings of the direct children of dir that end in the platform's native
     * library suffix.
     */
    private static List<String> listNativeLibraries(final Path dir) throws IOException {
        try (final Stream<Path> paths = Files.list(dir)) {
            return paths
                    .filter(path -> path.toString().endsWith(NATIVE_LIBRARY_EXTENSION))
                    .map(path -> path.toAbsolutePath().toString())
                    .collect(Collectors.toList());
        }
    }

    /**
     * Direct children of dir ending in extension whose absolute path is not excluded; a path that
     * cannot form a URL is logged and dropped.
     */
    private static List<URL> listJarURLs(final Path dir, final String extension, final Set<Path> filesToExclude) throws IOException {
        try (final Stream<Path> paths = Files.list(dir)) {
            return paths
                    .filter(path -> path.toString().endsWith(extension))
                    .filter(path -> !filesToExclude.contains(path.toAbsolutePath()))
                    .map(path -> {
                        try {
                            return path.toUri().toURL();
                        } catch (MalformedURLException e) {
                            logger.error(e.toString(), e);
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Initializes the plugin manager by scanning the plugin directory for descriptors
     * and loading the plugins of all enabled descriptors.
     */
    @Override
    public void init() {
        if (logger.isInfoEnabled()) logger.info("Init PluginManager...");
        if (logger.isInfoEnabled()) logger.info("Loading plugins...");
        try {
            if (logger.isInfoEnabled()) logger.info("Scanning descriptors...");
            // A first loader with nothing excluded so that every descriptor, old versions
            // included, can be found and compared.
            pluginJarLoader = createPluginClassLoader(new HashSet<>());
            final URL[] descriptorURLs = findDescriptorURLs(pluginJarLoader);
            final Map<URL, RuntimePluginDescriptor> pluginDescriptorsByURL = readDescriptors(descriptorURLs);
            // register all descriptors that were found
            this.pluginDescriptors = new HashMap<>();
            for (final RuntimePluginDescriptor runtimePluginDescriptor : pluginDescriptorsByURL.values()) {
                registerRuntimePluginDescriptor(runtimePluginDescriptor);
            }
            if (logger.isInfoEnabled()) logger.info("Creating plugins...");
            // disable any descriptors except the newest
            disableOlderVersions(pluginDescriptorsByURL.values());
            // create a file set to exclude the bundles of all disabled descriptors
            final Set<Path> filesToExclude = new HashSet<>();
            pluginDescriptorsByURL.values()
                    .stream()
                    .filter(pluginDescriptor -> !pluginDescriptor.isEnabled())
                    .forEach(pluginDescriptor -> {
                        try {
                            String pathString = pluginDescriptor.getLocalBundleURL().toURI().getPath();
                            // A URI path for a drive-letter file such as /C:/plugins/old.jar loses
                            // its leading slash to become C:/plugins/old.jar, a form Paths.get
                            // accepts on Windows.
                            if (pathString.length() >= 3 && pathString.startsWith("/") && pathString.charAt(2) == ':') {
                                // fix possible Windows path incompatibilities
                                pathString = pathString.substring(1);
                                filesToExclude.add(Paths.get(pathString).toAbsolutePath());
                            } else {
                                // otherwise use the path as is, i.e. on Mac and Linux
                                filesToExclude.add(Paths.get(pathString).toAbsolutePath());
                            }
                        } catch (URISyntaxException e) {
                            logger.error(e.toString(), e);
                        }
                    });
            // now create the real classpath - excluding the bundles of disabled descriptors
            pluginJarLoader = createPluginClassLoader(filesToExclude);
            // Registered as a delegate so classes reached through getPluginClassLoader include the
            // plugin bundles.
            addClassLoader(pluginJarLoader);
            // now load plugins
            Thread.currentThread().setContextClassLoader(pluginJarLoader);
            // The descriptor URLs found through the first loader still name the same files; plugin
            // classes are now loaded through the second loader, held in pluginJarLoader when each
            // Handler is built.
            loadPlugins(descriptorURLs, pluginDescriptorsByURL);
            this.scriptPluginLoader.load(this.pluginDir, pluginJarLoader);
            // After loading, the thread's context loader is the aggregate plugin class loader
            // rather than the jar loader.
            Thread.currentThread().setContextClassLoader(getPluginClassLoader());
            if (logger.isInfoEnabled()) logger.info("Loading plugins... Done.");
        } catch (Exception e) {
            // Any failure ends loading at that point; plugins registered so far stay registered
            // and init returns normally.
            logger.error("Failed to load plugins: " + e, e);
        }
        if (logger.isInfoEnabled()) logger.info("Init PluginManager... Done.");
    }

    /**
     * Calls <code>init()</code> any plugin implementing <code>ApplicationComponent</code>
     * in order of appearance in plugin descriptors. This will have the benefit
     * of causing all <code>ApplicationComponent</code>s to be instantiated,
     * if this was not already done via <code>getImplementation(...)</code>,
     * <code>getImplementations(...)</code> or <code>getImplementationsAnnotatedWith(...)</code>
     * earlier.
     */
    @SuppressWarnings({"unchecked"})
    public void initPlugins() {
        if (logger.isInfoEnabled()) logger.info("Init Plugins...");
        // Registration order follows plugin element order within each descriptor and the order of
        // the descriptor URLs.
        for (final PluginReference reference : this.plugins) {
            // The class is checked first so plugins that are not components are not created here.
            if (ApplicationComponent.class.isAssignableFrom(reference.getPluginClass())) {
                try {
                    final long t1 = System.currentTimeMillis();
                    // get creates the plugin if needed, so every component exists after this loop.
                    final ApplicationComponent component = (ApplicationComponent) reference.get();
                    if (logger.isInfoEnabled()) logger.info(("init(): " + component));
                    component.init();
                    final long t2 = System.currentTimeMillis();
                    // More than 10 ms for creation and init together counts as slow.
                    if (t2 - t1 > 10)
                        logger.warn("** Slow init()  " + (t2 - t1) + "ms: " + component);
                } catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
                    // Only the three reflective exceptions are caught; an unchecked exception from
                    // a plugin's init ends the loop and reaches the caller.
                    logger.error(("Failed to instantiate plugin " + reference), e);
                }
            }
        }
        if (logger.isInfoEnabled()) logger.info("Init Plugins... Done.");
    }

    /**
     * Calls shutdown() on all instantiated plugins implementing <code>ApplicationComponent</code>
     * in reverse order. Note that if a plugin does not implement <code>ApplicationComponent</code>,
     * it won't be shutdown, even if <code>shutdown()</code> exists.
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public void shutdown() {
        if (logger.isInfoEnabled()) logger.info("Shutting down PluginManager...");
        // Reversed copy so plugins stop in the opposite order to registration.
        final List<PluginReference<?>> plugins = new ArrayList<>(this.plugins);
        Collections.reverse(plugins);
        for (final PluginReference reference : plugins) {
            try {
                // isInstantiated is checked first so shutdown never creates a plugin just to stop
                // it.
                if (reference.isInstantiated() && reference.get() instanceof ApplicationComponent) {
                    if (logger.isInfoEnabled()) logger.info(("shutdown(): " + reference.get()));
                    ((ApplicationComponent) reference.get()).shutdown();
                }
            } catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
                logger.error(e.toString(), e);
            }
        }
        // All registered plugins, not only the ones shut down, leave the list and the lookup maps.
        this.plugins.removeAll(plugins);
        unregisterPlugins(plugins);
        if (logger.isInfoEnabled()) logger.info("Shutting down PluginManager... Done.");
    }

    private void unregisterPlugins(final Collection<PluginReference<?>> plugins) {
        if (logger.isInfoEnabled()) logger.info(("unregister(): " + plugins));
        // Set lookup makes each membership test constant time; PluginReferenceImpl does not
        // override equals, so matching is by identity.
        final Set<PluginReference<?>> pluginSet = new HashSet<>(plugins);
        // Removing through values() drops every id entry whose plugin is in the set.
        pluginsById.values().removeIf(pluginSet::contains);
        for (final List<PluginReference<?>> implementationList : implementationsByType.values()) {
            // Emptied lists stay in the map; the lookup methods treat an empty list like a missing
            // key.
            for (final Iterator<PluginReference<?>> iterator = implementationList.iterator(); iterator.hasNext(); ) {
                final PluginReference<?> next = iterator.next();
                if (pluginSet.contains(next)) iterator.remove();
            }
        }
        for (final List<PluginReference<?>> annotatedList : pluginsByAnnotation.values()) {
            annotatedList.removeIf(pluginSet::contains);
        }
    }

    public void registerPlugin(final PluginReference<?> pluginReference) {
        this.plugins.add(pluginReference);
        Class<?> type = pluginReference.getPluginClass();
        // make sure to index plugin where ever it may be used
        while (type != null) {
            for (final Annotation annotation : type.getAnnotations()) {
                List<PluginReference<?>> list = pluginsByAnnotation.get(annotation.annotationType());
                if (list == null) {
                    list = new ArrayList<>();
                    pluginsByAnnotation.put(annotation.annotationType(), list);
                }
                // Skips a reference already listed, since an inherited annotation or interface can
                // appear at several levels of the chain.
                if (!list.contains(pluginReference)) list.add(pluginReference);
            }
            for (final Class<?> anInterface : type.getInterfaces()) {
                List<PluginReference<?>> list = implementationsByType.get(anInterface);
                if (list == null) {
                    list = new ArrayList<>();
                    implementationsByType.put(anInterface, list);
                }
                if (!list.contains(pluginReference)) list.add(pluginReference);
            }
            List<PluginReference<?>> list = implementationsByType.get(type);
            if (list == null) {
                list = new ArrayList<>();
                implementationsByType.put(type, list);
            }
            // Each class appears once in its own chain, so this list gets the reference once per
            // registration.
            list.add(pluginReference);
            type = type.getSuperclass();
        }
        try {
            // getId has to be public; calling it needs an instance, so any plugin with getId is
            // created at registration instead of on first lookup.
            final Method method = pluginReference.getPluginClass().getMethod("getId");
            final Object id = method.invoke(pluginReference.get());
            // A null id goes under the null key, and a later plugin with an equal id replaces the
            // earlier mapping.
            pluginsById.put(id, pluginReference);
        } catch (NoSuchMethodException e) {
            // Plugins without getId stay reachable through the type and annotation maps only.
            if (logger.isDebugEnabled())
                logger.debug("Plugin \"" + pluginReference + "\" does not have id.");
        } catch (IllegalAccessException | InstantiationException | InvocationTargetException e) {
            logger.error(("Failed to instantiate plugin " + pluginReference), e);
        } catch (Exception e) {
            if (logger.isDebugEnabled())
                logger.debug("Failed to register plugin under id: " + e);
        }
        if (logger.isInfoEnabled())
            logger.info("Registered plugin " + pluginReference);
    }

    /**
     * Injects an application instance automatically. This is done by calling <code>setApplication(getApplication())</code>.
     * If the plugin cannot be injected with the application instance, calling <code>setApplication(getApplication())</code>
     * is just skipped.
     *
     * @param plugin plugin that should be passed the application instance
     * @throws IllegalAccessException    thrown, if the plugin does not provide an accessible <code>setApplication</code> method.
     * @throws InvocationTargetException thrown, if the plugin's <code>setApplication</code> method throws an exception.
     */
    public <A> void injectApplication(final A plugin) throws IllegalAccessException, InvocationTargetException {
        // Three attempts in order: the ApplicationComponent interface, a public setApplication
        // taking exactly the application's runtime class, then one declared to take
        // ApplicationComponent.
        if (plugin instanceof ApplicationComponent) {
            ((ApplicationComponent) plugin).setApplication(getApplication());
        } else {
            try {
                // try injecting a more typed setApplication...
                final Method method = plugin.getClass().getMethod("setApplication", getApplication().getClass());
                method.invoke(plugin, getApplication());
            } catch (NoSuchMethodException e) {
                // try calling setApplication with an ApplicationComponent argument
                try {
                    final Method method = plugin.getClass().getMethod("setApplication", ApplicationComponent.class);
                    method.invoke(plugin, getApplication());
                } catch (NoSuchMethodException e1) {
                    if (logger.isDebugEnabled())
                        logger.debug("Couldn't call setApplication(application), as it is unsupported by " + plugin);
                }
            } catch (Exception e) {
                if (logger.isDebugEnabled())
                    logger.debug("Couldn't call setApplication(application): " + e);
            }
        }
    }

    /**
     * Tests the descriptor's minimum and maximum application versions against applicationVersion.
     */
    public boolean isSuitableForCurrentApplicationVersion(final PluginDescriptor pluginDescriptor) {
        return isCompatibleWithApplicationVersion(pluginDescriptor.getMinBeaTunesVersion(), pluginDescriptor.getMaxBeaTunesVersion());
    }

    /**
     * Inclusive range with open ends: a null min or max means no bound on that side. Example:
     * application 2.0 with min 1.5 and max 2.0 is compatible; with min 2.1 it is not.
     */
    private boolean isCompatibleWithApplicationVersion(final Version minVersion, final Version maxVersion) {
        // enabled, if current version is not "lower" than the min version and current version is not "higher" than the max version
        if ((minVersion == null || minVersion.isLowerThan(applicationVersion) || minVersion.equals(applicationVersion)) &&
                (maxVersion == null || maxVersion.isGreaterThan(applicationVersion) || maxVersion.equals(applicationVersion))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * SAX handler with two modes. With loadPluginsEnabled false it creates a descriptor at the
     * root and fills its metadata from the root's children and from icon, vendor, license and
     * version-range subelements; with a supplied enabled descriptor it turns plugin elements into
     * registered references and applies their property children instead.
     */
    private class Handler extends DefaultHandler {

        /**
         * Reference for the open plugin element; null outside one, or when its class failed to
         * load.
         */
        private PluginReference<?> currentPlugin;
        private Locator documentLocator;
        private URLClassLoader classLoader;
        /**
         * Depth 1 is the root and depth 2 its children, so for a depth-3 element get(1) names its
         * parent.
         */
        private Stack<String> elementStack = new Stack<>();
        /**
         * Cleared at every start tag, so only leaf elements yield usable text.
         */
        private StringBuilder text = new StringBuilder();
        private RuntimePluginDescriptor descriptor;
        /**
         * Makes "Loading" log once per descriptor: set at the root, cleared after the first plugin
         * is registered.
         */
        private boolean logLoading = true;
        private boolean loadPluginsEnabled = true;

        public Handler(final URLClassLoader classLoader, final RuntimePluginDescriptor descriptor) {
            // Loading-mode constructor; the descriptor is supplied up front, so the root element
            // does not replace it.
            this(classLoader, true);
            this.descriptor = descriptor;
        }

        public Handler(final URLClassLoader classLoader, final boolean loadPluginsEnabled) {
            this.classLoader = classLoader;
            this.loadPluginsEnabled = loadPluginsEnabled;
        }

        public final RuntimePluginDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            elementStack.push(name);
            // Plugin and property elements act only in loading mode and only while the descriptor
            // is enabled; metadata mode ignores them.
            if (loadPluginsEnabled && descriptor != null && descriptor.isEnabled()) {
                if ("plugin".equals(name)) {
                    if (logLoading) {
                        if (logger.isInfoEnabled()) {
                            logger.info("Loading " + descriptor);
                        }
                    }
                    if (currentPlugin != null) {
                        throw new SAXParseException("Illegal state. Cannot define plugin inside a plugin.", documentLocator);
                    }
                    final String className = attributes.getValue("class");
                    if (className == null) {
                        throw new SAXParseException("Missing class attribute", documentLocator);
                    }
                    try {
                        final long t1 = System.currentTimeMillis();
                        // The class is only loaded here, through the handler's loader; on failure
                        // the error is logged and currentPlugin stays null, so a following
                        // property element raises a parse error.
                        final PluginReference<?> pluginReference = new PluginReferenceImpl<>(classLoader.loadClass(className));
                        final long t2 = System.currentTimeMillis();
                        if (t2 - t1 > 10)
                            logger.warn("** Slow class loading    " + (t2 - t1) + "ms: " + className);
                        currentPlugin = pluginReference;
                    } catch (Exception e) {
                        logger.error("Failed to load plugin class " + className, e);
                    }
                } else if ("property".equals(name)) {
                    if (currentPlugin == null) {
                        throw new SAXParseException("Can't set property on non-existing plugin.", documentLocator);
                    }
                    setPropertyFromAttributes(currentPlugin, attributes);
                }
            }

            // In metadata mode the root creates the descriptor; in loading mode the supplied one
            // is kept.
            if ("plugins".equals(name)) {
                if (descriptor == null) {
                    descriptor = new RuntimePluginDescriptor();
                }
                logLoading = true;
            }
            // Reset so text collects only for the element that just opened.
            text.setLength(0);
        }

        /**
         * Finds the bean property named by the name attribute, ignoring those from Object, and
         * calls its setter with the value attribute only when the setter takes a String; other
         * property types are skipped. Setting a property creates the plugin instance through get.
         */
        private static void setPropertyFromAttributes(final PluginReference<?> pluginReference, final Attributes attributes) {
            try {
                final BeanInfo bi = Introspector.getBeanInfo(pluginReference.getPluginClass(), Object.class);
                for (final PropertyDescriptor pd : bi.getPropertyDescriptors()) {
                    if (pd.getName().equals(attributes.getValue("name")) && pd.getWriteMethod() != null) {
                        if (pd.getWriteMethod().getParameterTypes()[0] == String.class) {
                            try {
                                pd.getWriteMethod().invoke(pluginReference.get(), attributes.getValue("value"));
                            } catch (InvocationTargetException e) {
                                logger.error("Failed to set property " + attributes.getValue("name"), e.getCause());
                            } catch (InstantiationException | IllegalAccessException e) {
                                logger.error("Failed to load plugin " + pluginReference, e);
                            } catch (Exception e) {
                                logger.error("Failed to set property " + attributes.getValue("name"), e);
                            }
                        }
                    }
                }
            } catch (IntrospectionException e) {
                logger.error("Failed to introspect " + pluginReference.getPluginClass(), e);
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            if ("plugin".equals(name)) {
                if (currentPlugin != null) {
                    // Added and registered at the end tag, after its properties were applied, so
                    // registerPlugin's getId call sees the configured instance.
                    descriptor.addPlugin(currentPlugin);
                    registerPlugin(currentPlugin);
                    logLoading = false;
                }
                // Cleared even when loading failed, so the next plugin element starts fresh.
                currentPlugin = null;
            }

            // Metadata is taken only in metadata mode, using depth to tell a top-level name from a
            // vendor or license name.
            if (!loadPluginsEnabled) {
                // The stack is popped only after this block, so size 2 means a direct child of the
                // root.
                if (elementStack.size() == 2 && "name".equals(name)) {
                    descriptor.setName(text.toString());
                } else if (elementStack.size() == 2 && "id".equals(name)) {
                    descriptor.setId(text.toString());
                } else if (elementStack.size() == 2 && "version".equals(name)) {
                    descriptor.setVersion(new Version(text.toString()));
                } else if (elementStack.size() == 2 && "description".equals(name)) {
                    descriptor.setDescription(text.toString());
                } else if (elementStack.size() == 2 && "change-notes".equals(name)) {
                    descriptor.setChangeNotes(text.toString());
                } else if (elementStack.size() == 3 && "small".equals(name) && "icon".equals(elementStack.get(1))) {
                    try {
                        descriptor.setSmallIcon(new URI(text.toString()));
                    } catch (URISyntaxException e) {
                        logger.error("Failed to parse small icon URI: " + text.toString(), e);
                    }
                } else if (elementStack.size() == 3 && "large".equals(name) && "icon".equals(elementStack.get(1))) {
                    try {
                        descriptor.setLargeIcon(new URI(text.toString()));
                    } catch (URISyntaxException e) {
                        logger.error("Failed to parse large icon URI: " + text.toString(), e);
                    }
                } else if (elementStack.size() == 3 && "name".equals(name) && "vendor".equals(elementStack.get(1))) {
                    descriptor.setVendorName(text.toString());
                } else if (elementStack.size() == 3 && "url".equals(name) && "vendor".equals(elementStack.get(1))) {
                    try {
                        descriptor.setVendorURL(new URL(text.toString()));
                    } catch (MalformedURLException e) {
                        logger.error("Failed to parse vendor URL: " + text.toString(), e);
                    }
                } else if (elementStack.size() == 3 && "email".equals(name) && "vendor".equals(elementStack.get(1))) {
                    descriptor.setVendorEmail(text.toString());
                } else if (elementStack.size() == 3 && "logo".equals(name) && "vendor".equals(elementStack.get(1))) {
                    try {
                        descriptor.setVendorLogo(new URI(text.toString()));
                    } catch (URISyntaxException e) {
                        logger.error("Failed to parse vendor logo URL: " + text.toString(), e);
                    }
                } else if (elementStack.size() == 3 && "url".equals(name) && "license".equals(elementStack.get(1))) {
                    try {
                        descriptor.setLicenseURL(new URL(text.toString()));
                    } catch (MalformedURLException e) {
                        logger.error("Failed to parse license URL: " + text.toString(), e);
                    }
                } else if (elementStack.size() == 3 && "name".equals(name) && "license".equals(elementStack.get(1))) {
                    descriptor.setLicenseName(text.toString());
                } else if (elementStack.size() == 3 && "min".equals(name) && "beatunes-version".equals(elementStack.get(1))) {
                    // Min and max may appear in either order; each checks the range against the
                    // other bound known so far, so the later element evaluates the full range.
                    final Version minBeaTunesVersion = new Version(text.toString());
                    // set new min version
                    descriptor.setMinBeaTunesVersion(minBeaTunesVersion);
                    // check version against the current max version
                    checkVersionRange(minBeaTunesVersion, descriptor.getMaxBeaTunesVersion());
                } else if (elementStack.size() == 3 && "max".equals(name) && "beatunes-version".equals(elementStack.get(1))) {
                    final Version maxBeaTunesVersion = new Version(text.toString());
                    // set new max version
                    descriptor.setMaxBeaTunesVersion(maxBeaTunesVersion);
                    // check version against the current min version
                    checkVersionRange(descriptor.getMinBeaTunesVersion(), maxBeaTunesVersion);
                }
            }
            // Popped last so the depth checks above still count the closing element.
            elementStack.pop();
        }

        /**
         * Overwrites the enabled flag with the range result, so an in-range descriptor is
         * re-enabled; the warning only fires on a change from enabled to disabled.
         */
        private void checkVersionRange(final Version minBeaTunesVersion, final Version maxBeaTunesVersion) {
            final boolean currentlyEnabled = descriptor.isEnabled();
            final boolean enabled = isCompatibleWithApplicationVersion(minBeaTunesVersion, maxBeaTunesVersion);
            if (!enabled && currentlyEnabled) {
                logger.warn("Plugin disabled because of min/max-beatunes-versions: " + descriptor);
            }
            descriptor.setEnabled(enabled);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // characters can be called several times for one element, so the pieces are appended.
            text.append(ch, start, length);
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            // Kept so parse exceptions thrown by this handler can report the document position.
            this.documentLocator = locator;
        }
    }

    /**
     * Loader with no classes of its own: after its parent, findClass asks each delegate in
     * insertion order and returns the first class found.
     */
    private static class PluginClassLoader extends ClassLoader {

        /**
         * Replaced by a longer copy on each add rather than changed in place.
         */
        private ClassLoader[] delegates;

        private PluginClassLoader() {
            delegates = new ClassLoader[0];
        }

        public final void addDelegate(final ClassLoader classLoader) {
            // A null delegate is rejected at once rather than failing later during a class lookup.
            if (classLoader == null) throw new NullPointerException();
            // make sure classLoader wasn't delegate
            for (final ClassLoader delegate : delegates) {
                if (delegate.equals(classLoader)) return;
            }
            // add new class loader to delegate list last, so we don't mess with the search order
            final ClassLoader[] newDelegates = new ClassLoader[this.delegates.length + 1];
            System.arraycopy(this.delegates, 0, newDelegates, 0, this.delegates.length);
            newDelegates[newDelegates.length - 1] = classLoader;
            this.delegates = newDelegates;
        }

        @Override
        protected Class<?> findClass(String className) throws ClassNotFoundException {
            for (final ClassLoader classLoader : delegates) {
                try {
                    return classLoader.loadClass(className);
                } catch (ClassNotFoundException e) {
                    // ignored
                }
            }
            // Thrown only after every delegate failed; other exceptions from a delegate pass
            // straight through.
            throw new ClassNotFoundException(className);
        }
    }

    /**
     * Lazily created, cached instance of one plugin class, so each plugin is created at most once
     * per reference.
     */
    private class PluginReferenceImpl<P> implements PluginReference<P> {

        private Class<P> pluginClass;
        private P instance;

        public PluginReferenceImpl(final Class<P> pluginClass) {
            this.pluginClass = pluginClass;
        }

        @Override
        public Class<P> getPluginClass() {
            return pluginClass;
        }

        @Override
        public synchronized P get() throws IllegalAccessException, InvocationTargetException, InstantiationException {
            // get is synchronized, so concurrent callers share one instance.
            if (this.instance == null) {
                final long t1 = System.currentTimeMillis();
                P p = null;
                for (final Constructor<?> constructor : pluginClass.getConstructors()) {
                    // Prefers a public constructor whose single parameter is exactly the
                    // application's runtime class; otherwise the public no-arg constructor is used
                    // and the application injected afterwards.
                    if (Arrays.equals(constructor.getParameterTypes(), new Class[]{getApplication().getClass()})) {
                        //noinspection unchecked
                        p = (P) constructor.newInstance(getApplication());
                        break;
                    }
                }
                if (p == null) {
                    // newInstance needs an accessible no-arg constructor; its reflective
                    // exceptions reach the caller of get.
                    p = pluginClass.newInstance();
                    injectApplication(p);
                }
                final long t2 = System.currentTimeMillis();
                if (t2 - t1 > 10)
                    logger.warn("** Slow instantiation    " + (t2 - t1) + "ms: " + pluginClass.getName());
                if (logger.isDebugEnabled()) {
                    logger.debug("Created plugin " + p);
                }
                // Assigned only after creation succeeded, so a get that throws leaves instance
                // null and the next call tries again.
                instance = p;
            }
            return instance;
        }

        @Override
        public synchronized boolean isInstantiated() {
            return instance != null;
        }

        @Override
        public String toString() {
            // Shows the class name until the plugin is created, then the instance's own toString.
            return "PluginReference{" + (instance == null ? pluginClass.getName() : instance) + '}';
        }
    }

    /**
     * Handle held by the manager's maps: the class is known without creating anything, get creates
     * or returns the instance, and isInstantiated reports whether it exists yet.
     */
    public interface PluginReference<P> {

        public Class<P> getPluginClass();

        public P get() throws IllegalAccessException, InvocationTargetException, InstantiationException;

        public boolean isInstantiated();

    }
}
