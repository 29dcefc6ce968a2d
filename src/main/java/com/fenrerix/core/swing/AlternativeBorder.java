/*
 * Border that forwards inset and paint calls to one of two borders. For each call it chooses by
 * testing the predicate against the component being handled, so the look can follow the
 * component's current state without the border being reassigned.
 */
package com.fenrerix.core.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.function.Predicate;

import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

public class AlternativeBorder extends AbstractBorder {
    private final Border primaryBorder;
    private final Border fallbackBorder;
    private final Predicate<Component> condition;

    public AlternativeBorder(Border primaryBorder, Border fallbackBorder, Predicate<Component> condition) {
        this.primaryBorder = primaryBorder;
        this.fallbackBorder = fallbackBorder;
        this.condition = condition;
    }

    @Override
    public Insets getBorderInsets(final Component c) {
        // The predicate is evaluated on every call. Insets and painting can therefore change
        // between layouts if the component's state changes.
        if (condition.test(c))
            return primaryBorder.getBorderInsets(c);
        else
            return fallbackBorder.getBorderInsets(c);
    }

    @Override
    public Insets getBorderInsets(final Component c, final Insets insets) {
        // Copies the chosen border's insets into the caller's Insets object, as this overload
        // requires, instead of returning a new one.
        Insets borderInsets = getBorderInsets(c);
        insets.left = borderInsets.left;
        insets.top = borderInsets.top;
        insets.right = borderInsets.right;
        insets.bottom = borderInsets.bottom;
        return insets;
    }

    @Override
    public boolean isBorderOpaque() {
        return primaryBorder.isBorderOpaque();
    }

    @Override
    public void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width, final int height) {
        if (condition.test(c))
            primaryBorder.paintBorder(c, g, x, y, width, height);
        else
            fallbackBorder.paintBorder(c, g, x, y, width, height);
    }
}
