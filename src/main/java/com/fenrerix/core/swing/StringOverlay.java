/*
 * Draws text in a bold font one third the overlay's size, centered horizontally and vertically
 * using the measured string bounds.
 */
package com.fenrerix.core.swing;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Paints a string in bold font, centered in the overlay.
 *
 */
public class StringOverlay extends SymbolOverlay {

    private final String text;
    
    public StringOverlay(final int overlaySize, final String text) {
        super(overlaySize);
        this.text = text;
    }

    @Override
    protected void paintSymbol(final Graphics2D g2) {
        final int size = getOverlaySize();
        g2.setFont(getFont().deriveFont(Font.BOLD, size/3f));
        final Rectangle2D stringBounds = g2.getFontMetrics().getStringBounds(text, g2);
        // The bounds' y is the negative ascent, so subtracting it turns the top edge into a
        // baseline; size 30, height 13, y −10 gives 8 + 10 = 18.
        final int y = (int)(size-stringBounds.getHeight())/2-(int)stringBounds.getY();
        g2.drawString(text, (int)(size-stringBounds.getWidth())/2, y);
    }

}
