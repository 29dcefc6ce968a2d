package com.fenrerix.core.osx;

/**
 * Anchor for the native OS X library: it is looked up beside this class's code.
 */
public final class OSXIntegration {

    private OSXIntegration() {
    }
}
