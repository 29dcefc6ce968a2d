package com.fenrerix.core.osx;

import com.fenrerix.core.NativeLibraryLoader;

/**
 * The application's current appearance (NSAppearance), through native code.
 */
public final class Appearance {

    static {
        NativeLibraryLoader.loadLibrary("core", OSXIntegration.class);
    }

    private Appearance() {
    }

    /**
     * @return the name of the application's effective appearance, e.g. {@code NSAppearanceNameDarkAqua}
     */
    public static String getAppAppearanceName() {
        return nativeGetAppAppearanceName();
    }

    private static native String nativeGetAppAppearanceName();
}
