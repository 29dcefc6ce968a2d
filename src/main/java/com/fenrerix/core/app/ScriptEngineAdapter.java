/*
 * Maps script engine language names to per-language adapters that turn a script file into a
 * plug-in object and supply icon URIs for it. getInstance looks up the adapter by the factory's
 * language name and stores that factory in it. createInstance(Path) then gets an engine from that
 * factory and passes it to the language-specific createInstance(engine, path). The ECMAScript
 * adapter returns the file's evaluated value, Groovy compiles the file to a class and instantiates
 * it, and Python and Ruby evaluate the file and then construct an object of the class named like
 * the file. The four adapters are singletons in a static map, so each holds the factory from its
 * latest getInstance call.
 */
package com.fenrerix.core.app;

import com.fenrerix.core.OperatingSystem;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter for an individual script engine, that provides some functionality, that would
 * otherwise have to be defined externally. So far, this comprises mainly methods for creating
 * instances of a script class.
 */
public abstract class ScriptEngineAdapter {
    
    /**
     * Keys must equal ScriptEngineFactory.getLanguageName() exactly, case included ("ruby" but
     * "Groovy"). The map is filled once by the static block below and only read afterwards.
     */
    private static Map<String, ScriptEngineAdapter> adapters = new HashMap<String, ScriptEngineAdapter>();

    private static final Logger logger = LoggerFactory.getLogger(ScriptEngineAdapter.class);

    /**
     * Stays null until getInstance assigns it, so getLanguageName and createInstance(Path) may
     * only be used on an adapter obtained through getInstance.
     */
    private ScriptEngineFactory scriptEngineFactory;
    
    static {
        // One shared instance per language; every lookup for the same language returns this same
        // object.
        adapters.put("ruby", new JRubyScriptEngineAdapter());
        adapters.put("python", new JythonScriptEngineAdapter());
        adapters.put("Groovy", new GroovyScriptEngineAdapter());
        adapters.put("ECMAScript", new JavaScriptEngineAdapter());
    }
    
    /**
     * Base name of the icon files, set by each subclass constructor and combined with a size
     * suffix in buildIconURI.
     */
    private String iconName;
    
    protected ScriptEngineAdapter() {
    }
    
    public String getLanguageName() {
        return scriptEngineFactory.getLanguageName();
    }

    protected ScriptEngineFactory getScriptEngineFactory() {
        return scriptEngineFactory;
    }
    
    protected void setIconName(final String iconName) {
        this.iconName = iconName;
    }

    /**
     * The file name is set in engine scope before eval so the engine can name the file in error
     * reports; try-with-resources closes the reader even if eval throws.
     */
    protected Object evalFile(final ScriptEngine engine, final Path path) throws IOException, ScriptException {
        try (Reader reader=Files.newBufferedReader(path)) {
            engine.getContext().setAttribute(ScriptEngine.FILENAME, path.toString(), ScriptContext.ENGINE_SCOPE);
            return engine.eval(reader);
        }
    }

    public Object createInstance(Path path) throws IOException, ScriptException, InvocationTargetException, IllegalAccessException, InstantiationException {
        // Delegates to the language-specific overload with whatever engine the stored factory
        // hands out.
        return createInstance(getScriptEngineFactory().getScriptEngine(), path);
    }

    public abstract Object createInstance(ScriptEngine engine, Path path) throws
            ScriptException, IOException, InvocationTargetException,
            IllegalAccessException, InstantiationException;

    /**
     * 32 and 128 are the pixel sizes appended to the icon name, e.g. "groovy_32" and "groovy_128".
     */
    public URI getSmallIcon() {
        return buildIconURI(iconName, 32);
    }

    public URI getLargeIcon() {
        return buildIconURI(iconName, 128);
    }

    private static URI buildIconURI(String iconName, int size) {
        try {
            if (OperatingSystem.isMac()) {
                String imageName = iconName + "_" + size;
                Image image = Toolkit.getDefaultToolkit().getImage("NSImage://" + imageName);
                // an image with negative height counts as not found
                if (image != null && image.getHeight(null) < 0) {
                    image = null;
                }
                if (image != null) {
                    return new URI("NSImage://" + imageName);
                }
            }
            return new URI("/com/fenrerix/core/app/" + iconName + "_" + size +".png");
        } catch (URISyntaxException e) {
            logger.error(e.toString(), e);
        }
        return null;
    }
    
    /**
     * Retrieve an instance appropriate for the language of the given factory.
     * @param factory script engine factory
     * @return script engine adapter, or null, if no adapter was found
     */
    synchronized public static ScriptEngineAdapter getInstance(final ScriptEngineFactory factory) {
        // An unknown language name yields null, and the map is left unchanged.
        final ScriptEngineAdapter adapter = adapters.get(factory.getLanguageName());
        if (adapter != null) {
            // This mutates the shared singleton; synchronized serializes lookups, but an earlier
            // caller still holding the adapter will see the factory from the latest call.
            adapter.scriptEngineFactory = factory;
        }
        return adapter;
    }
    
    private static class JavaScriptEngineAdapter extends ScriptEngineAdapter {

        private JavaScriptEngineAdapter() {
            super();
            setIconName("javascript");
        }

        @Override
        public Object createInstance(final ScriptEngine engine, final Path path) throws IOException, ScriptException,
                                                                                         InvocationTargetException,
                                                                                         IllegalAccessException {
            // The value of the script's last expression is returned as the plug-in instance, and
            // it may be null.
            return evalFile(engine, path);
        }
    }

    private static class GroovyScriptEngineAdapter extends ScriptEngineAdapter {

        private GroovyScriptEngineAdapter() {
            super();
            setIconName("groovy");
        }

        @Override
        protected Object evalFile(final ScriptEngine engine, final Path path) throws FileNotFoundException, ScriptException {
            // Checked up front so a missing file surfaces as FileNotFoundException rather than as
            // a reflective failure.
            if (Files.notExists(path)) {
                throw new FileNotFoundException(path.toString());
            }
            try {
                final Object classLoader = engine.getClass().getDeclaredMethod("getClassLoader").invoke(engine);
                return classLoader.getClass().getDeclaredMethod("parseClass", File.class).invoke(classLoader, path.toFile());
            } catch (IllegalAccessException | NoSuchMethodException e) {
                final ScriptException scriptException = new ScriptException("Failed to create Java class for Groovy file " + path);
                scriptException.initCause(e);
                throw scriptException;
            } catch (InvocationTargetException e) {
                final Throwable cause = e.getCause();
                if (cause instanceof ScriptException) {
                    throw (ScriptException) e.getTargetException();
                } else {
                    throw createScriptException(cause, path);
                }
            }
        }

        private static ScriptException createScriptException(final Throwable target, final Path path) {
            final String beaTletFileAbsolutePath = path.toString();
            String message = "";
            int lineNumber = -1;
            int columnNumber = -1;

            message = target.toString();

            final String targetMessage = target.getMessage();
            if (targetMessage != null && !targetMessage.isEmpty()) {
                final String[] errorLines = targetMessage.split("[\n\r]");
                // The path is quoted so characters such as dots or backslashes in it match
                // literally.
                final Pattern messageLine = Pattern.compile(Pattern.quote(beaTletFileAbsolutePath) + ": (\\d+): (.*)");
                final Pattern locationLine = Pattern.compile(" @ line (\\d+), column (\\d+)\\.");
                for (String errorLine : errorLines) {
                    final Matcher messageLineMatcher = messageLine.matcher(errorLine);
                    if (messageLineMatcher.matches()) {
                        lineNumber = new Integer(messageLineMatcher.group(1));
                        message = messageLineMatcher.group(2);
                        break;
                    }
                }
                for (String errorLine : errorLines) {
                    final Matcher locationLineMatcher = locationLine.matcher(errorLine);
                    if (locationLineMatcher.matches()) {
                        columnNumber = new Integer(locationLineMatcher.group(2));
                        break;
                    }
                }
            }
            final ScriptException scriptException = new ScriptException(message, beaTletFileAbsolutePath, lineNumber,
                                                                        columnNumber);
            scriptException.initCause(target);
            return scriptException;
        }

        @Override
        public Object createInstance(final ScriptEngine engine, final Path path) throws IOException, ScriptException,
                                                                                         InvocationTargetException,
                                                                                         IllegalAccessException,
                                                                                         InstantiationException {
            // evalFile here returns the parsed Class, and newInstance requires an accessible
            // no-argument constructor.
            return ((Class) evalFile(engine, path)).newInstance();
        }
    }

    private static class JythonScriptEngineAdapter extends ScriptEngineAdapter {

        private JythonScriptEngineAdapter() {
            super();
            setIconName("jython");
        }

        @Override
        public Object createInstance(final ScriptEngine engine, Path path) throws IOException, ScriptException,
                InvocationTargetException, IllegalAccessException {
            // Evaluating the file defines the class in the engine; then a constructor call is
            // evaluated, e.g. "MyPlugin.py" leads to eval of "MyPlugin()". The file name must
            // contain a dot.
            evalFile(engine, path);
            final String filename = path.getFileName().toString();
            final String className = filename.substring(0, filename.lastIndexOf('.'));
            return engine.eval(className + "()");
        }
    }

    private static class JRubyScriptEngineAdapter extends ScriptEngineAdapter {

        private JRubyScriptEngineAdapter() {
            super();
            setIconName("jruby");
        }
        
        @Override
        public Object createInstance(final ScriptEngine engine, final Path path) throws
                                                                                 IOException,
                                                                                 ScriptException {
            try {
                evalFile(engine, path);
                final String fileName = path.getFileName().toString();
                final String className = fileName.substring(0, fileName.lastIndexOf('.'));
                // Same naming rule as for Python: "MyPlugin.rb" leads to eval of "MyPlugin.new",
                // so the class must be named exactly like the file.
                return engine.eval(className + ".new");
            } catch (final ScriptException e) {
                // rethrow, but modify for better compiler feedback
                int lineNumber = -1;
                String errorMessage = e.getMessage();
                // The message and line are taken from the cause's own cause; without that second
                // level, or without stack frames, lineNumber stays -1 and the original exception
                // is rethrown unchanged.
                if (e.getCause() != null && e.getCause().getCause() != null) {
                    final Throwable cause = e.getCause().getCause();
                    errorMessage = cause.getMessage();
                    // the first stack frame of the nested cause carries the script line number
                    final StackTraceElement[] stackTrace = cause.getStackTrace();
                    if (stackTrace.length > 0) {
                        lineNumber = stackTrace[0].getLineNumber();
                    }
                }
                if (lineNumber == -1) {
                    throw e;
                } else {
                    final ScriptException scriptException =
                            new ScriptException(errorMessage, path.toString(), lineNumber);
                    scriptException.initCause(e.getCause());
                    throw scriptException;
                }
            }
        }
    }
    
}
