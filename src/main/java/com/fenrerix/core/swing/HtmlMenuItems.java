package com.fenrerix.core.swing;

import java.awt.Color;
import java.util.function.BiFunction;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicHTML;

/**
 * Helpers for Swing menu items whose label can be rendered as HTML.
 *
 */
public final class HtmlMenuItems {

    private HtmlMenuItems() {
        // utility class
    }

    /**
     * Makes an HTML menu item recolor its text with Aqua-like highlighting.
     *
     * @param menuItem menu item.
     * @return menu item.
     * @param <T> menu item type.
     */
    public static <T extends JMenuItem> T followSelectionForeground(final T menuItem) {
        return followSelectionForeground(menuItem, null);
    }

    /**
     * Makes an HTML menu item recolor its text with Aqua-like highlighting. The optional text transform
     * can rewrite the current menu item label for the next repaint.
     *
     * @param menuItem menu item.
     * @param textTransform optional replacement text builder. Can be {@code null}.
     * @return menu item.
     * @param <T> menu item type.
     */
    public static <T extends JMenuItem> T followSelectionForeground(final T menuItem,
                                                                    final BiFunction<Color, Color, String> textTransform) {
        // Captured once; every non-highlighted update restores this color.
        final Color baseForeground = menuItem.getForeground();
        menuItem.addChangeListener(e -> updateItem(menuItem, baseForeground, textTransform));
        // Applies the current state right away; the listener handles later armed and selected
        // changes.
        updateItem(menuItem, baseForeground, textTransform);
        return menuItem;
    }

    private static void updateItem(final JMenuItem menuItem,
                                   final Color baseForeground,
                                   final BiFunction<Color, Color, String> textTransform) {
        final boolean highlighted = isHighlighted(menuItem);
        // Only Aqua swaps to the selection foreground; other looks and feels keep the base color.
        final Color foreground = highlighted && isAquaLookAndFeel()
                ? menuColor(menuItem, ".selectionForeground", baseForeground)
                : baseForeground;
        // With no color available nothing is changed, not even the text.
        if (foreground == null) {
            return;
        }
        menuItem.setForeground(foreground);
        if (textTransform != null) {
            // The background handed to the transform follows highlighting under any look and feel.
            final Color background = highlighted ? menuColor(menuItem, ".selectionBackground", menuItem.getBackground())
                    : menuItem.getBackground();
            menuItem.setText(textTransform.apply(foreground, background));
        }
        // Rebuilds the cached HTML view so new text and foreground show on the next paint.
        if (BasicHTML.isHTMLString(menuItem.getText())) {
            BasicHTML.updateRenderer(menuItem, menuItem.getText());
        }
    }

    private static boolean isHighlighted(final JMenuItem menuItem) {
        // A JMenu counts as highlighted while selected (open), a plain item while armed.
        return menuItem.getModel().isArmed() || (menuItem instanceof JMenu && menuItem.getModel().isSelected());
    }

    static boolean isAquaLookAndFeel() {
        final LookAndFeel lookAndFeel = UIManager.getLookAndFeel();
        return lookAndFeel != null && "Aqua".equals(lookAndFeel.getID());
    }

    private static Color menuColor(final JMenuItem menuItem, final String suffix, final Color fallback) {
        // Gives keys such as "Menu.selectionForeground" or "MenuItem.selectionBackground"; missing
        // keys use the fallback.
        final String prefix = menuItem instanceof JMenu ? "Menu" : "MenuItem";
        final Color color = UIManager.getColor(prefix + suffix);
        return color != null ? color : fallback;
    }
}
