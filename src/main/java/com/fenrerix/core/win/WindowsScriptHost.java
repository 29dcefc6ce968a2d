/*
 * Runs Windows Script Host scripts as external processes and returns their output. The two shared
 * instances differ only in the host program they launch. Script text is first written to a
 * temporary UTF-16LE file and then run by the path-based method. That method builds the command
 * line, starts a watchdog thread when a timeout is set and reads the output to the end. It turns a
 * non-zero exit value or any failure into a ScriptException.
 */
package com.fenrerix.core.win;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsScriptHost {

    private static final Logger logger = LoggerFactory.getLogger(WindowsScriptHost.class);
    /**
     * Default timeout in seconds for the overload without one, read once at class load from the
     * WSH_TIMEOUT property. A non-integer value makes class initialization fail.
     */
    private static final int timeout = Integer.parseInt(System.getProperty("WSH_TIMEOUT", "120"));
    private static final WindowsScriptHost cScript = new WindowsScriptHost("cscript.exe");
    private static final WindowsScriptHost wScript = new WindowsScriptHost("wscript.exe");

    private final String executable;

    private WindowsScriptHost(final String executable) {
        this.executable = executable;
    }

    public static WindowsScriptHost getCScript() {
        return cScript;
    }

    public static WindowsScriptHost getWScript() {
        return wScript;
    }

    public String execute(final String script, final String extension, final int timeout, final String... args) throws ScriptException {
        try {
            // The caller's extension becomes the temp file's suffix, so the host sees the script
            // file type it expects.
            final Path tempFile = Files.createTempFile("temp_wsh_script", extension);
            try {
                try (final Writer pw = Files.newBufferedWriter(tempFile, StandardCharsets.UTF_16LE)) {
                    // the byte order mark tells the host that the file is Unicode
                    pw.write('\uFEFF');
                    pw.write(script);
                }
                return execute(tempFile, timeout, args);
            } finally {
                // Runs whether the script returned or threw, so the temp file is removed on both
                // paths.
                Files.deleteIfExists(tempFile);
            }
        } catch (final ScriptException se) {
            // Both handlers log the full script text. Failures other than ScriptException, such as
            // an I/O error writing the temp file, are wrapped with the original as cause.
            logger.error("Failed script:\n" + script);
            throw se;
        } catch (final Exception e) {
            logger.error("Failed script:\n" + script);
            final ScriptException se = new ScriptException("Failed to execute script: " + e);
            se.initCause(e);
            throw se;
        }
    }

    public String execute(final Path script, final String... args) throws ScriptException {
        return execute(script, timeout, args);
    }

    public String execute(final Path script, final int timeout, final String... args) throws ScriptException {
        if (logger.isDebugEnabled())
            logger.debug("Executing script " + script + " with " + executable + " and timeout " + timeout + " seconds.");
        String message = null;
        Thread timeoutWatchdog = null;
        try {
            final ProcessBuilder pb = new ProcessBuilder();
            pb.redirectErrorStream(true);
            final List<String> command = new ArrayList<>();
            command.add(executable);
            // A positive timeout is passed to the host as its //T: option and also starts the
            // watchdog below. Zero or less adds neither, so the process may run indefinitely.
            // Example: 120 gives "cscript.exe //T:120 <absolute path> args...".
            if (timeout > 0)
                command.add("//T:"+timeout);
            command.add(script.toAbsolutePath().toString());
            command.addAll(Arrays.asList(args));
            final Process process = pb.command(command).start();
            if (timeout > 0) {
                timeoutWatchdog = new Thread(() -> {
                    try {
                        // Waits 5 s past the host's own limit, e.g. 125 s for a timeout of 120, so
                        // only a process still running then is destroyed.
                        Thread.sleep((timeout+5L)*1000L); // give caller a bit time to catch the timeout exception...
                        logger.error("Timeout. Killing process " + process + " (" + script + ").");
                        process.destroy();
                    } catch (InterruptedException e) {
                        // ok
                    }
                }, "Script-Timeout-Watchdog-" + script);
                timeoutWatchdog.start();
            }
            final byte[] buf = new byte[4096];
            int chars;
            // Reads the merged stdout and stderr until the end of the stream. If the process
            // writes nothing, message stays null and null is returned.
            while ((chars = process.getInputStream().read(buf)) > 0) {
                if (message == null) {
                    message = new String(buf, 0, chars);
                } else
                    message += new String(buf, 0, chars);
            }
            if (logger.isDebugEnabled())
                logger.debug("Script output: " + message);
            try {
                // Waiting only after the output is drained keeps the child from blocking on a full
                // pipe.
                final int exitValue = process.waitFor();
                if (logger.isDebugEnabled())
                    logger.debug("Script " + script + " finished with exit value " + exitValue);
                if (exitValue != 0)
                    throw new ScriptException("Exit value for " + script + ": " + process.exitValue() + (message != null ? ", message=" + message : ""));
            } catch (InterruptedException e) {
                final ScriptException se = new ScriptException("Execution of script " + script + " was interrupted");
                se.initCause(e);
                throw se;
            }
        } catch (final ScriptException se) {
            throw se;
        } catch (final Exception e) {
            final ScriptException se = new ScriptException("Failed to execute script " + script + ": " + e);
            se.initCause(e);
            throw se;
        } finally {
            // Interrupting the watchdog on every exit path stops it from killing a process after
            // this call has returned.
            if (timeoutWatchdog != null)
                timeoutWatchdog.interrupt();
        }
        return message;
    }
}
