package com.fenrerix.core;

import com.fenrerix.core.osx.Appearance;
import com.fenrerix.core.osx.OSXIntegration;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * Created reflectively by OperatingSystem through the implicit public no-argument constructor.
 */
public final class OperatingSystemOSX implements OperatingSystemSPI {

    /**
     * Stays "unknown" until LazyNativeLoader is initialized, and after it if the plist cannot be
     * read.
     */
    private static String javaRuntimeVersion = "unknown";

    static {
        // Initializes the AWT toolkit when this class loads, before LazyNativeLoader can run.
        Toolkit.getDefaultToolkit();
    }

    /**
     * Holder idiom: the native library and plist are loaded on the first ensureLoaded(). JVM class
     * initialization makes that happen once and thread-safely.
     */
    private static class LazyNativeLoader {

        static {
            // load core-osx library
            NativeLibraryLoader.loadLibrary("core-osx", OSXIntegration.class);
            try {
                final PList plist = new PList(Paths.get("/System/Library/Frameworks/JavaVM.framework/Frameworks/JavaRuntimeSupport.framework/Resources/version.plist"));
                final Object version = ((Map<?, ?>) plist.parse()).get("CFBundleVersion");
                // Any CFBundleVersion that is not a String, or a read error, leaves "unknown".
                if (version instanceof String) javaRuntimeVersion = (String)version;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        static void ensureLoaded() {
            // empty
        }
    }

    /**
     * com.apple.eio.FileManager is reached only by reflection. Where that class is absent,
     * available is false and nothing fails at load.
     */
    private static class FileManager {

        private static final boolean available;
        private static Class<?> fileManagerClass = null;

        static {
            // Here's to make sure this works on non-macOS platforms ...
            try {
                fileManagerClass = Class.forName("com.apple.eio.FileManager");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            available = fileManagerClass != null;
        }

        public static boolean isAvailable() {
            return available;
        }

        /**
         * Runtime exceptions from the target are rethrown unchanged and any other target exception
         * is cast to FileNotFoundException. Reflection failures become an Error.
         */
        private static String findFolder(final short domain, final int folderType) throws FileNotFoundException {
            final String name = "findFolder";
            try {
                return (String)fileManagerClass.getMethod(name, new Class[]{short.class, int.class}).invoke(null, domain, folderType);
            } catch (InvocationTargetException e) {
                if (e.getTargetException() instanceof RuntimeException) {
                    throw (RuntimeException)e.getTargetException();
                } else {
                    throw (FileNotFoundException)e.getTargetException();
                }
            } catch (Exception e) {
                throw new Error("com.apple.eio.FileManager not available");
            }
        }

        public static boolean moveToTrash(final File file) throws FileNotFoundException {
            final String name = "moveToTrash";
            try {
                return (Boolean)fileManagerClass.getMethod(name, new Class[]{File.class}).invoke(null, file);
            } catch (InvocationTargetException e) {
                if (e.getTargetException() instanceof RuntimeException) {
                    throw (RuntimeException)e.getTargetException();
                } else {
                    throw (FileNotFoundException)e.getTargetException();
                }
            } catch (Exception e) {
                throw new Error("com.apple.eio.FileManager not available");
            }
        }

        public static boolean revealInFinder(final File file) throws FileNotFoundException {
            final String name = "revealInFinder";
            try {
                return (Boolean)fileManagerClass.getMethod(name, new Class[]{File.class}).invoke(null, file);
            } catch (InvocationTargetException e) {
                if (e.getTargetException() instanceof RuntimeException) {
                    throw (RuntimeException)e.getTargetException();
                } else {
                    throw (FileNotFoundException)e.getTargetException();
                }
            } catch (Exception e) {
                throw new Error("com.apple.eio.FileManager not available");
            }
        }
    }

    @Override
    public final String getJavaRuntimeSupportVersion() {
        LazyNativeLoader.ensureLoaded();
        return javaRuntimeVersion;
    }

    /**
     * Returns the directory where Application Support can be dropped.
     * <p>Via com.apple.eio.FileManager.
     *
     * @return application support directory
     */
    @Override
    public final Path getLocalApplicationSupportDirectory() {
        try {
            // user domain, folder type 'asup'
            return Paths.get(FileManager.findFolder((short) -32763, 1634956656));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the user's Music directory.
     * <p>Via com.apple.eio.FileManager.
     *
     * @return users music directory
     */
    @Override
    public final Path getUsersMusicDirectory() {
        try {
            // user domain, music folder type
            return Paths.get(FileManager.findFolder((short) -32763, -1251709085));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the desktop directory.
     * <p>Via com.apple.eio.FileManager.
     *
     * @return desktop directory
     */
    @Override
    public final Path getDesktopDirectory() {
        try {
            // user domain, folder type 'desk'
            return Paths.get(FileManager.findFolder((short) -32763, 1684370283));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final boolean moveToTrashIfPossible(final Path file) throws IOException {
        // Null or missing paths are rejected before any trash or delete attempt.
        if (file == null) throw new FileNotFoundException("File is null");
        if (Files.notExists(file)) throw new FileNotFoundException(file.toString());
        if (FileManager.isAvailable()) {
            try {
                // A false result or any exception falls through to recursive deletion. The method
                // returns true only when the file really went to the trash.
                if (FileManager.moveToTrash(file.toFile())) return true;
            } catch (Exception e) {}
        }
        FileUtilities.deleteRecursively(file);
        return false;
    }

    /**
     * Brings up a file browser, showing the given path, but not open the file.
     * 
     * @param path path to display in the file browser
     * @throws IOException If operating system is not able to handle the request.
     */
    @Override
    public final void showInFileBrowser(final Path path) throws IOException {
        if (path == null) throw new FileNotFoundException("File is null");
        if (Files.notExists(path)) throw new FileNotFoundException(path.toString());
        // Without FileManager this does nothing and raises no error. The result of revealInFinder
        // is ignored.
        if (FileManager.isAvailable()) {
            FileManager.revealInFinder(path.toFile());
        }
    }

    /**
     * Opens the given resource (URL) with the given application.
     * This will result in the java awt Desktop being used, except when
     * the ExternalApplication comes in the specialised version for macOS: {@link ExternalApplicationOSX}.
     *
     * @param url resource to open
     * @param externalApplication application to open resource with
     * @throws IOException If operating system is not able to handle the request.
     */
    @Override
    public final void openWithExternalApplication(final URL url, final OperatingSystem.ExternalApplication externalApplication) throws IOException {
        // Any other ExternalApplication type falls back to the OS default handler, and the chosen
        // app is ignored.
        if (externalApplication instanceof ExternalApplicationOSX) ((ExternalApplicationOSX) externalApplication).open(url);
        else OperatingSystem.openWithExternalApplication(url);
    }

    /**
     * Returns the applications that can open the given resource (URL).
     * The preferred application is put first, the others are sorted by name.
     *
     * @param url resource to open
     * @return list of apps that can open this resource
     */
    @Override
    public final OperatingSystem.ExternalApplication[] getExternalApplications(final URL url) {
        final String urlToCheck;
        // URLs containing spaces are rebuilt from their path as an ASCII file URI, so spaces
        // become %20 and the result is always a file URI.
        if (url.toString().contains(" ")) urlToCheck = new File(url.getPath()).toURI().toASCIIString();
        else urlToCheck = url.toString();
        LazyNativeLoader.ensureLoaded();
        final String[] appsAsStrings = getExternalApplications(urlToCheck);
        final List<OperatingSystem.ExternalApplication> apps = new ArrayList<>();
        for (final String appAsString : appsAsStrings) {
            final URL appURL;
            try {
                appURL = new URL(appAsString);
                // Only the first successfully parsed entry from the native list is marked
                // preferred.
                apps.add(new ExternalApplicationOSX(appURL, apps.isEmpty()));
            } catch (MalformedURLException | URISyntaxException e) {
                e.printStackTrace();
            }
        }
        // Kept aside before sorting so it can be put back at index 0 afterward.
        OperatingSystem.ExternalApplication preferredApp = apps.isEmpty() ? null : apps.get(0);
        // Names containing " (Win)" sort after all others. Within each group, names sort
        // case-insensitively.
        apps.sort((app1, app2) -> {
            // put all apps marked as Windows apps at the end
            if (app1.getName().contains(" (Win)") && app2.getName().contains(" (Win)")) {
                return app1.getName().compareToIgnoreCase(app2.getName());
            }
            if (app1.getName().contains(" (Win)")) return 1;
            if (app2.getName().contains(" (Win)")) return -1;
            return app1.getName().compareToIgnoreCase(app2.getName());
        });
        if (preferredApp != null) {
            apps.remove(preferredApp);
            apps.add(0, preferredApp);
        }

        return apps.toArray(new OperatingSystem.ExternalApplication[apps.size()]);
    }

    @Override
    public final void setThreadPriority(final int priority) {
        // The native library must be loaded before the native call. For example, priority 5
        // becomes (5-1)/9 ≈ 0.44.
        LazyNativeLoader.ensureLoaded();
        // maps the Java priority range 1..10 to 0..1
        setThreadPriority((priority-1f)/9f);
    }

    private static native void setThreadPriority(final float pri);
    private static native String[] getExternalApplications(final String fileOrUrl);
    private static native boolean openFileWithApplication(final String filePath, final String applicationPath);

    @Override
    public final String getSystemAppearance() {
        return Appearance.getAppAppearanceName();
    }

    private static class ExternalApplicationOSX implements OperatingSystem.ExternalApplication {

        private boolean preferred;
        private String path;
        private String name;

        /**
         * The name is the second-to-last path segment without its extension. For example,
         * "/Applications/Safari.app/" gives "Safari"; this depends on the trailing slash.
         */
        private ExternalApplicationOSX(final URL url, final boolean preferred) throws URISyntaxException {
            this.path = url.toURI().getPath();
            this.preferred = preferred;
            final String urlPath = url.toURI().getPath();
            final int absoluteNameEnd = urlPath.lastIndexOf('/');
            final String packageId = urlPath.substring(urlPath.lastIndexOf('/', absoluteNameEnd - 1) + 1, absoluteNameEnd);
            final int extIndex = packageId.lastIndexOf('.');
            // extIndex > 0 leaves a name that starts with a dot unchanged.
            if (extIndex > 0) this.name = packageId.substring(0, extIndex);
            else this.name = packageId;
            // This tag is what the sort in getExternalApplications uses to move these apps last.
            if (path.contains("Applications.localized") && path.contains("{")) this.name += " (Win)";
        }

        @Override
        public boolean isPreferred() {
            return preferred;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Icon getIcon() {
            return null; // for the moment, we'll skip the icons
        }

        public final void open(final URL url) throws IOException {
            try {
                LazyNativeLoader.ensureLoaded();
                if ("file".equals(url.getProtocol())) {
                    // Only file URLs are opened with this app's path. Other protocols go to the
                    // default browser instead.
                    openFileWithApplication(url.toURI().getPath(), path);
                } else {
                    Desktop.getDesktop().browse(url.toURI());
                }
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        }

        /**
         * Equality and hashing use only path, so name and preferred do not matter.
         */
        public int hashCode() {
            return path.hashCode();
        }

        public boolean equals(final Object o) {
            if (!(o instanceof ExternalApplicationOSX)) return false;
            return path.equals(((ExternalApplicationOSX)o).path);
        }

        public String toString() {
            return "ExternalApplication["+name+", "+path+"]";
        }
    }
}
