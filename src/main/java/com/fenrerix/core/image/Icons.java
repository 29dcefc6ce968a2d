/*
 * Builds Swing icons that either wrap other icons or draw text. The kinds are a text label with an
 * optional rounded badge, a copy turned a quarter turn, a color-inverted copy, and a copy rendered
 * ahead of time at two resolutions. Each wrapper takes its size from what it wraps, with width and
 * height swapped for the rotated one, and hands accessibility on to it. Inverted copies are cached
 * per source icon in a map shared by all callers and locked on itself. High-DPI drawing leans on
 * ImageFX for the scale factor and for images sized to it.
 */
package com.fenrerix.core.image;

import com.fenrerix.core.swing.MultiResolutionIcon;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.IllegalComponentStateException;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleIcon;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleStateSet;
import javax.swing.Icon;
import javax.swing.JComponent;

public class Icons {

    /**
     * Keyed by the source icon's equals and hashCode; nothing in this class removes entries, so
     * each negative stays cached for as long as the class is loaded.
     */
    private static final Map<Icon, Icon> negativeIconCache = new HashMap<>();

    private Icons() {}

    public static Icon createBufferedIcon(final Icon icon) {
        return new BufferedIcon(icon);
    }

    public static Icon rotateUp(final Icon icon) {
        return new RotateIcon(icon, true);
    }

    public static Icon rotateDown(final Icon icon) {
        return new RotateIcon(icon, false);
    }

    public static Icon createTextIcon(final JComponent component, final String text) {
        // Goes to the sub-text overload with no sub-text and zero padding, so only the text is
        // drawn.
        return createTextIcon(component, text, (String)null);
    }

    public static Icon createTextIcon(final JComponent component, final String text, final String subText) {
        return new TextIcon(component, null, text, subText, 0);
    }

    public static Icon createTextIcon(final JComponent component, final Color color, final String text) {
        return new TextIcon(component, color, text, 0);
    }

    public static Icon createTextIcon(final JComponent component, final Color color, final String text, final String subText) {
        return new TextIcon(component, color, text, subText, 0);
    }

    public static Icon createTextIcon(final JComponent component, final String text, final int padding) {
        return new TextIcon(component, null, text, padding);
    }

    /**
     * Returns null for null input and the same NegativeIcon for repeated calls with an equal icon;
     * the lookup and the insert run under one lock, so concurrent callers cannot create two.
     */
    public static Icon createNegative(final Icon icon) {
        if (icon == null) return null;
        synchronized (negativeIconCache) {
            final Icon value = negativeIconCache.get(icon);
            if (value != null) return value;
            final NegativeIcon negativeIcon = new NegativeIcon(icon);
            negativeIconCache.put(icon, negativeIcon);
            return negativeIcon;
        }
    }

    /**
     * Sizes itself from the component's font metrics and recomputes whenever the component's font
     * property changes; the listener added in the constructor keeps this icon reachable from the
     * component.
     */
    private static class TextIcon implements Accessible, Icon {

        private AccessibleTextIcon accessibleContext;
        private int width;
        private int height;
        private JComponent component;
        private Color color;
        private String text;
        private String subText;
        private int padding;

        public TextIcon(final JComponent component, final Color color, final String text, final int padding) {
            this(component, color, text, null, padding);
        }

        public TextIcon(final JComponent component, final Color color, final String text, final String subText, final int padding) {
            this.color = color;
            this.component = component;
            this.padding = padding;
            setText(text);
            this.subText = subText;
            // setText has already called updateSize while subText was still null, so the size must
            // be redone once subText is set.
            if (subText != null) updateSize();

            this.component.addPropertyChangeListener("font", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent event) {
                    updateSize();
                }
            });
        }

        public final String getText() {
            return text;
        }

        private void setText(final String text) {
            this.text = text;
            updateSize();
        }

        private boolean hasSubText() {
            return !(subText == null || subText.isEmpty());
        }

        private void updateSize() {
            // compute width & height
            final Font font = component.getFont();
            final FontMetrics fontMetrics = component.getFontMetrics(font);
            // With sub-text, the extra line height covers the badge, which starts half a line
            // height after the text and is half a line height wider than the sub-text; for
            // example, padding 3 adds 6, and a 16-pixel line adds 16 more.
            width = (hasSubText()) ? fontMetrics.stringWidth(text + subText) + (padding << 1) + fontMetrics.getHeight() : fontMetrics.stringWidth(text) + (padding << 1);
            height = fontMetrics.getHeight();
            // Lets the component's layout pick up the new size.
            component.revalidate();
        }

        public void paintIcon(final Component component, final Graphics graphics, final int x, final int y) {
            final Graphics2D g2 = (Graphics2D)graphics.create();
            final Toolkit toolkit = Toolkit.getDefaultToolkit();
            // Uses the desktop's font rendering hints when the toolkit provides them, and plain
            // text antialiasing otherwise.
            final Map fontHints = (Map) toolkit.getDesktopProperty("awt.font.desktophints");
            if (fontHints != null) g2.addRenderingHints(fontHints);
            else g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setFont(this.component.getFont());
            if (color == null) g2.setColor(this.component.getForeground());
            else g2.setColor(color);
            final FontMetrics fontMetrics = g2.getFontMetrics();
            // Moves the origin to the text baseline, so drawString at y 0 sits inside the icon's
            // top edge.
            g2.translate(x, y + fontMetrics.getAscent());
            g2.drawString(text, padding, 0);
            if (hasSubText()) {
                final float hiDPIScaleFactor = ImageFX.getHiDPIScaleFactor();
                final int width = fontMetrics.stringWidth(subText) + fontMetrics.getHeight() / 2;
                final int height = fontMetrics.getHeight();
                // The badge is drawn into its own image because DstOut below must clear pixels of
                // the badge only, not whatever is already under the icon; scaling its graphics by
                // the same factor keeps coordinates in logical units.
                final BufferedImage bufferedImage = ImageFX.createCompatibleImage(width, height, hiDPIScaleFactor);
                final Graphics2D buffered = (Graphics2D) bufferedImage.getGraphics();
                buffered.scale(hiDPIScaleFactor, hiDPIScaleFactor);
                buffered.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                buffered.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                buffered.setFont(this.component.getFont());
                if (color == null) buffered.setColor(this.component.getForeground());
                else buffered.setColor(color);
                final Shape shape = new RoundRectangle2D.Float(0, 0, width, height, fontMetrics.getHeight(), fontMetrics.getHeight());
                buffered.fill(shape);
                // DstOut makes the text pixels transparent, which punches the sub-text out of
                // the filled shape.
                buffered.setComposite(AlphaComposite.DstOut);
                buffered.drawString(subText, fontMetrics.getHeight() / 4, fontMetrics.getAscent());
                buffered.dispose();
                // Drops to device pixels so the high-resolution image is drawn unscaled, places it
                // half a line height past the main text with its top at the icon's top edge, then
                // restores the scale.
                g2.scale(1f / hiDPIScaleFactor, 1f / hiDPIScaleFactor);
                g2.drawImage(bufferedImage, (int) ((fontMetrics.stringWidth(text) + fontMetrics.getHeight() / 2) * hiDPIScaleFactor), (int) (-fontMetrics.getAscent() * hiDPIScaleFactor), null);
                g2.scale(hiDPIScaleFactor, hiDPIScaleFactor);
            }
            g2.dispose();
        }

        public int getIconWidth() {
            return width;
        }

        public int getIconHeight() {
            return height;
        }

        public AccessibleContext getAccessibleContext() {
            // Created on first request and kept afterwards.
            if (accessibleContext == null) accessibleContext = new AccessibleTextIcon();
            return accessibleContext;
        }

        /**
         * The description reads the icon's text, and setting it goes through setText, so the icon
         * size is recomputed.
         */
        private class AccessibleTextIcon extends AccessibleContext implements AccessibleIcon {

            private TextIcon textIcon = TextIcon.this;

            public Accessible getAccessibleChild(final int i) {
                return null;
            }

            public AccessibleRole getAccessibleRole() {
                return AccessibleRole.TEXT;
            }

            public AccessibleStateSet getAccessibleStateSet() {
                return null;
            }

            public int getAccessibleIndexInParent() {
                return -1;
            }

            public int getAccessibleChildrenCount() {
                return 0;
            }

            public Locale getLocale() throws IllegalComponentStateException {
                return null;
            }

            public String getAccessibleIconDescription() {
                return textIcon.getText();
            }

            public void setAccessibleIconDescription(final String s) {
                textIcon.setText(s);
            }

            public int getAccessibleIconWidth() {
                return textIcon.getIconWidth();
            }

            public int getAccessibleIconHeight() {
                return textIcon.getIconHeight();
            }
        }
    }

    /**
     * Turns the wrapped icon a quarter turn, counterclockwise for up and clockwise for down,
     * swapping its width and height.
     */
    private static class RotateIcon implements Accessible, Icon {

        private Icon icon;
        private int angle;

        public RotateIcon(final Icon icon, final boolean up) {
            this.icon = icon;
            this.angle = up ? -90 : 90;
        }

        public void paintIcon(final Component component, final Graphics graphics, final int x, final int y) {
            final Graphics2D g2 = (Graphics2D)graphics.create();
            final int width = icon.getIconWidth();
            final int height = icon.getIconHeight();
            final int halfWidth = width / 2;
            final int halfHeight = height / 2;
            // Halving truncates, so for an odd size the drawing is shifted by one pixel on the
            // axis that needs it; for example, a width of 15 gives a half of 7 and a modifier of
            // -1.
            final int widthModifier = (width % 2 == 0) ? 0 : -1;
            final int heightModifier = (height % 2 == 0) ? 0 : -1;
            // Moves the origin to the middle of the rotated box, whose width is the wrapped
            // height, so the rotation turns about its centre and the icon is then drawn centred on
            // it.
            g2.translate(x + halfHeight, y + halfWidth);
            g2.rotate(Math.toRadians(angle));
            if (angle == -90) {
                icon.paintIcon(component, g2, 0 + widthModifier - halfWidth, -halfHeight);
            } else {
                icon.paintIcon(component, g2, -halfWidth, -halfHeight + heightModifier);
            }
            g2.dispose();
        }

        public int getIconWidth() {
            return icon.getIconHeight();
        }

        public int getIconHeight() {
            return icon.getIconWidth();
        }

        public AccessibleContext getAccessibleContext() {
            if (icon instanceof Accessible) return ((Accessible)icon).getAccessibleContext();
            else return null;
        }
    }

    /**
     * Paints the wrapped icon into an image, inverts it with ImageFX.NegativeOp and keeps the
     * result, rendering again only when the graphics reports a different high-DPI scale factor.
     */
    private static class NegativeIcon implements Accessible, Icon {
        private final Icon icon;
        private Image negativeImage;
        private float scaleFactor;

        public NegativeIcon(final Icon icon) {
            this.icon = icon;
        }

        public int getIconHeight() {
            return icon.getIconHeight();
        }

        public int getIconWidth() {
            return icon.getIconWidth();
        }

        public void paintIcon(final Component component, final Graphics graphics, final int x, final int y) {
            final float hiDPIScaleFactor = ImageFX.getHiDPIScaleFactor(graphics);
            if (negativeImage == null || hiDPIScaleFactor != scaleFactor) {
                scaleFactor = hiDPIScaleFactor;
                final BufferedImage buffered = ImageFX.createCompatibleImage(icon.getIconWidth(), icon.getIconHeight(), hiDPIScaleFactor);
                final Graphics2D gg = (Graphics2D)buffered.getGraphics();
                // Scaling the graphics by the factor lets the wrapped icon paint in its own
                // logical units onto the larger image.
                gg.scale(hiDPIScaleFactor, hiDPIScaleFactor);
                icon.paintIcon(component, gg, 0, 0);
                negativeImage = new ImageFX.NegativeOp().filter(buffered, null);
                gg.dispose();
            }
            final Graphics2D g = ((Graphics2D)graphics);
            // Works on the caller's graphics rather than a copy, so the scale is set back after
            // drawing; the position is multiplied by the factor because it is given in logical
            // units.
            g.scale(1f / hiDPIScaleFactor, 1f / hiDPIScaleFactor);
            g.drawImage(negativeImage, (int)(x * hiDPIScaleFactor), (int)(y * hiDPIScaleFactor), null);
            g.scale(hiDPIScaleFactor, hiDPIScaleFactor);
        }

        public AccessibleContext getAccessibleContext() {
            return icon instanceof Accessible ? ((Accessible)icon).getAccessibleContext() : null;
        }
    }

    /**
     * Renders the wrapped icon once at factor 1/s and once at 2/s, where s is
     * ImageFX.getScaleFactor(), and hands both images to MultiResolutionIcon; with s of 2, for
     * example, the factors are 0.5 and 1.
     */
    private static class BufferedIcon implements Accessible, Icon {

        private final MultiResolutionIcon multiResolutionIcon;

        public BufferedIcon(final Icon icon) {
            final int scaleFactor = ImageFX.getScaleFactor();
            final BufferedImage bufferedImage1 = ImageFX.createCompatibleImage(icon.getIconWidth(), icon.getIconHeight(), 1f / scaleFactor);
            final Graphics2D gg1 = (Graphics2D)bufferedImage1.getGraphics();
            gg1.scale(1d / scaleFactor, 1d / scaleFactor);
            // Painted with a null component, so the wrapped icon must not need one.
            icon.paintIcon(null, gg1, 0, 0);
            gg1.dispose();
            final BufferedImage bufferedImage2 = ImageFX.createCompatibleImage(icon.getIconWidth(), icon.getIconHeight(), 2f / scaleFactor);
            final Graphics2D gg2 = (Graphics2D)bufferedImage2.getGraphics();
            gg2.scale(2d / scaleFactor, 2d / scaleFactor);
            icon.paintIcon(null, gg2, 0, 0);
            gg2.dispose();
            multiResolutionIcon = new MultiResolutionIcon(bufferedImage1, bufferedImage2);
            // Prefers the AccessibleIcon description and falls back to the general accessible
            // description. No description is set for icons that are not Accessible or have no
            // accessible context.
            if (icon instanceof Accessible) {
                final AccessibleContext accessibleContext = ((Accessible)icon).getAccessibleContext();
                if (accessibleContext instanceof AccessibleIcon) {
                    multiResolutionIcon.setDescription(((AccessibleIcon) accessibleContext).getAccessibleIconDescription());
                } else if (accessibleContext != null) {
                    multiResolutionIcon.setDescription(accessibleContext.getAccessibleDescription());
                }
            }
        }

        public void paintIcon(final Component component, final Graphics g, final int x, final int y) {
            multiResolutionIcon.paintIcon(component, g, x, y);
        }

        public int getIconWidth() {
            return multiResolutionIcon.getIconWidth();
        }

        public int getIconHeight() {
            return multiResolutionIcon.getIconHeight();
        }

        public AccessibleContext getAccessibleContext() {
            return multiResolutionIcon.getAccessibleContext();
        }

        @Override
        public String toString() {
            return "BufferedIcon{" +
                    "bufferedIcon=" + multiResolutionIcon +
                    '}';
        }
    }
}
