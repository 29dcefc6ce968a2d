package com.fenrerix.core;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

/**
 * Linux: directories follow the XDG conventions, and opening goes through xdg-open.
 */
public class OperatingSystemLinux extends GenericOperatingSystem {

    /**
     * Reads GNOME's {@code color-scheme} setting via {@code gsettings}.
     */
    private static final String[] GSETTINGS_COLOR_SCHEME = {"gsettings", "get", "org.gnome.desktop.interface", "color-scheme"};

    /**
     * Looks up environment variables by name. The package-private constructor lets another lookup
     * replace the process environment.
     */
    private final Function<String, String> environment;

    public OperatingSystemLinux() {
        this(XdgDirectories.ENVIRONMENT);
    }

    /**
     * @param environment the environment to resolve the XDG directories in.
     */
    OperatingSystemLinux(final Function<String, String> environment) {
        this.environment = environment;
    }

    @Override
    public Path getLocalApplicationSupportDirectory() {
        return XdgDirectories.getDataHome(environment)
                .resolve("beaTunes");
    }

    @Override
    public Path getUsersMusicDirectory() {
        return XdgDirectories.getUserDirectory(environment, "XDG_MUSIC_DIR", "Music");
    }

    @Override
    public Path getDesktopDirectory() {
        return XdgDirectories.getUserDirectory(environment, "XDG_DESKTOP_DIR", "Desktop");
    }

    @Override
    public void openWithExternalApplication(final URL url, final OperatingSystem.ExternalApplication selectedApplication) throws IOException {
        // selectedApplication is ignored here. xdg-open picks the desktop's default application.
        if (url == null) throw new FileNotFoundException("URL is null");
        // xdg-open hands the URL over to the desktop's URI-to-application mapping.
        runCommand("xdg-open", url.toString());
    }

    @Override
    public void showInFileBrowser(final Path path) throws IOException {
        if (path == null) throw new FileNotFoundException("File is null");
        if (Files.notExists(path)) throw new FileNotFoundException(path.toString());
        // try to open the parent
        final Path parent = path.toAbsolutePath().getParent();
        // Opens the containing folder, or the path itself when it has no parent. The command's
        // output is ignored.
        runCommand("xdg-open", (parent != null ? parent : path).toString());
    }

    @Override
    protected boolean moveToTrash(final Path file) {
        try {
            // gio follows the freedesktop.org trash specification.
            runCommand("gio", "trash", file.toAbsolutePath().toString());
            return true;
        } catch (IOException e) {
            return super.moveToTrash(file);
        }
    }

    @Override
    public String getSystemAppearance() {
        // GNOME wins. kdeglobals is only read when gsettings yields no preference.
        final String gnome = gnomeColorScheme();
        if (gnome != null)
            return gnome;
        final String kde = kdeColorScheme();
        if (kde != null)
            return kde;
        return UNKNOWN_APPEARANCE;
    }

    /**
     * GNOME keeps the appearance in {@code color-scheme}.
     *
     * @return the color scheme, e.g. {@code prefer-dark}, or null when it is {@code default} or cannot be read.
     */
    private String gnomeColorScheme() {
        try {
            final String scheme = runCommand(GSETTINGS_COLOR_SCHEME);
            // the value comes quoted, e.g. 'prefer-dark'; "default" means no preference.
            if (scheme == null || scheme.isBlank())
                return null;
            final String preference = scheme.strip().replace("'", "");
            // Returning null for "default" gives the KDE lookup a chance.
            return "default".equals(preference) ? null : preference;
        } catch (IOException e) {
            // no gsettings on this desktop, or nothing set - fall through
            return null;
        }
    }

    /**
     * KDE writes its choice to {@code kdeglobals}, e.g. {@code ColorScheme=BreezeDark}.
     *
     * @return the color scheme's name, or null when none is set or the file cannot be read.
     */
    private String kdeColorScheme() {
        final Path config = XdgDirectories.getConfigHome(environment).resolve("kdeglobals");
        if (!Files.isReadable(config))
            return null;
        try {
            // The first ColorScheme= line wins, whatever section it is in.
            for (final String line : Files.readAllLines(config)) {
                final String entry = line.strip();
                if (entry.startsWith("ColorScheme=")) {
                    final String scheme = entry.substring("ColorScheme=".length()).strip();
                    // An empty value counts as unset.
                    return scheme.isEmpty() ? null : scheme;
                }
            }
        } catch (IOException | RuntimeException e) {
            // a broken config file does not have to break the library; fall through
        }
        return null;
    }

    /**
     * Runs the given command and returns what it printed.
     *
     * @param command the command and its arguments
     * @return the command's standard output, trimmed
     * @throws IOException if the command cannot be run, times out, or exits with a non-zero status
     */
    private static String runCommand(final String... command) throws IOException {
        return LinuxCommand.run(command);
    }
}
