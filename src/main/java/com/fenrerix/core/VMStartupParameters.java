/*
 * Keeps three JVM memory settings (max heap, min heap, max direct memory) in fields shared by
 * every method, each held as a size without its flag, such as "640m". The constructor loads them
 * from a preferences node keyed by flag name, with defaults as fallback. read() replaces them with
 * the flags the running VM was started with, and matchesPreferences compares those against the
 * stored preferences. writePreferencesToConfigFile reloads the fields from preferences and calls
 * write, which on Windows stores only the max heap as a user environment variable and registry
 * value, and elsewhere stores full flags in a second preferences node.
 */
package com.fenrerix.core;

import com.fenrerix.core.win.Registry;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides simple access to read or write Java heap and direct memory size configuration.
 */
public class VMStartupParameters {

    private static final Logger logger = LoggerFactory.getLogger(VMStartupParameters.class);

    /**
     * Default nodes used by the no-argument constructor: settings are read from the first, and
     * launch flags are written to the second.
     */
    private static final Preferences appPreferences = Preferences.userRoot().node("/com/fenrerix/beatunes");
    private static final Preferences jvmOptionsPreferences = Preferences.userRoot().node("/com/fenrerix/beatunes/JVMOptions");

    private final Preferences preferences;
    private final Preferences configFilePreferences;
    private final String memoryEnvVarName;

    private final String defaultMemoryHeapMax;
    private final String defaultMemoryHeapMin;
    private final String defaultMemoryDirectMax;

    private String memoryHeapMax;
    private String memoryHeapMin;
    private String memoryDirectMax;

    /**
     * Each megabyte count becomes a string with an "m" suffix that is used when a key is missing,
     * so 640 becomes "640m". Keys are the flag names themselves, and the direct memory key keeps
     * its trailing "=".
     */
    public VMStartupParameters(final int minHeap, final int maxHeap, final int directMax, final Preferences preferences, final String memoryEnvVarName, final Preferences configFilePreferences) {
        this.memoryEnvVarName = memoryEnvVarName;
        this.preferences = preferences;
        defaultMemoryHeapMax = maxHeap + "m";
        defaultMemoryHeapMin = minHeap + "m";
        defaultMemoryDirectMax = directMax + "m";
        memoryHeapMax = preferences.get("-Xmx", defaultMemoryHeapMax);
        memoryHeapMin = preferences.get("-Xms", defaultMemoryHeapMin);
        memoryDirectMax = preferences.get("-XX:MaxDirectMemorySize=", defaultMemoryDirectMax);
        this.configFilePreferences = configFilePreferences;
    }

    public VMStartupParameters() {
        // Defaults are 92m min heap, 640m max heap and 2000m direct memory.
        this(92, 640, 2000, appPreferences, "BEATUNES_MEMORY", jvmOptionsPreferences);
    }

    public boolean matchesPreferences() throws IOException {
        // read memory params from VM
        read();
        // check if we run with defaults
        final String currentMaxHeapMemoryParam = preferences.get("-Xmx", null);
        // With no stored -Xmx, the values just read from the VM become the preferences, and the
        // result counts as a match.
        if (currentMaxHeapMemoryParam==null) {
            // no preferences set yet - write them
            writePreferences();
            return true;
        }
        // A flag missing from the VM launch leaves its field null, so that comparison is false
        // even when the preference holds the default.
        final boolean result = preferences.get("-Xmx", defaultMemoryHeapMax).equals(memoryHeapMax) &&
                preferences.get("-Xms", defaultMemoryHeapMin).equals(memoryHeapMin) &&
                preferences.get("-XX:MaxDirectMemorySize=", defaultMemoryDirectMax).equals(memoryDirectMax);
        if (!result && logger.isInfoEnabled()) logger.info("VM config does not equal preferences.");
        return result;
    }

    public void writePreferencesToConfigFile() throws IOException {
        // Reloading from preferences discards the values read from the VM. Defaults fill any gaps,
        // so none of the three is null when write runs.
        memoryHeapMax = preferences.get("-Xmx", defaultMemoryHeapMax);
        memoryHeapMin = preferences.get("-Xms", defaultMemoryHeapMin);
        memoryDirectMax = preferences.get("-XX:MaxDirectMemorySize=", defaultMemoryDirectMax);
        try {
            write();
            if (logger.isInfoEnabled()) logger.info("Successfully updated VM config.");
        } catch (IOException e) {
            // Logged and rethrown, so callers still see the failure.
            logger.error("Failed to update VM config.", e);
            throw e;
        }
    }

    public void writePreferences() {
        // (re-)write memory params in preferences
        if (memoryHeapMax!=null) preferences.put("-Xmx", memoryHeapMax);
        if (memoryHeapMin!=null) preferences.put("-Xms", memoryHeapMin);
        if (memoryDirectMax!=null) preferences.put("-XX:MaxDirectMemorySize=", memoryDirectMax);
    }

    public String getMemoryHeapMax() {
        return memoryHeapMax;
    }

    public int getMemoryHeapMaxInMegaBytes() {
        // -1 when the value is null, e.g. when read() found no -Xmx flag.
        return toMegaBytes(memoryHeapMax);
    }

    public void setMemoryHeapMax(final String memoryHeapMax) {
        // The setters reject null and update the preference at once. The launch configuration
        // changes only when write or writePreferencesToConfigFile runs.
        if (memoryHeapMax==null) throw new IllegalArgumentException("Must not be null");
        this.memoryHeapMax = memoryHeapMax;
        preferences.put("-Xmx", memoryHeapMax);
    }

    public String getMemoryHeapMin() {
        return memoryHeapMin;
    }

    public int getMemoryHeapMinInMegaBytes() {
        return toMegaBytes(memoryHeapMin);
    }

    public void setMemoryHeapMin(final String memoryHeapMin) {
        if (memoryHeapMin==null) throw new IllegalArgumentException("Must not be null");
        this.memoryHeapMin = memoryHeapMin;
        preferences.put("-Xms", memoryHeapMin);
    }

    public String getMemoryDirectMax() {
        return memoryDirectMax;
    }

    public void setMemoryDirectMax(final String memoryDirectMax) {
        if (memoryDirectMax==null) throw new IllegalArgumentException("Must not be null");
        this.memoryDirectMax = memoryDirectMax;
        preferences.put("-XX:MaxDirectMemorySize=", memoryDirectMax);
    }

    /**
     * Write memory params to the registry (Windows) or to the config file preferences (other systems).
     * @throws IOException
     */
    public void write() throws IOException {
        try {
            if (OperatingSystem.isWindows()) {
                if (memoryHeapMax != null) {
                    Process regProcess = null;
                    try {
                        // setx.exe stores the environment variable persistently for the user. Its
                        // value is a full flag such as "-Xmx640m". Min heap and direct memory are
                        // not written on Windows.
                        regProcess = new ProcessBuilder("setx.exe", memoryEnvVarName, "-Xmx" + memoryHeapMax).start();
                        // waitFor with a timeout returns without stopping the process. If setx is
                        // still running, exitValue throws, and the catch below destroys the
                        // process. A setx failure is only logged, and the registry writes still
                        // run.
                        regProcess.waitFor(5, TimeUnit.SECONDS);
                        if (logger.isDebugEnabled()) logger.debug("setx exited with " + regProcess.exitValue());
                    } catch (Exception e) {
                        logger.error("Failed to execute setx " + memoryEnvVarName + " \"" + "-Xmx" + memoryHeapMax + "\"", e);
                        if (regProcess!=null && regProcess.isAlive()) regProcess.destroy();
                        else if (regProcess!=null) logger.error("setx exited with " + regProcess.exitValue());
                    }
                    // write to both the 32-bit (512) and the 64-bit (256) registry view of HKEY_CURRENT_USER
                    try {
                        Registry.writeStringValue(-2147483647,
                                "Environment",
                                memoryEnvVarName,
                                "-Xmx" + memoryHeapMax, 512);
                        Registry.writeStringValue(-2147483647,
                                "Environment",
                                memoryEnvVarName,
                                "-Xmx" + memoryHeapMax, 256);
                    } catch (InvocationTargetException e) {
                        // Passes on the underlying cause instead of the wrapper.
                        throw new IOException("Failed to write to registry.", e.getTargetException());
                    }
                }
            } else {
                if (memoryHeapMin != null) {
                    // Unlike the primary preferences, these values carry their flag prefix, so
                    // each one is a complete argument such as "-Xms92m".
                    configFilePreferences.put("-Xms", "-Xms" + memoryHeapMin);
                }
                if (memoryHeapMax != null) {
                    configFilePreferences.put("-Xmx", "-Xmx" + memoryHeapMax);
                }
                if (memoryDirectMax != null) {
                    configFilePreferences.put("-XX:MaxDirectMemorySize=", "-XX:MaxDirectMemorySize=" + memoryDirectMax);
                }
                // Without the flush the entries may not be persisted. A BackingStoreException from
                // it surfaces as an IOException.
                configFilePreferences.flush();
            }
        } catch (IllegalAccessException | BackingStoreException e) {
            throw new IOException(e);
        }
    }

    /**
     * Read memory params from the VM.
     * @throws IOException
     */
    public void read() throws IOException {
        try {
            // Cleared first so that only flags actually present at launch are set.
            memoryHeapMin = null;
            memoryHeapMax = null;
            memoryDirectMax = null;
            final RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
            final List<String> arguments = runtimeMxBean.getInputArguments();
            // When a flag appears more than once, the last occurrence wins because each match
            // overwrites.
            for (final String argument : arguments) {
                final String trimmedArgument = argument.trim();
                // Strips the four-character flag, so "-Xmx640m" yields "640m". The direct memory
                // prefix is 24 characters long.
                if (trimmedArgument.startsWith("-Xms")) memoryHeapMin = trimmedArgument.substring(4);
                else if (trimmedArgument.startsWith("-Xmx")) memoryHeapMax = trimmedArgument.substring(4);
                else if (trimmedArgument.startsWith("-XX:MaxDirectMemorySize=")) memoryDirectMax = trimmedArgument.substring(24);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public String getMemoryConfiguration() {
        // Skips null settings and trims the trailing space, e.g. min 92m, max 640m and no direct
        // setting give "-Xms92m -Xmx640m".
        return (((memoryHeapMin)!=null?"-Xms" + memoryHeapMin + " ":"") +
                (memoryHeapMax!=null?"-Xmx" + memoryHeapMax + " ":"") +
                (memoryDirectMax!=null?"-XX:MaxDirectMemorySize=" + memoryDirectMax:"")).trim();
    }

    /**
     * Return the memory size in megabytes.
     * This is not 100 % accurate (truncated).
     * Null is returned as -1.
     *
     * @param s size
     * @return size in megabytes
     */
    private static int toMegaBytes(final String s) {
        if (s==null) return -1;
        // Shifting right by 20 divides by 1024*1024 and drops the remainder. "2g" gives 2048, and
        // "1500k" (1536000 bytes) gives 1.
        return (int)(parseSizeToBytes(s) >> 20);
    }

    private static long parseSizeToBytes(final String paramValue) {
        // Empty or null input is rejected. A non-numeric value leads to a NumberFormatException
        // from parseLong.
        if (paramValue==null || paramValue.isEmpty()) throw new IllegalArgumentException("Can't parse empty size: " + paramValue);
        // handle optional k, m, g indicators
        final String sanitizedParamValue = paramValue.trim().toLowerCase();
        // A value ending in a digit is taken as a plain byte count, so "1048576" is 1048576 bytes.
        if (Character.isDigit(sanitizedParamValue.charAt(sanitizedParamValue.length()-1))) return Long.parseLong(sanitizedParamValue);
        // now account for "m" or "g" or "k"
        final long number = Long.parseLong(sanitizedParamValue.substring(0, sanitizedParamValue.length()-1));
        if (sanitizedParamValue.charAt(sanitizedParamValue.length()-1)=='k') return (number << 10);
        else if (sanitizedParamValue.charAt(sanitizedParamValue.length()-1)=='m') return (number << 10) << 10;
        else if (sanitizedParamValue.charAt(sanitizedParamValue.length()-1)=='g') return ((number << 10) << 10) << 10;
        else if (sanitizedParamValue.charAt(sanitizedParamValue.length()-1)=='K') return (number << 10);
        else if (sanitizedParamValue.charAt(sanitizedParamValue.length()-1)=='M') return (number << 10) << 10;
        else if (sanitizedParamValue.charAt(sanitizedParamValue.length()-1)=='G') return ((number << 10) << 10) << 10;
        // Reached for any other trailing unit letter, such as "5t".
        throw new IllegalArgumentException("Failed to parse " + paramValue);
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    @Override
    public String toString() {
        // Produces, for example, VMStartupParameters{"-Xms92m -Xmx640m"}.
        final StringBuilder result = new StringBuilder()
                .append("VMStartupParameters").append("{")
                .append("\"").append(getMemoryConfiguration()).append("\"")
                .append("}");
        return result.toString();
    }

}
