/*
 * Declares the platform operations that OperatingSystem forwards to one implementation, chosen by
 * OS name and loaded by class name during its static initialization; OperatingSystemOSX implements
 * it for macOS.
 */
package com.fenrerix.core;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;

public interface OperatingSystemSPI {

    String getJavaRuntimeSupportVersion();

    Path getLocalApplicationSupportDirectory();

    Path getUsersMusicDirectory();

    Path getDesktopDirectory();

    boolean moveToTrashIfPossible(final Path file) throws IOException;

    void showInFileBrowser(final Path path) throws IOException;

    void openWithExternalApplication(final URL url, final OperatingSystem.ExternalApplication externalApplication) throws IOException;

    OperatingSystem.ExternalApplication[] getExternalApplications(final URL url);

    /**
     * Takes a Java priority from 1 to 10; the macOS implementation rescales it to the range 0 to
     * 1.
     */
    void setThreadPriority(int priority);

    String getSystemAppearance();
}
