package com.fenrerix.core.ml;

import com.fenrerix.core.NativeLibraryLoader;

/**
 * Probes whether the native library used for random forest support can be loaded.
 */
final class NativeRandomForestSupport {

    static final boolean NATIVE_AVAILABLE;

    static {
        boolean available = false;
        // Any Error while loading leaves NATIVE_AVAILABLE false instead of failing class
        // initialization, so callers can fall back.
        try {
            NativeLibraryLoader.loadLibrary("core", NativeRandomForestSupport.class);
            available = true;
        } catch (Error ignored) {
            // native library not available
        }
        NATIVE_AVAILABLE = available;
    }

    private NativeRandomForestSupport() {
        // utility class
    }
}
