package com.fenrerix.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Runs a command with its {@code stderr} discarded and returns its {@code stdout}.
 */
final class LinuxCommand {

    /** How long to wait for a command to exit. */
    static final long TIMEOUT_SECONDS = 5;

    /**
     * Runs the given command and returns its trimmed {@code stdout}.
     *
     * @param command the command and its arguments
     * @return the command's standard output, trimmed
     * @throws IOException if the command cannot be run, times out, or exits with a non-zero status
     */
    static String run(String... command) throws IOException {
        final Process process = new ProcessBuilder(command)
                .redirectErrorStream(false)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        try {
            // stdout is read on a thread of its own during the timed wait, so the child never blocks
            // on a full pipe, and a child that hangs with its output open still times out.
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final Thread reader = Thread.ofVirtual().start(() -> {
                try {
                    process.getInputStream().transferTo(output);
                } catch (final IOException e) {
                    // the output ends with the process
                }
            });
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // The process is killed so that a hung command does not outlive this call.
                process.destroyForcibly();
                throw new IOException(command[0] + " timed out after " + TIMEOUT_SECONDS + "s");
            }
            if (process.exitValue() != 0) {
                throw new IOException(command[0] + " exited with " + process.exitValue());
            }
            reader.join();
            return output.toString().strip();
        } catch (final InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException(command[0] + " was interrupted", e);
        }
    }

}
