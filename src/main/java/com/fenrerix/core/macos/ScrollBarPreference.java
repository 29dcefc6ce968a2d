package com.fenrerix.core.macos;

import com.fenrerix.core.NativeLibraryLoader;
import com.fenrerix.core.OperatingSystem;

/**
 * The system's choice of when to show scroll bars. On a Mac it is read through native code;
 * elsewhere the bars show only while scrolling.
 */
public final class ScrollBarPreference {

    public enum Style {
        /** Always show scroll bars. */
        ALWAYS,
        /** Show scroll bars only while scrolling. */
        WHEN_SCROLLING,
        /** Decide by the input device. */
        AUTOMATIC
    }

    private ScrollBarPreference() {
    }

    /**
     * @return the current preference, cheap enough to ask on every animation tick
     */
    public static Style get() {
        if (!OperatingSystem.isMac()) return Style.WHEN_SCROLLING;
        return Native.get();
    }

    /**
     * Loads the native library on first use, so other systems never touch it.
     */
    private static final class Native {
        static {
            NativeLibraryLoader.loadLibrary("core", MacOSIntegration.class);
        }

        static Style get() {
            return Style.values()[nativeGetStyle()];
        }

        /**
         * @return the ordinal of the {@link Style}
         */
        private static native int nativeGetStyle();
    }
}
