package com.fenrerix.core;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;

/**
 * Loads a native library from beside the code of an anchor class, or else from the
 * {@code java.library.path}.
 */
public final class NativeLibraryLoader {

    private NativeLibraryLoader() {
    }

    /**
     * Loads the platform's file for the named library ({@link System#mapLibraryName(String)}) from
     * the folder of the anchor class's jar, or from its class folder; falls back to
     * {@link System#loadLibrary(String)}. Loading the same library twice is harmless.
     *
     * @param name library name without prefix or suffix, e.g. {@code core}
     * @param anchor class whose code source is searched first
     * @throws UnsatisfiedLinkError if the library cannot be loaded
     */
    public static void loadLibrary(final String name, final Class<?> anchor) {
        final Path file = besideCodeSource(anchor, System.mapLibraryName(name));
        if (file != null) System.load(file.toString());
        else System.loadLibrary(name);
    }

    private static Path besideCodeSource(final Class<?> anchor, final String fileName) {
        final CodeSource source = anchor.getProtectionDomain().getCodeSource();
        if (source == null || source.getLocation() == null) return null;
        try {
            Path location = Path.of(source.getLocation().toURI()).toAbsolutePath();
            // a jar's library lies in the jar's folder
            if (Files.isRegularFile(location)) location = location.getParent();
            final Path file = location == null ? null : location.resolve(fileName);
            return file != null && Files.isRegularFile(file) ? file : null;
        } catch (URISyntaxException | RuntimeException e) {
            return null;
        }
    }
}
