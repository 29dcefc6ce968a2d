/*
 * Runs the Linux backend of OperatingSystem against the real environment and against
 * OperatingSystemLinux instances built on map-based environments. It covers user folder lookup,
 * trashing through gio, xdg-open calls and appearance detection. The trash tests work in a scratch
 * folder beside XDG_DATA_HOME. The xdg-open test reads only the log lines added during its own
 * run.
 */
package com.fenrerix.core;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Desktop;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OS layer on Linux. Surefire points XDG_DATA_HOME (gio's trash) and XDG_OPEN_LOG (the record
 * of stubs/xdg-open) into target/.
 */
class OperatingSystemTest {

    @TempDir
    Path tmp;

    private static Path dataHome() {
        return Path.of(System.getenv("XDG_DATA_HOME"));
    }

    /** A folder on the trash's volume, so gio trashes into XDG_DATA_HOME. */
    private static Path scratch() throws Exception {
        // The data home is created first so that its parent exists before the temporary folder is
        // made beside it.
        Files.createDirectories(dataHome());
        return Files.createTempDirectory(dataHome().getParent(), "os-test");
    }

    @Test
    void flagsOnLinux() {
        assertTrue(OperatingSystem.isLinux());
        assertFalse(OperatingSystem.isMac() || OperatingSystem.isWindows() || OperatingSystem.isHighSierraOrLater());
        // The expectation is true only when os.arch is exactly "amd64".
        assertEquals("amd64".equals(System.getProperty("os.arch")), OperatingSystem.is64Bit());
    }

    @Test
    void userFolders() {
        // the Linux backend is selected: application support lies in XDG_DATA_HOME
        assertEquals(dataHome(), OperatingSystem.getLocalApplicationSupportDirectory().getParent());
        assertTrue(OperatingSystem.getDesktopDirectory().isAbsolute());
        assertTrue(OperatingSystem.getUsersMusicDirectory().isAbsolute());
    }

    @Test
    void xdgFoldersFromEnvironmentThenUserDirsThenHome() throws Exception {
        final Path config = Files.createDirectories(tmp.resolve("config"));
        Files.writeString(config.resolve("user-dirs.dirs"),
                "# comment\nXDG_MUSIC_DIR=\"$HOME/Tunes\"\nXDG_DESKTOP_DIR=\"relative\"\n");
        final Map<String, String> env = Map.of("HOME", tmp.toString(), "XDG_CONFIG_HOME", config.toString(),
                "XDG_DATA_HOME", "relative/data");
        // The constructor takes an environment lookup, so a map can stand in for the process
        // environment.
        final OperatingSystemLinux linux = new OperatingSystemLinux(env::get);
        // "$HOME" in user-dirs.dirs is expanded to the HOME entry, which gives tmp/Tunes.
        assertEquals(tmp.resolve("Tunes"), linux.getUsersMusicDirectory());
        // The relative XDG_DESKTOP_DIR value in user-dirs.dirs is not used, so the result falls
        // back to HOME/Desktop.
        assertEquals(tmp.resolve("Desktop"), linux.getDesktopDirectory());
        // A relative XDG_DATA_HOME is likewise ignored in favour of HOME/.local/share.
        assertEquals(tmp.resolve(".local/share"), linux.getLocalApplicationSupportDirectory().getParent());
        final Map<String, String> desktopSet = Map.of("HOME", tmp.toString(), "XDG_CONFIG_HOME", config.toString(),
                "XDG_DESKTOP_DIR", "/srv/desk");
        // An absolute XDG_DESKTOP_DIR in the environment is taken as it stands.
        assertEquals(Path.of("/srv/desk"), new OperatingSystemLinux(desktopSet::get).getDesktopDirectory());
    }

    @Test
    void moveToTrash() throws Exception {
        // The nanoTime stamp keeps names unique in the trash, which outlives test runs.
        final Path file = Files.writeString(scratch().resolve("trashed-" + System.nanoTime() + ".txt"), "x");
        assertTrue(OperatingSystem.moveToTrashIfPossible(file));
        assertFalse(Files.exists(file));
        // gio moves the file into Trash/files under the data home and keeps its file name.
        assertTrue(Files.exists(dataHome().resolve("Trash/files").resolve(file.getFileName())));
        // Only the now empty scratch folder is deleted. The trashed file stays in the trash.
        Files.delete(file.getParent());
    }

    @Test
    void trashRejectsMissingAndGenericDeletes() throws Exception {
        assertThrows(FileNotFoundException.class, () -> OperatingSystem.moveToTrashIfPossible(tmp.resolve("missing")));
        // A null path is rejected in the same way as a missing file.
        assertThrows(FileNotFoundException.class, () -> OperatingSystem.moveToTrashIfPossible(null));
        // The rest runs only where Desktop cannot trash. There, the generic backend is expected to
        // report false.
        assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH));
        final Path folder = Files.createDirectories(tmp.resolve("folder/sub"));
        Files.writeString(folder.resolve("f"), "x");
        assertFalse(new GenericOperatingSystem().moveToTrashIfPossible(tmp.resolve("folder")));
        // Although it reports that nothing was trashed, the folder is gone with its subfolder and
        // file.
        assertFalse(Files.exists(tmp.resolve("folder")));
    }

    @Test
    void showInFileBrowserAndOpenRunXdgOpen() throws Exception {
        final Path log = Path.of(System.getenv("XDG_OPEN_LOG"));
        // The log may be missing or hold lines from earlier runs, so only lines added after this
        // count are compared.
        final int before = Files.exists(log) ? Files.readAllLines(log).size() : 0;
        final Path file = Files.writeString(tmp.resolve("shown.txt"), "x");
        OperatingSystem.showInFileBrowser(file);
        final URL url = URI.create("https://example.org/a?b=c").toURL();
        OperatingSystem.openWithExternalApplication(url, null);
        final List<String> lines = Files.readAllLines(log);
        // showInFileBrowser opens the containing folder rather than the file. The URL reaches
        // xdg-open unchanged.
        assertEquals(List.of(tmp.toAbsolutePath().toString(), url.toString()), lines.subList(before, lines.size()));
        // No external applications are listed for the URL on this backend.
        assertEquals(0, OperatingSystem.getExternalApplications(url).length);
        assertThrows(FileNotFoundException.class, () -> OperatingSystem.showInFileBrowser(tmp.resolve("missing")));
    }

    @Test
    void commandThatKeepsItsOutputOpenTimesOut() {
        // The command must fail with IOException well before sleep 30 ends.
        // assertTimeoutPreemptively aborts it after 20 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> assertThrows(IOException.class, () -> LinuxCommand.run("sleep", "30")));
    }

    @Test
    void appearanceAndRuntime() throws Exception {
        assertNotNull(OperatingSystem.getSystemAppearance());
        assertEquals("unknown", OperatingSystem.getJavaRuntimeSupportVersion());
        assertDoesNotThrow(() -> OperatingSystem.setThreadPriority(Thread.NORM_PRIORITY));
        // GNOME's default (or no gsettings) leaves the choice to KDE's kdeglobals
        final Map<String, String> env = Map.of("HOME", tmp.toString(), "XDG_CONFIG_HOME", tmp.toString());
        final OperatingSystemLinux linux = new OperatingSystemLinux(env::get);
        // With no kdeglobals file under the config folder, the appearance is unknown.
        assertEquals(GenericOperatingSystem.UNKNOWN_APPEARANCE, linux.getSystemAppearance());
        Files.writeString(tmp.resolve("kdeglobals"), "[General]\nColorScheme=\n");
        // An empty ColorScheme counts as unset.
        assertEquals(GenericOperatingSystem.UNKNOWN_APPEARANCE, linux.getSystemAppearance());
        Files.writeString(tmp.resolve("kdeglobals"), "[General]\nName=x\nColorScheme=BreezeDark\n");
        // The ColorScheme value under [General] is returned as it stands, and other keys are
        // passed over.
        assertEquals("BreezeDark", linux.getSystemAppearance());
    }
}
