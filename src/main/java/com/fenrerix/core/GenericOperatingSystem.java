/*
 * Fallback OperatingSystemSPI that relies only on the JDK: its directories are built from the
 * user.home property, and opening, trashing and showing files go through java.awt.Desktop wherever
 * that action is supported. The remaining queries return fixed defaults. moveToTrashIfPossible
 * calls the protected moveToTrash hook first and deletes the file when the hook fails, so
 * subclasses such as OperatingSystemLinux override only the hook.
 */
package com.fenrerix.core;

import java.awt.Desktop;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class GenericOperatingSystem implements OperatingSystemSPI {

    /**
     * Returned whenever no appearance can be determined; OperatingSystemLinux also falls back to
     * it after its own lookups fail.
     */
    public static final String UNKNOWN_APPEARANCE = "Unknown";

    @Override
    public String getJavaRuntimeSupportVersion() {
        return "unknown";
    }

    @Override
    public Path getLocalApplicationSupportDirectory() {
        // The home directory itself, with no application subfolder below it.
        return userHomeDirectory();
    }

    @Override
    public Path getUsersMusicDirectory() {
        // For example, a home of /home/user gives /home/user/Music; whether that folder exists is
        // not checked.
        return userHomeDirectory().resolve("Music");
    }

    @Override
    public Path getDesktopDirectory() {
        return userHomeDirectory().resolve("Desktop");
    }

    @Override
    public void openWithExternalApplication(URL url, OperatingSystem.ExternalApplication selectedApplication) throws IOException {
        if (url == null) throw new FileNotFoundException("URL is null");
        // Checking isDesktopSupported first keeps getDesktop from being called on a headless
        // system, where it throws; selectedApplication is not used here.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(url.toURI());
            } catch (URISyntaxException e) {
                // A URL that is not a valid URI, for example one containing a raw space, is
                // reported as an IOException, as the signature declares.
                throw new IOException(e.toString(), e);
            }
        } else {
            throw new UnsupportedOperationException("Opening " + url + " is not supported on " + System.getProperty("os.name"));
        }
    }

    @Override
    public boolean moveToTrashIfPossible(Path file) throws IOException {
        if (file == null) throw new FileNotFoundException("File is null");
        // A missing file is reported before any trash or delete attempt is made.
        if (Files.notExists(file)) throw new FileNotFoundException(file.toString());
        if (moveToTrash(file)) return true;
        // The trash was unavailable or refused the file, so it is deleted permanently; returning
        // false tells the caller the file cannot be restored.
        FileUtilities.deleteRecursively(file);
        return false;
    }

    /**
     * Moves the file to the trash through java.awt.Desktop, where it supports that.
     *
     * @return true, if the file went to the trash
     */
    protected boolean moveToTrash(Path file) {
        // The short-circuit order matters: moveToTrash is only called when the action is
        // supported, and its false result means the file stayed in place.
        return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)
                && Desktop.getDesktop().moveToTrash(file.toFile());
    }

    @Override
    public OperatingSystem.ExternalApplication[] getExternalApplications(URL url) {
        // An empty array rather than null, so callers can iterate without a check.
        return new OperatingSystem.ExternalApplication[0];
    }

    @Override
    public void setThreadPriority(int priority1to10) {
        // nothing
    }

    @Override
    public String getSystemAppearance() {
        return UNKNOWN_APPEARANCE;
    }

    @Override
    public void showInFileBrowser(Path path) throws IOException {
        if (path == null) throw new FileNotFoundException("File is null");
        if (Files.notExists(path)) throw new FileNotFoundException(path.toString());
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            // try to open the parent
            Path parent = path.toAbsolutePath().getParent();
            // Opens the containing folder rather than selecting the file, for example /music/a.mp3
            // opens /music; a path with no parent, such as a root, opens itself.
            Desktop.getDesktop().open((parent != null ? parent : path).toFile());
        } else {
            throw new UnsupportedOperationException("Showing " + path + " in a file browser is not supported on " + System.getProperty("os.name"));
        }
    }

    private static Path userHomeDirectory() {
        return Paths.get(System.getProperty("user.home"));
    }
}
