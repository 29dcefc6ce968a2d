package com.fenrerix.core.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Uses either <code>primaryBorder</code> if the window is focused,
 * or <code>fallbackBorder</code> if it isn't.
 *
 */
public class WindowFocusBorder extends AlternativeBorder {
    /**
     * Creates the border from two borders.
     *
     * @param primaryBorder  border to use if window is focused
     * @param fallbackBorder border to use otherwise
     */
    public WindowFocusBorder(Border primaryBorder, Border fallbackBorder) {
        // A component that is not inside a window counts as unfocused and gets fallbackBorder.
        super(primaryBorder, fallbackBorder, WindowFocusBorder::isWindowFocused);
    }

    public WindowFocusBorder(int top, int left, int bottom, int right, Color focusedColor, Color unfocusedColor) {
        // Both matte borders have identical insets, so a focus change alters only the color, never
        // the layout.
        this(BorderFactory.createMatteBorder(top, left, bottom, right, focusedColor),
                BorderFactory.createMatteBorder(top, left, bottom, right, unfocusedColor));
    }

    /**
     * Returns true if the window ancestor governing <code>component</code> is focused.
     *
     * @param component component inside the window to check
     * @return {@code true} if its parent window exists and is focused, {@code false} otherwise.
     */
    private static boolean isWindowFocused(final Component component) {
        // Null when the component has no window ancestor yet, for example before it is added to a
        // shown hierarchy.
        final Window window = SwingUtilities.getWindowAncestor(component);
        if (window != null && window.isFocused())
            return true;
        else
            return false;
    }

}
