/*
 * Resolves XDG base and user directories through a passed-in environment lookup, such as
 * ENVIRONMENT or a test map. A base home uses its variable when that holds an absolute path, and
 * otherwise HOME joined with a fixed relative path. A user directory tries its variable, then the
 * user-dirs.dirs file under the config home, then the home fallback. HOME itself gives way to the
 * user.home property when it is unset, blank or not absolute.
 */
package com.fenrerix.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Resolves user directories from the XDG Base Directory conventions used by most Linux desktop programs.
 */
public final class XdgDirectories {

    public static final Function<String, String> ENVIRONMENT = System::getenv;

    private XdgDirectories() {
    }

    public static Path getConfigHome(final Function<String, String> env) {
        return resolveHome(env, "XDG_CONFIG_HOME", ".config");
    }

    public static Path getDataHome(final Function<String, String> env) {
        return resolveHome(env, "XDG_DATA_HOME", ".local/share");
    }

    public static Path getCacheHome(final Function<String, String> env) {
        return resolveHome(env, "XDG_CACHE_HOME", ".cache");
    }

    public static Path getStateHome(final Function<String, String> env) {
        return resolveHome(env, "XDG_STATE_HOME", ".local/state");
    }

    public static Path getUserDirectory(final Function<String, String> env, final String key, final String relativeHomeFallback) {
        final String environmentValue = env.apply(key);
        // Blank or relative values are ignored, so a variable such as XDG_MUSIC_DIR=Music falls
        // through to the file and then to the fallback.
        if (isAbsolutePath(environmentValue)) {
            return Paths.get(environmentValue);
        }

        final String configuredValue = readUserDirs(env).get(key);
        if (isAbsolutePath(configuredValue)) {
            return Paths.get(configuredValue);
        }

        return homeDirectory(env).resolve(relativeHomeFallback);
    }

    static Map<String, String> readUserDirs(final Function<String, String> env) {
        final Path userDirsFile = getConfigHome(env).resolve("user-dirs.dirs");
        // A missing or unreadable file, or a failure while reading it, gives an empty map, which
        // sends the lookup to the home fallback.
        if (!Files.isReadable(userDirsFile)) {
            return Map.of();
        }
        try {
            return parseUserDirs(Files.readAllLines(userDirsFile, StandardCharsets.UTF_8), env);
        } catch (IOException | RuntimeException e) {
            return Map.of();
        }
    }

    /**
     * For the line XDG_MUSIC_DIR="$HOME/Music" with HOME=/home/u, the key XDG_MUSIC_DIR gets
     * /home/u/Music. When a key repeats, the later line wins. A value that is still relative after
     * substitution is kept here, but getUserDirectory rejects it.
     */
    static Map<String, String> parseUserDirs(final List<String> lines, final Function<String, String> env) {
        final Map<String, String> result = new HashMap<>();
        final String home = homeValue(env);
        for (final String rawLine : lines) {
            final String line = rawLine.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            final int separator = line.indexOf('=');
            // Skips lines with no '=' and lines that begin with '='.
            if (separator <= 0) {
                continue;
            }
            final String key = line.substring(0, separator).strip();
            if (!key.startsWith("XDG_")) {
                continue;
            }
            String value = line.substring(separator + 1).strip();
            // The length guard keeps a lone quote character from being sliced. Quotes are removed
            // only when both ends match.
            if (value.length() >= 2 && ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'")))) {
                value = value.substring(1, value.length() - 1);
            }
            value = value.replace("${HOME}", home).replace("$HOME", home);
            // A value that is empty after unquoting, such as "", is left out.
            if (!value.isEmpty()) {
                result.put(key, value);
            }
        }
        return result;
    }

    private static Path resolveHome(final Function<String, String> env, final String key, final String relativeHomeFallback) {
        final String value = env.apply(key);
        return isAbsolutePath(value)
                ? Paths.get(value)
                : homeDirectory(env).resolve(relativeHomeFallback);
    }

    private static boolean isAbsolutePath(final String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        // A leading slash counts as absolute even where the platform's Paths would not treat it
        // so.
        if (value.startsWith("/")) {
            return true;
        }
        try {
            // Text that the platform cannot parse as a path counts as not absolute instead of
            // throwing.
            return Paths.get(value).isAbsolute();
        } catch (InvalidPathException e) {
            return false;
        }
    }

    private static Path homeDirectory(final Function<String, String> env) {
        return Paths.get(homeValue(env));
    }

    private static String homeValue(final Function<String, String> env) {
        final String home = env.apply("HOME");
        return isAbsolutePath(home) ? home : System.getProperty("user.home");
    }
}
