package com.fenrerix.core.macos;

/**
 * Anchor for the native macOS library: it is looked up beside this class's code.
 */
public final class MacOSIntegration {

    private MacOSIntegration() {
    }
}
