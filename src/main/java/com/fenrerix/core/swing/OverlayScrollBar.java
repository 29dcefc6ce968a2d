package com.fenrerix.core.swing;

import javax.swing.JScrollBar;

/**
 * {@link JScrollBar} whose interactive area is limited to a strip along the trailing edge.
 * <p>
 * Only the configurable hit thickness at the right/bottom edge responds to the mouse.
 */
public class OverlayScrollBar extends JScrollBar {

    /**
     * Volatile and read once per hit test, so each test sees a single value.
     */
    private volatile int hitThickness = OverlayScrollBarUI.COLLAPSED_THICKNESS;

    /**
     * Creates an overlay scrollbar with the requested orientation.
     *
     * @param orientation orientation.
     */
    public OverlayScrollBar(final int orientation) {
        super(orientation);
        setFocusable(false);
        setOpaque(false);
        // As on a scroll pane's own bars, the wheel scrolls by the view's unit increment.
        putClientProperty("JScrollBar.fastWheelScrolling", Boolean.TRUE);
    }

    /**
     * @return active hit testing thickness.
     */
    public int getHitThickness() {
        return hitThickness;
    }

    /**
     * Sets the active hit testing thickness.
     *
     * @param hitThickness hit thickness.
     */
    public void setHitThickness(final int hitThickness) {
        this.hitThickness = hitThickness;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(final int x, final int y) {
        if (!super.contains(x, y)) {
            return false;
        }
        final int hitThickness = this.hitThickness;
        // Example: a vertical bar 14 wide with hit thickness 10 accepts only x from 4 to 13.
        return getOrientation() == JScrollBar.VERTICAL
                ? x >= getWidth() - hitThickness
                : y >= getHeight() - hitThickness;
    }

    /**
     * Enforces the transparent overlay scrollbar UI.
     */
    @Override
    public void updateUI() {
        setUI(new OverlayScrollBarUI());
        // Repeated after setUI so the bar stays non-opaque whatever defaults the UI installs.
        setOpaque(false);
    }
}
