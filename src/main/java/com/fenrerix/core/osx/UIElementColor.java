package com.fenrerix.core.osx;

import com.fenrerix.core.NativeLibraryLoader;
import com.fenrerix.core.OperatingSystem;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

/**
 * UIElementColor allows access to the current control colors as set in the OSX System Preferences (General).
 * The static methods exposed by the class are thin wrappers around native methods backed by NSColor.
 */
public class UIElementColor {
    static {
        // only call, if Mac
        if (OperatingSystem.isMac()) {
            // load shared library
            NativeLibraryLoader.loadLibrary("core", OSXIntegration.class);
        }
    }

    /**
     * Current "Control Accent Color" (Mojave or later).
     * @return color
     */
    public static Color getControlAccentColor() {
        // The native getter is called only on Mojave or later; older systems get a fixed opaque
        // color instead.
        if (OperatingSystem.isMojaveOrLater()) {
            return toColor(_getControlAccentColor());
        }
        // On older systems, return default blue
        return new Color(0x1E66B1);
    }

    /**
     * Current "Control Color".
     * @return color
     */
    public static Color getControlColor() {
        // There is no version check here, so this relies only on the library having been loaded.
        return toColor(_getControlColor());
    }

    /**
     * Current "Control Background Color".
     * @return color
     */
    public static Color getControlBackgroundColor() {
        return toColor(_getControlBackgroundColor());
    }

    /**
     * Current "Find Highlight Color".
     * @return color
     */
    public static Color getFindHighlightColor() {
        // Same fallback pattern, gated on High Sierra or later.
        if (OperatingSystem.isHighSierraOrLater()) return toColor(_getFindHighlightColor());
        // On older systems, return default blue
        return new Color(0x1E66B1);
    }

    /**
     * Current "Highlight Color".
     * @return color
     */
    public static Color getHighlightColor() {
        return toColor(_getHighlightColor());
    }

    /**
     * Current "Selected Control Color".
     * @return color
     */
    public static Color getSelectedControlColor() {
        return toColor(_getSelectedControlColor());
    }

    /**
     * Current "Shadow Color".
     * @return color
     */
    public static Color getShadowColor() {
        return toColor(_getShadowColor());
    }

    /**
     * Convert an array with 4 float entries into a Color.
     *
     * @param rgba rgba
     * @return Color object
     */
    @NotNull
    private static Color toColor(final float[] rgba) {
        // Expects at least four floats in red, green, blue, alpha order, each within 0.0 to 1.0.
        // Color throws IllegalArgumentException for values outside that range, and a shorter array
        // fails on indexing.
        return new Color(rgba[0], rgba[1], rgba[2], rgba[3]);
    }

    /**
     * The library is loaded only on a Mac, so calling any of these natives elsewhere throws
     * UnsatisfiedLinkError.
     */
    public static native float[] _getControlAccentColor();

    public static native float[] _getControlColor();

    public static native float[] _getControlBackgroundColor();

    public static native float[] _getFindHighlightColor();

    public static native float[] _getHighlightColor();

    public static native float[] _getShadowColor();

    public static native float[] _getSelectedControlColor();

}
