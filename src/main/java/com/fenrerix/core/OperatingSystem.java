package com.fenrerix.core;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;

import javax.swing.Icon;

/**
 * Convenience utility class to provide system-specific methods and information.
 * <p>Unfortunately, <b>Java</b> still does not address this area.
 *
 * @see java.lang.System
 */
@SuppressWarnings({"unused", "JavadocReference"})
public final class OperatingSystem {

    // Every flag in this block is computed once at class load from system properties and never
    // changes. os.name is lower-cased first, so "Windows 10" and "Mac OS X" match whatever their
    // case.
    private final static boolean windows = System.getProperty("os.name").toLowerCase().startsWith("win");
    private final static boolean mac = System.getProperty("os.name").toLowerCase().contains("mac");
    private final static boolean linux = System.getProperty("os.name").toLowerCase().startsWith("linux");
    // The single-release Windows flags are substring matches on os.version, so "6.1" sets only
    // win7. The mac flags below compare without lower-casing.
    private final static boolean vista = windows && System.getProperty("os.version").toLowerCase().contains("6.0");
    private final static boolean xp = windows && System.getProperty("os.version").toLowerCase().contains("5.1");
    private final static boolean win7 = windows && System.getProperty("os.version").toLowerCase().contains("6.1");
    private final static boolean win8 = windows && System.getProperty("os.version").toLowerCase().contains("6.2");
    private final static boolean win8_1 = windows && System.getProperty("os.version").toLowerCase().contains("6.3");
    private final static boolean win10 = windows && System.getProperty("os.version").toLowerCase().contains("10.0");
    private final static boolean leopard = mac && System.getProperty("os.version").contains("10.5");
    private final static boolean snowLeopard = mac && System.getProperty("os.version").contains("10.6");
    private final static boolean lion = mac && System.getProperty("os.version").contains("10.7");
    private final static boolean mountainLion = mac && System.getProperty("os.version").contains("10.8");
    private final static boolean mavericks = mac && System.getProperty("os.version").contains("10.9");
    private final static boolean yosemite = mac && System.getProperty("os.version").contains("10.10");
    private final static boolean elCapitan = mac && System.getProperty("os.version").contains("10.11");
    private final static boolean sierra = mac && System.getProperty("os.version").contains("10.12");
    private final static boolean highSierra = mac && System.getProperty("os.version").contains("10.13");
    private final static boolean mojave = mac && System.getProperty("os.version").contains("10.14");

    // parseOsVersion is called once per flag. The test is strictly greater, so "6.1" parses to
    // 6.1f and sets vistaOrLater but not win7OrLater. This is why every isXxxOrLater method also
    // ORs in the single-release flag. An unparsable version yields 0f and leaves all of these
    // false.
    private final static boolean xpOrLater = windows && parseOsVersion()>5.1f;
    private final static boolean vistaOrLater = windows && parseOsVersion()>6.0f;
    private final static boolean win7OrLater = windows && parseOsVersion()>6.1f;
    private final static boolean win8OrLater = windows && parseOsVersion()>6.2f;
    private final static boolean win8_1OrLater = windows && parseOsVersion()>6.3f;
    private final static boolean win10OrLater = windows && parseOsVersion()>10.0f;

    // catalina covers 10.15 and every later version (11 and up by their first number), and is the
    // newest mac flag, so it anchors the OrLater chain below.
    private final static boolean catalina = mac && (System.getProperty("os.version").contains("10.15")
            || System.getProperty("os.version").contains("10.16")
            || System.getProperty("os.version").contains("10.17")
            || new JavaVersion(System.getProperty("os.version")).getMajor() >= 11);

    // Each OrLater flag reads the one declared just above it. Keep this newest-first order, or a
    // flag would refer to a field not yet declared.
    private final static boolean mojaveOrLater = mac && (mojave || catalina);
    private final static boolean highSierraOrLater = mac && (highSierra || mojaveOrLater);
    private final static boolean sierraOrLater = mac && (sierra || highSierraOrLater);
    private final static boolean elCapitanOrLater = mac && (elCapitan || sierraOrLater);
    private final static boolean yosemiteOrLater = mac && (yosemite || elCapitanOrLater);
    private final static boolean mavericksOrLater = mac && (mavericks || yosemiteOrLater);
    private final static boolean mountainLionOrLater = mac && (mountainLion || mavericksOrLater);
    private final static boolean lionOrLater = mac && (lion || mountainLionOrLater);

    // os.arch is compared for exact equality. Any value not listed here leaves all three flags
    // false.
    private final static boolean is64Bit = "x86_64".equals(System.getProperty("os.arch")) || "amd64".equals(System.getProperty("os.arch"));
    private final static boolean powerPc = "ppc".equals(System.getProperty("os.arch"));
    private final static boolean i386 = "i386".equals(System.getProperty("os.arch")) || "x86".equals(System.getProperty("os.arch"));


    // Set only by the static block below. Mac gets OperatingSystemOSX, Linux OperatingSystemLinux
    // and every other OS GenericOperatingSystem.
    private static OperatingSystemSPI spi;

    private OperatingSystem() {
        // empty
    }

    static {
        // Implementations are loaded by name, so this class has no compile-time reference to
        // any of them. A load failure is printed and swallowed so that class initialization still
        // completes.
        final String implementation = mac ? "com.fenrerix.core.OperatingSystemOSX"
                : linux ? "com.fenrerix.core.OperatingSystemLinux"
                : "com.fenrerix.core.GenericOperatingSystem";
        try {
            spi = (OperatingSystemSPI)Class.forName(implementation).getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // If spi stays null, the version flags still work, but every method that delegates to spi
        // throws NullPointerException.
        if (spi == null) System.err.println("No OperatingSystemSPI implementation found.");
    }

    // Returns 0f instead of throwing, so a bad os.version cannot break class initialization.
    // Float.parseFloat accepts the appended "f" as a type suffix, e.g. "6.1f" gives 6.1.
    private static float parseOsVersion() {
        try {
            return Float.parseFloat(System.getProperty("os.version")+"f");
        } catch (NumberFormatException e) {
            System.err.println("Unparsable os.version: "+System.getProperty("os.version"));
            e.printStackTrace();
            return 0f;
        }
    }
    
    /**
     * Checks, if it is a Mac.
     * 
     * @return true, if it is a Mac
     */
    public static boolean isMac() {
        return mac;
    }
    
    public static boolean isLeopard() {
        return leopard;
    }
    
    // Leopard and Snow Leopard have no OrLater flag of their own, so they are ORed onto
    // lionOrLater here.
    public static boolean isLeopardOrLater() {
        return leopard || snowLeopard || lionOrLater;
    }
    
    public static boolean isSnowLeopard() {
        return snowLeopard;
    }
    
    public static boolean isSnowLeopardOrLater() {
        return snowLeopard || lionOrLater;
    }

    public static boolean isLion() {
        return lion;
    }

   public static boolean isLionOrLater() {
        return lion || lionOrLater;
    }

    public static boolean isMountainLion() {
        return mountainLion;
    }

    public static boolean isMountainLionOrLater() {
        return mountainLion || mountainLionOrLater;
    }

    public static boolean isMavericks() {
        return mavericks;
    }

    public static boolean isMavericksOrLater() {
        return mavericks || mavericksOrLater;
    }

    public static boolean isYosemite() {
        return yosemite;
    }

    public static boolean isYosemiteOrLater() {
        return yosemite || yosemiteOrLater;
    }

    public static boolean isElCapitan() {
        return elCapitan;
    }

    public static boolean isElCapitanOrLater() {
        return elCapitan || elCapitanOrLater;
    }

    public static boolean isHighSierraOrLater() {
        return highSierraOrLater;
    }

    public static boolean isMojave() {
        return mojave;
    }

    public static boolean isMojaveOrLater() {
        // mojaveOrLater already includes mojave and catalina, so no extra term is needed.
        return mojaveOrLater;
    }

    /**
     * Checks, if it is Windows.
     * 
     * @return true, if it is Windows
     */
    public static boolean isWindows() {
        return windows;
    }
    
    /**
     * Checks, if it is Linux.
     *
     * @return true, if it is Linux
     */
    public static boolean isLinux() {
        return linux;
    }

    /**
     * Checks, if it is 64-Bit system.
     * 
     * @return <code>true</code>, if it is 64-Bit architecture, <code>false</code> otherwise.
     */
    public static boolean is64Bit() {
        return is64Bit;
    }

    /**
     * Checks, if it is an Intel-powered computer.
     *
     * @return <code>true</code> if this is an Intel-powered system, <code>false</code> otherwise.
     */
    public static boolean isI386() {
        return i386;
    }

    /**
     * Checks, if it is a PowerPC-powered computer.
     *
     * @return <code>true</code> if this is an PowerPC system, <code>false</code> otherwise.
     */
    public static boolean isPowerPC() {
        return powerPc;
    }

    /**
     * Checks, if this is a Windows Vista system (any service pack, any 32/64 bit).
     *
     * @return <code>true</code> if this is a Windows Vista system (any service pack, any 32/64 bit), <code>false</code> otherwise.
     */
    public static boolean isVista() {
        return vista;
    }

    /**
     * Checks, if this is a XP system (any service pack, any 32/64 bit).
     *
     * @return <code>true</code> if this is a XP system (any service pack, any 32/64 bit), <code>false</code> otherwise.
     */
    public static boolean isXP() {
        return xp;
    }

    /**
     * Checks, if this is a Windows 7 system (any service pack, any 32/64 bit).
     *
     * @return <code>true</code> if this is a Windows 7 system (any service pack, any 32/64 bit), <code>false</code> otherwise.
     */
    public static boolean isWin7() {
        return win7;
    }


    /**
     * Checks, if this is a Windows 8 system (any service pack, any 32/64 bit).
     *
     * @return <code>true</code> if this is a Windows 8 system (any service pack, any 32/64 bit), <code>false</code> otherwise.
     */
    public static boolean isWin8() {
        return win8;
    }

    /**
     * Checks, if this is a Windows 8.1 system (any service pack, any 32/64 bit).
     *
     * @return <code>true</code> if this is a Windows 8.1 system (any service pack, any 32/64 bit), <code>false</code> otherwise.
     */
    public static boolean isWin8_1() {
        return win8_1;
    }
    
    /**
     * Checks, if this is a Windows 10 system.
     *
     * @return <code>true</code> if this is a Windows 10 system, <code>false</code> otherwise.
     */
    public static boolean isWin10() {
        return win10;
    }
    
    /**
     * Checks, if this is a Windows Vista or later system (any service pack, any 32/64 bit).
     *
     * @return <code>true</code> if this is a Windows Vista or later system (any service pack, any 32/64 bit), <code>false</code> otherwise.
     */
    public static boolean isVistaOrLater() {
        // vistaOrLater is strictly above 6.0, so the vista term covers 6.0 itself.
        return vista || vistaOrLater;
    }


    /**
     * Checks, if this is a XP or later system (any service pack, any 32/64 bit).
     *
     * @return <code>true</code> if this is a XP or later system (any service pack, any 32/64 bit), <code>false</code> otherwise.
     */
    public static boolean isXPOrLater() {
        // xpOrLater is strictly above 5.1, so xp supplies 5.1 itself.
        return xp || xpOrLater;
    }

    /**
     * Checks, if this is a Windows 7 or later system (any service pack, any 32/64 bit).
     *
     * @return <code>true</code> if this is a Windows 7 or later system (any service pack, any 32/64 bit), <code>false</code> otherwise.
     */
    public static boolean isWin7OrLater() {
        return win7 || win7OrLater;
    }


    /**
     * Checks, if this is a Windows 8 or later system (any service pack, any 32/64 bit).
     *
     * @return <code>true</code> if this is a Windows 8 or later system (any service pack, any 32/64 bit), <code>false</code> otherwise.
     */
    public static boolean isWin8OrLater() {
        return win8 || win8OrLater;
    }

    /**
     * Checks, if this is a Windows 8.1 or later system (any service pack, any 32/64 bit).
     *
     * @return <code>true</code> if this is a Windows 8.1 or later system (any service pack, any 32/64 bit), <code>false</code> otherwise.
     */
    public static boolean isWin8_1OrLater() {
        return win8_1 || win8_1OrLater;
    }

    /**
     * Checks, if this is a Windows 10 or later system.
     *
     * @return <code>true</code> if this is a Windows 10 or later system, <code>false</code> otherwise.
     */
    public static boolean isWin10OrLater() {
        return win10 || win10OrLater;
    }


    /**
     * Returns the value of a specific key in the property list.
     * Basically reads /System/Library/Frameworks/JavaVM.framework/Frameworks/JavaRuntimeSupport.framework/Resources/version.plist
     * so that you can get the version of the Java Runtime Support Framework.
     *
     * @return value as String
     */
    public static String getJavaRuntimeSupportVersion() {
        // On mac this loads the native library first, to read the version.
        return spi.getJavaRuntimeSupportVersion();
    }

    /**
     * Returns the desktop directory.
     *
     * @return desktop directory
     */
    public static Path getDesktopDirectory() {
        return spi.getDesktopDirectory();
    }

    /**
     * Returns the directory where Application Support can be dropped.
     *
     * @return application support directory
     */
    public static Path getLocalApplicationSupportDirectory() {
        return spi.getLocalApplicationSupportDirectory();
    }

    /**
     * Returns the user's Music directory.
     *
     * @return users music directory
     */
    public static Path getUsersMusicDirectory() {
        return spi.getUsersMusicDirectory();
    }
    
    /**
     * If possible, moves a file to the trash. If it is not possible, the file is deleted.
     *
     * @param file file to delete
     * @return true if the file has actually been trashed, false if it was deleted.
     * @throws java.io.IOException if the file cannot be deleted
     */
    public static boolean moveToTrashIfPossible(Path file) throws IOException {
        // Trash-or-delete decision is made by the platform; on mac, a failed trash still deletes.
        return spi.moveToTrashIfPossible(file);
    }

    /**
     * Brings up a file browser, showing the given path, but not open the file.
     *
     * @param path path to display in the file browser
     * @throws java.io.IOException If operating system is not able to handle the request.
     */
    public static void showInFileBrowser(final Path path) throws IOException {
        spi.showInFileBrowser(path);
    }

    /**
     * Opens the given resource (URL) with the application defined solely by the OS.
     *
     * @param url resource to open
     * @throws java.io.IOException If operating system is not able to handle the request.
     */
    public static void openWithExternalApplication(URL url) throws IOException {
        // Only http, https, ftp, mailto and file are handled. Any other protocol returns silently
        // with no exception.
        try {
            if ("http".equals(url.getProtocol())
                    || "https".equals(url.getProtocol())
                    || "ftp".equals(url.getProtocol())) {
                Desktop.getDesktop().browse(url.toURI());
            } else if ("mailto".equals(url.getProtocol())) {
                Desktop.getDesktop().mail(url.toURI());
            } else if ("file".equals(url.getProtocol())) {
                // Only the URI path is kept, so percent escapes such as %20 are decoded before the
                // File is built.
                Desktop.getDesktop().open(new File(url.toURI().getPath()));
            }
        } catch (Exception ex) {
            // Every failure, including a Desktop action the platform does not support or a bad
            // URI, is wrapped in an IOException that names the URL.
            throw new IOException("Failed to open URL "+url, ex);
        }
    }

    /**
     * Opens the given resource (URL) with the given external application.
     *
     * @param url resource to open
     * @param externalApplication application to open resource with
     * @throws java.io.IOException If operating system is not able to handle the request.
     */
    public static void openWithExternalApplication(final URL url, final ExternalApplication externalApplication) throws IOException {
        spi.openWithExternalApplication(url, externalApplication);
    }

    /**
     * Returns the external applications that can open the given resource (URL).
     *
     * @param url resource to open
     * @return list of apps that can open this resource
     */
    public static ExternalApplication[] getExternalApplications(final URL url) {
        // Order is set by the implementation; on mac the preferred app comes first.
        return spi.getExternalApplications(url);
    }

    /**
     * Sets the native thread priority (between {@link Thread#MIN_PRIORITY} and {@link Thread#MAX_PRIORITY}).
     * <p>This method gives you a simple way to directly control the underlying native thread priority.
     * @param priority thread priority (between {@link Thread#MIN_PRIORITY} and {@link Thread#MAX_PRIORITY})
     */
    public static void setThreadPriority(final int priority) {
        // The value is passed through unchanged; the mac implementation maps 1..10 onto 0..1.
        spi.setThreadPriority(priority);
    }

    /**
     * Returns the system's appearance.
     *
     * @return name of the system's appearance
     */
    public static String getSystemAppearance() {
        return spi.getSystemAppearance();
    }

    // Implemented per platform. Instances come from getExternalApplications and are handed back to
    // openWithExternalApplication.
    public interface ExternalApplication {

        /**
         * Returns true, if the application is the one to use for the given URL.
         * The phrase "to use for the given URL" is key here, as it might depend
         * on the url protocol.
         *
         * @return <code>true</code> if preferred.
         */
        boolean isPreferred();

        /**
         * Name of the external applications, for instance "firefox".
         *
         * @return name of the native application.
         */
        String getName();

        /**
         * Icon (if available).
         *
         * @return icon or null
         */
        Icon getIcon();
    }
}
