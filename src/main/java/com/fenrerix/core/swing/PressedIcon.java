package com.fenrerix.core.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * Decorator that offsets the icon by half a pixel into south-east, thereby giving parts of the icon a "pressed" look.
 * 
 */
public class PressedIcon implements Icon {
    
    private final Icon icon;
    
    
    /**
     * Creates decorator for icon. 
     * 
     * @param icon icon to decorate
     */
    public PressedIcon(final Icon icon) {
        this.icon = icon;
    }

    /** {@inheritDoc} */
    public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
        final Graphics2D g2 = (Graphics2D) g;
        // The half-pixel shift shows only where rendering is sub-pixel. It is undone afterwards so
        // the caller's graphics are unchanged, and the reported size stays that of the wrapped
        // icon.
        g2.translate(0.5, 0.5);
        icon.paintIcon(c, g, x, y);
        g2.translate(-0.5, -0.5);
    }

    /** {@inheritDoc} */
    public int getIconWidth() {
        return icon.getIconWidth();
    }

    /** {@inheritDoc} */
    public int getIconHeight() {
        return icon.getIconHeight();
    }

    public String toString() {
        return "PressedIcon{" +
                "icon=" + icon +
                '}';
    }
}
