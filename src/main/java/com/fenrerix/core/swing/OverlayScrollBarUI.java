/*
 * Paints a scrollbar as translucent rounded shapes with no arrow buttons. Drawing is driven by two
 * Float client properties: ALPHA_PROPERTY sets opacity and EXPANSION_PROPERTY sets a widening from
 * 0 to 1. On each paint they are read back and expansion becomes a thickness between
 * COLLAPSED_THICKNESS and EXPANDED_THICKNESS, which is inset against the trailing edge. Dark or
 * light colors are picked from the lightness of the Panel.background UI default. The track is
 * painted only while expanded and visible; the thumb is painted whenever alpha is positive.
 */
package com.fenrerix.core.swing;

import com.fenrerix.core.image.ImageFX;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Transparent scrollbar UI with expansion and fade animation support.
 */
public class OverlayScrollBarUI extends BasicScrollBarUI {

    /**
     * Painted thickness at expansion 0 and at 1. Values in between are rounded linear blends, so
     * 0.5 gives 12.
     */
    public static final int COLLAPSED_THICKNESS = 10;
    public static final int EXPANDED_THICKNESS = 14;
    /**
     * Client property keys. Their values must be Float; anything else, or no value, reads as 0.
     */
    public static final String ALPHA_PROPERTY = "OverlayScrollBar.alpha";
    public static final String EXPANSION_PROPERTY = "OverlayScrollBar.expansion";

    private static final Color DARK_COLOR = new Color(0x33, 0x33, 0x33);
    private static final Color LIGHT_COLOR = new Color(0xCC, 0xCC, 0xCC);

    /**
     * Creates a UI delegate for the given component.
     *
     * @param component scrollbar component.
     * @return UI delegate.
     */
    public static ComponentUI createUI(final JComponent component) {
        // Returns a new delegate per component, since BasicScrollBarUI keeps per-scrollbar state
        // in the instance.
        return new OverlayScrollBarUI();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JButton createDecreaseButton(final int orientation) {
        return createZeroSizeButton();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JButton createIncreaseButton(final int orientation) {
        return createZeroSizeButton();
    }

    /**
     * Zero in preferred, minimum and maximum size, so the basic layout gives the arrow buttons no
     * room and the track spans the whole bar.
     */
    private static JButton createZeroSizeButton() {
        final JButton button = new JButton();
        final Dimension size = new Dimension(0, 0);
        button.setPreferredSize(size);
        button.setMinimumSize(size);
        button.setMaximumSize(size);
        button.setFocusable(false);
        button.setBorder(null);
        return button;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dimension getMinimumThumbSize() {
        // The thumb is at least 28 pixels along the bar and the full expanded thickness across.
        return isVertical() ? new Dimension(EXPANDED_THICKNESS, 28) : new Dimension(28, EXPANDED_THICKNESS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getPreferredSize(final JComponent component) {
        // Fixed at 14 by 14 whatever the expansion, so animating expansion changes only what is
        // painted, not the size the bar requests.
        return new Dimension(EXPANDED_THICKNESS, EXPANDED_THICKNESS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintTrack(final Graphics graphics, final JComponent component, final Rectangle trackBounds) {
        final float expansion = getFloatProperty(component, EXPANSION_PROPERTY, 0f);
        if (expansion <= 0f) {
            return;
        }

        final float alpha = getFloatProperty(component, ALPHA_PROPERTY, 0f);
        if (alpha <= 0f) {
            return;
        }

        // Drawing on a copy keeps the antialias hint and composite from leaking into the caller's
        // Graphics; the copy is disposed in finally.
        final Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Track opacity is 0.12 × expansion × alpha, so fully expanded and visible gives 0.12
            // and half expanded gives 0.06. It is clamped because AlphaComposite rejects values
            // outside 0 to 1.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clampUnit(0.12f * expansion * alpha)));
            g2.setColor(isLightPanel() ? Color.BLACK : Color.WHITE);

            final Rectangle painted = insetRect(trackBounds, thickness(expansion));
            final int arc = Math.min(painted.width, painted.height);
            g2.fillRoundRect(painted.x, painted.y, painted.width, painted.height, arc, arc);
        } finally {
            g2.dispose();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintThumb(final Graphics graphics, final JComponent component, final Rectangle thumbBounds) {
        // Nothing is drawn for an empty thumb or for a scrollbar that is disabled or not yet
        // installed.
        if (thumbBounds.isEmpty() || scrollbar == null || !scrollbar.isEnabled()) {
            return;
        }

        final float alpha = getFloatProperty(component, ALPHA_PROPERTY, 0f);
        if (alpha <= 0f) {
            return;
        }
        final float expansion = getFloatProperty(component, EXPANSION_PROPERTY, 0f);

        final Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Thumb opacity runs from 0.55 × alpha when collapsed to 0.72 × alpha when fully
            // expanded.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clampUnit(alpha * (0.55f + 0.17000002f * expansion))));
            // Uses a dark thumb on a light panel and a light thumb on a dark one.
            g2.setColor(isLightPanel() ? DARK_COLOR : LIGHT_COLOR);

            final Rectangle painted = insetRect(thumbBounds, thickness(expansion));
            // An arc equal to the smaller side rounds the short ends completely, giving a pill
            // shape.
            final int arc = Math.min(painted.width, painted.height);
            g2.fillRoundRect(painted.x, painted.y, painted.width, painted.height, arc, arc);
        } finally {
            g2.dispose();
        }
    }

    private static int thickness(final float expansion) {
        return Math.round(COLLAPSED_THICKNESS + (EXPANDED_THICKNESS - COLLAPSED_THICKNESS) * expansion);
    }

    /**
     * Keeps a 2-pixel margin and anchors the shape to the trailing edge, with sizes never below 1.
     * Vertical bounds (0, 0, 14, 100) with thickness 10 give width 6 at x 6, with y 2 and height
     * 96.
     */
    private Rectangle insetRect(final Rectangle bounds, final int thickness) {
        if (isVertical()) {
            final int width = Math.max(1, thickness - 4);
            final int x = bounds.x + bounds.width - 2 - width;
            final int y = bounds.y + 2;
            final int height = Math.max(1, bounds.height - 4);
            return new Rectangle(x, y, width, height);
        }
        final int height = Math.max(1, thickness - 4);
        final int x = bounds.x + 2;
        final int y = bounds.y + bounds.height - 2 - height;
        final int width = Math.max(1, bounds.width - 4);
        return new Rectangle(x, y, width, height);
    }

    /**
     * Treated as vertical while no scrollbar is installed.
     */
    private boolean isVertical() {
        return scrollbar == null || scrollbar.getOrientation() == JScrollBar.VERTICAL;
    }

    private static boolean isLightPanel() {
        // A missing Panel.background default is taken as a light panel.
        final Color color = UIManager.getColor("Panel.background");
        return color == null || ImageFX.isLight(color);
    }

    private static float getFloatProperty(final JComponent component, final String key, final float defaultValue) {
        final Object value = component.getClientProperty(key);
        return value instanceof Float ? (Float) value : defaultValue;
    }

    private static float clampUnit(final float value) {
        return value < 0f ? 0f : Math.min(value, 1f);
    }
}
