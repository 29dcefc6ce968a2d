/*
 * Scans one directory for script files whose extension belongs to an installed script engine and
 * turns each into a RuntimePluginDescriptor handed to the PluginManager. For each file, the engine
 * factories claiming its extension are found, and the first factory's ScriptEngineAdapter creates
 * the plug-in object. That object is then injected, wrapped in a PluginReference and registered if
 * its version fits. Each file's failure is caught, stored per path and written into that file's
 * descriptor, so one broken script does not stop the others. Descriptors of failed files are still
 * passed to the manager, disabled.
 */
package com.fenrerix.core.app;

import com.fenrerix.core.FileUtilities;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads plug-ins that are written in a scripting language.
 */
public class ScriptPluginLoader<A extends ApplicationComponent> {

    private static final Logger logger = LoggerFactory.getLogger(ScriptPluginLoader.class);

    private PluginManager<A> pluginManager;
    /**
     * Holds only the failures of the latest load call, keyed by the path as listed from the
     * directory (not made absolute), so lookups must use that same form.
     */
    private Map<Path, Exception> loadExceptions = new HashMap<>();

    public ScriptPluginLoader(final PluginManager<A> pluginManager) {
        this.pluginManager = pluginManager;
    }

    public Exception getLoadException(final Path path) {
        return loadExceptions.get(path);
    }

    public Collection<Exception> getLoadExceptions() {
        // Returns a live view of the map values, which changes with the next load.
        return loadExceptions.values();
    }

    public void load(final Path directory, final ClassLoader classLoader) throws IOException {
        loadExceptions.clear();
        final ScriptEngineManager scriptEngineManager = new ScriptEngineManager(classLoader);
        // Flattens the extension lists of all factories into one list, mutated in place by reduce;
        // the set built next removes duplicates.
        final List<String> allExtensionsFromCurrentlyInstalledEngines = scriptEngineManager.getEngineFactories()
                .stream()
                .map(ScriptEngineFactory::getExtensions)
                .reduce(new ArrayList<>(), (accumulator, item) -> {
                    accumulator.addAll(item);
                    return accumulator;
                });
        final Set<String> extensions = new HashSet<>(allExtensionsFromCurrentlyInstalledEngines);
        if (logger.isInfoEnabled()) logger.info("ScriptEngines: " + scriptEngineManager.getEngineFactories());
        if (logger.isInfoEnabled()) logger.info("Extensions supported by all installed ScriptEngines: " + extensions);

        // Lists only the directory's direct entries, without recursion; try-with-resources closes
        // the directory stream.
        try (final Stream<Path> files = Files.list(directory)) {
            files
                 .filter(file -> extensions.contains(FileUtilities.getExtensionWithoutDot(file)))
                 .map(file -> {
                     final ScriptEngineAdapter scriptEngineAdapter;
                     final String extension = FileUtilities.getExtensionWithoutDot(file).toLowerCase();
                     final List<ScriptEngineFactory> factories = scriptEngineManager.getEngineFactories()
                             .stream()
                             .filter(factory -> factory.getExtensions().contains(extension))
                             .collect(Collectors.toList());
                     // An empty result leaves the adapter null, which loadPlugin records as a load
                     // failure instead of skipping the file.
                     if (factories.isEmpty()) {
                         scriptEngineAdapter = null;
                     } else if (factories.size() == 1) {
                         scriptEngineAdapter = getAdapter(factories.get(0));
                     } else {
                         logger.warn("Found multiple ScriptEngineFactories for " + file);
                         // When several factories claim the extension, the first in the manager's
                         // order is used.
                         scriptEngineAdapter = getAdapter(factories.get(0));
                     }
                     return loadPlugin(file, scriptEngineAdapter);
                 })
                 .forEach(pluginManager::registerRuntimePluginDescriptor);
        }
    }

    /**
     * Returns the adapter specific to the given <code>ScriptEngineFactory</code>, or <code>null</code>, if none
     * exists.
     * @param factory factory
     * @return adapter or <code>null</code>
     */
    private static ScriptEngineAdapter getAdapter(final ScriptEngineFactory factory) {
        // Languages without an adapter in ScriptEngineAdapter's map give null here.
        final ScriptEngineAdapter adapter = ScriptEngineAdapter.getInstance(factory);
        if (adapter == null) {
            logger.debug("Failed to find ScriptEngineAdapter for factory "+factory);
        }
        return adapter;
    }
    
    private RuntimePluginDescriptor loadPlugin(final Path path, final ScriptEngineAdapter scriptEngineAdapter) {
        // Name, URLs and id are filled before anything can fail, so even a failed descriptor shows
        // which file it came from.
        RuntimePluginDescriptor pluginDescriptor = new RuntimePluginDescriptor();
        try {
            final Path absoluteFile = path.toAbsolutePath();
            if (logger.isInfoEnabled()) logger.info("Loading beaTlet " + absoluteFile);
            pluginDescriptor.setName(absoluteFile.getFileName().toString());
            pluginDescriptor.setLocalBundleURL(absoluteFile.toUri().toURL());
            pluginDescriptor.setURL(absoluteFile.toUri().toURL());
            pluginDescriptor.setId(absoluteFile.getFileName().toString());
            if (scriptEngineAdapter == null) {
                // A missing adapter is turned into a ScriptException so it is recorded like any
                // other load failure.
                throw new ScriptException("Failed to find ScriptEngineAdapter for " + path);
            }
            // Default description and icons, kept unless the instance supplies its own descriptor.
            pluginDescriptor.setDescription(scriptEngineAdapter.getLanguageName() + " beaTlet");
            pluginDescriptor.setSmallIcon(scriptEngineAdapter.getSmallIcon());
            pluginDescriptor.setLargeIcon(scriptEngineAdapter.getLargeIcon());

            // Running the script can throw ScriptException and reflective exceptions, all caught
            // at the end of this method.
            final Object instance = scriptEngineAdapter.createInstance(absoluteFile);
            if (instance != null) {
                final ClassLoader cl = instance.getClass().getClassLoader();
                // The instance's class loader is given to the manager before injection.
                pluginManager.addClassLoader(cl);
                pluginManager.injectApplication(instance);
                // if the plug-in also implements Plugin, we use that description instead
                if (instance instanceof Plugin) {
                    final Plugin plugin = (Plugin)instance;
                    final PluginDescriptor pluginDescriptorFromInstance = plugin.getPluginDescriptor();
                    if (logger.isDebugEnabled()) logger.debug("beaTlet " + absoluteFile.getFileName().toString() + " implements " + Plugin.class.getName() +": " + pluginDescriptorFromInstance);
                    // The replacement keeps the instance's fields but always takes URL and id from
                    // the file, so the id is the file name either way.
                    final RuntimePluginDescriptor runtimePluginDescriptor = new RuntimePluginDescriptor(pluginDescriptorFromInstance);
                    pluginDescriptor = runtimePluginDescriptor;
                    runtimePluginDescriptor.setLocalBundleURL(absoluteFile.toUri().toURL());
                    runtimePluginDescriptor.setURL(absoluteFile.toUri().toURL());
                    runtimePluginDescriptor.setId(absoluteFile.getFileName().toString());
                    // set values, if missing
                    if (runtimePluginDescriptor.getName() == null) {
                        runtimePluginDescriptor.setName(absoluteFile.getFileName().toString());
                    }
                    if (runtimePluginDescriptor.getSmallIcon() == null) {
                        runtimePluginDescriptor.setSmallIcon(scriptEngineAdapter.getSmallIcon());
                    }
                    if (runtimePluginDescriptor.getLargeIcon() == null) {
                        runtimePluginDescriptor.setLargeIcon(scriptEngineAdapter.getLargeIcon());
                    }
                }
            } else {
                logger.warn("beaTlet " + absoluteFile + " was loaded, but no instance was created.");
            }

            //
            // wrap instance in PluginReference
            //
            final PluginManager.PluginReference pluginReference = instance == null ? null : new PluginManager.PluginReference() {

                @Override
                public Class getPluginClass() {
                    return instance.getClass();
                }

                @Override
                public Object get() throws IllegalAccessException, InvocationTargetException, InstantiationException {
                    return instance;
                }

                @Override
                public boolean isInstantiated() {
                    return true;
                }

            };
            if (pluginReference != null) {
                pluginDescriptor.addPlugin(pluginReference);
            }

            //
            // Set it enabled when current ApplicationVersion fits version specified in descriptor
            //
            pluginDescriptor.setLoaded(true);
            // Enabled only if the manager finds the version suitable, and only an enabled
            // descriptor with an instance is registered as a plugin.
            pluginDescriptor.setEnabled(pluginManager.isSuitableForCurrentApplicationVersion(pluginDescriptor));
            //
            // if enabled, register now!
            //
            if (pluginDescriptor.isEnabled() && pluginReference != null) {
                pluginManager.registerPlugin(pluginReference);
            }

        } catch (ScriptException e) {
            recordLoadFailure(e, path, pluginDescriptor);
            logger.error("Failed to load beaTlet. " + e.getMessage(), e);
        } catch (Exception e) {
            recordLoadFailure(e, path, pluginDescriptor);
            logger.error("Failed to load beaTlet " + path, e);
        }
        return pluginDescriptor;
    }

    /**
     * Disables the descriptor and stores the full stack trace as its change notes so the failure
     * can be shown. Depending on where loading stopped, the descriptor may already be the
     * replacement built from the instance.
     */
    private void recordLoadFailure(final Exception e, final Path path, final RuntimePluginDescriptor pluginDescriptor) {
        loadExceptions.put(path, e);
        pluginDescriptor.setEnabled(false);
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        printWriter.flush();
        pluginDescriptor.setChangeNotes(stringWriter.toString());
        // The Python and Ruby adapters evaluate a class named after the file, so a "NameError:"
        // message gets a naming hint prefixed to the trace.
        if (e.getMessage() != null && e.getMessage().startsWith("NameError:")) {
            logger.error("The beaTlet class defined in a script file must have the same name as the file.");
            pluginDescriptor.setChangeNotes("The beaTlet class defined in a script file must have the same name as the file.\n"+stringWriter.toString());
        }
    }
}
