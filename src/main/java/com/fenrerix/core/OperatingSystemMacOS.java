/*
 * Provides the macOS integration: folder lookup, the list of applications for a URL, opening a
 * file with one of them, and thread priority all go through native methods in the "core" library.
 * Every method that needs that library calls LazyNativeLoader.init() first, which loads it exactly
 * once. getExternalApplications wraps the native results in ExternalApplicationMacOS objects,
 * marking the first as preferred. openWithExternalApplication then routes back through those
 * objects. Appearance comes from the Appearance class and does not need the library.
 */
package com.fenrerix.core;

import com.fenrerix.core.macos.Appearance;
import com.fenrerix.core.macos.MacOSIntegration;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public final class OperatingSystemMacOS implements OperatingSystemSPI {

    /**
     * Holds "unknown" until LazyNativeLoader has run, and after it if the plist cannot be read.
     */
    private static String javaRuntimeVersion = "unknown";

    static {
        // initialize the AWT toolkit early
        Toolkit.getDefaultToolkit();
    }

    /**
     * Holder idiom: the JVM runs this static initializer once, on the first init() call, and class
     * initialization makes that run thread-safe. If loadLibrary throws, later init() calls fail
     * with NoClassDefFoundError.
     */
    private static class LazyNativeLoader {
        static {
            NativeLibraryLoader.loadLibrary("core", MacOSIntegration.class);
            // The plist read has its own catch, so a failure here leaves the library loaded and
            // the version at "unknown".
            try {
                PList<?> plistRuntimeVersion = new PList<>(Paths.get("/System/Library/Frameworks/JavaVM.framework/Frameworks/JavaRuntimeSupport.framework/Resources/version.plist"));
                Object version = ((Map<?, ?>) plistRuntimeVersion.parse()).get("CFBundleVersion");
                // If the key is missing or holds a non-string value, the version stays "unknown".
                if (version instanceof String) {
                    javaRuntimeVersion = (String)version;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Its empty body exists only so that calling it forces class initialization.
         */
        private static void init(){}
    }

    private native static String findFolder(short domain, short folderType);

    @Override
    public String getJavaRuntimeSupportVersion() {
        // Initializing first makes the version read from the plist visible; before that the field
        // would still hold "unknown".
        LazyNativeLoader.init();
        return javaRuntimeVersion;
    }

    @Override
    public Path getLocalApplicationSupportDirectory() {
        LazyNativeLoader.init();
        final String path = findFolder((short)1, (short)14);
        // A null from the native lookup is passed on as null instead of being turned into a path.
        return path == null ? null : Paths.get(path);
    }

    @Override
    public Path getUsersMusicDirectory() {
        LazyNativeLoader.init();
        String path = findFolder((short)1, (short)18);
        return path == null ? null : Paths.get(path);
    }

    @Override
    public Path getDesktopDirectory() {
        LazyNativeLoader.init();
        String path = findFolder((short)1, (short)12);
        return path == null ? null : Paths.get(path);
    }

    @Override
    public void openWithExternalApplication(final URL url, final OperatingSystem.ExternalApplication selectedApplication) throws IOException {
        // Only applications returned by getExternalApplications are handled natively; any other
        // value, null included, goes to the generic OperatingSystem route.
        if (selectedApplication instanceof ExternalApplicationMacOS)
            ((ExternalApplicationMacOS) selectedApplication).execute(url);
        else OperatingSystem.openWithExternalApplication(url);
    }

    @Override
    public OperatingSystem.ExternalApplication[] getExternalApplications(final URL url) {
        final String asciiUrl;
        // A URL containing a literal space is re-encoded from its path, for example file:/a
        // b/c.mp3 becomes file:/a%20b/c.mp3.
        if (url.toString().contains(" ")) {
            // try to work around issues with url-encoded and other local files
            asciiUrl = new File(url.getPath()).toURI().toASCIIString();
        } else {
            asciiUrl = url.toString();
        }
        LazyNativeLoader.init();
        final String[] pathsToExternalApplications = getExternalApplications(asciiUrl);
        final List<OperatingSystem.ExternalApplication> externalApplications = new ArrayList<>();
        for (final String pathToExternalApplication : pathsToExternalApplications) {
            try {
                final URL appUrl = new URL(pathToExternalApplication);
                // isEmpty() is true only for the first entry that parses, so that entry is marked
                // preferred; malformed entries are printed and skipped.
                externalApplications.add(new ExternalApplicationMacOS(appUrl, externalApplications.isEmpty()));
            } catch (MalformedURLException | URISyntaxException e) {
                e.printStackTrace();
            }
        }
        // The preferred entry is remembered before sorting, because sorting moves it.
        final OperatingSystem.ExternalApplication firstExternalApplication = externalApplications.isEmpty() ? null : externalApplications.get(0);
        // Entries whose names contain " (Win)" sort after all others, and each group is ordered
        // alphabetically ignoring case. For example, [Zed, Alpha (Win), beta] becomes [beta, Zed,
        // Alpha (Win)].
        externalApplications.sort((o1, o2) -> {
            if (o1.getName().contains(" (Win)") && o2.getName().contains(" (Win)")) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            } else if (o1.getName().contains(" (Win)")) {
                return 1;
            } else if (o2.getName().contains(" (Win)")) {
                return -1;
            } else {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        if (firstExternalApplication != null) {
            // remove matches by path through equals; this puts the preferred application back at
            // the front, whatever the sort did.
            externalApplications.remove(firstExternalApplication);
            externalApplications.add(0, firstExternalApplication);
        }
        // An empty list yields an empty array.
        return externalApplications.toArray(new OperatingSystem.ExternalApplication[externalApplications.size()]);
    }

    @Override
    public void setThreadPriority(final int priority1to10) {
        LazyNativeLoader.init();
        // float: 0-1
        final float f = (priority1to10 - 1) / 9f;
        setThreadPriority(f);
    }

    @Override
    public String getSystemAppearance() {
        return Appearance.getAppAppearanceName();
    }

    private static native void setThreadPriority(float priority);
    private static native String[] getExternalApplications(String url);
    private static native boolean openFileWithApplication(String fileName, String applicationName);


    /**
     * Holds the application bundle's path, which alone decides equality and hashing, so the same
     * bundle reported twice compares equal.
     */
    private static class ExternalApplicationMacOS implements OperatingSystem.ExternalApplication {

        private String name;
        private Icon icon;
        private final String path;
        private final boolean preferred;

        private ExternalApplicationMacOS(final URL pathToExternalApplication, final boolean preferred) throws URISyntaxException {
            // The URI path has its percent-escapes decoded, so spaces appear literally.
            this.path = pathToExternalApplication.toURI().getPath();
            this.preferred = preferred;
            // extract name "/some/path/name.app/"
            final String folder = pathToExternalApplication.toURI().getPath();
            // For "/Applications/Foo Bar.app/", the last slash ends the name and the slash before
            // it starts it, giving "Foo Bar.app", which the extension step trims to "Foo Bar".
            final int endOfAppName = folder.lastIndexOf('/');
            final int startOfAppName = folder.lastIndexOf('/', endOfAppName - 1) + 1;
            this.name = folder.substring(startOfAppName, endOfAppName);
            final int dotIndex = name.lastIndexOf('.');
            // dotIndex > 0 leaves names that start with a dot unchanged.
            if (dotIndex > 0) {
                this.name = name.substring(0, dotIndex);
            }
            if (path.contains("Applications.localized") && path.contains("{")) {
                // that usually indicates an installed Windows program
                this.name = this.name + " (Win)";
            }
        }

        public boolean isPreferred() {
            return preferred;
        }

        public String getName() {
            return name;
        }

        public Icon getIcon() {
            return icon;
        }

        public void execute(final URL uri) throws IOException {
            try {
                LazyNativeLoader.init();
                // File URLs are opened by the native call with the decoded file path and this
                // bundle's path; other URLs go to Desktop.browse, which does not use this
                // application.
                if ("file".equals(uri.getProtocol())) openFileWithApplication(uri.toURI().getPath(), path);
                else Desktop.getDesktop().browse(uri.toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        }

        @Override
        public int hashCode() {
            // Uses the path only, matching equals.
            return path.hashCode();
        }

        @Override
        public boolean equals(final Object o) {
            if (!(o instanceof ExternalApplicationMacOS))
                return false;
            return path.equals(((ExternalApplicationMacOS)o).path);
        }

        @Override
        public String toString() {
            return "ExternalApplication[" + name + ", " + path +"]";
        }
    }

}
