/*
 * Builds button images for the four combinations of selected and disabled by drawing a background
 * and outline around a given icon. The position string chooses which corners are rounded, so
 * adjacent buttons join into one bar. create picks the variant, and getInstance returns a
 * segmented textured factory only for that style on Windows, and null otherwise. Each variant
 * sizes a scratch buffer from the icon, fills a gradient background and strokes the outline. A
 * selected variant then adds an inner shadow, and the icon is drawn last, lightened when disabled.
 */
package com.fenrerix.core.image;

import com.fenrerix.core.OperatingSystem;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

/**
 * ButtonImageFactory creates images for any of an ordinary button's
 * states.
 * <p>
 * ButtonImageFactory derives the image for the disabled and selected
 * states from the normal icon.
 * <p>
 * getInstance() should be able to instantiate the correct type depending on the operating
 * system and other hints provided by the client via the state param.
 * Only the semantics of the state param are defined in this interface.
 * All state values not relating to the individual button's position within a
 * bar are user defined and thus the responsibility of the client, i.e. this
 * class does not attach any individual meaning to custom defined constants.
 */
public abstract class ButtonImageFactory {

    /** Indicates a button position within a bar, i.e. the bar consists of this button only. */
    public static final String ONLY = "only";
    /** Indicates a button position within a bar, i.e. this button is the first of many in said bar. */
    public static final String FIRST = "first";
    /** Indicates a button position within a bar, i.e. this button is the last of many in said bar. */
    public static final String LAST = "last";
    /** Indicates a button position within a bar, i.e. this button is any one inbetween a first and a last button in said bar. */
    public static final String MIDDLE = "middle";
    /** Indicates segmented, textured button style. */
    public static final String SEGMENTED_TEXTURED = "segmentedTextured";

    /**
     * Both flags are tested before either alone; checking selected first would send a selected
     * disabled button to the selected variant.
     */
    public Image create(final Image normalImage, final String state, boolean selected, boolean disabled) {
        if (selected && disabled) return createSelectedDisabled(normalImage, state);
        else if (selected) return createSelected(normalImage, state);
        else if (disabled) return createDisabled(normalImage, state);
        else return createPlain(normalImage, state);
    }

    public abstract Image createPlain(final Image normalImage, final String state);

    public abstract Image createSelected(final Image normalImage, final String state);

    public abstract Image createDisabled(final Image normalImage, final String state);

    public abstract Image createSelectedDisabled(final Image normalImage, final String state);

    public static ButtonImageFactory getInstance(final String state) {
        // Callers must handle null: any other style, or this style on another system, yields no
        // factory.
        if (ButtonImageFactory.SEGMENTED_TEXTURED.equals(state) && OperatingSystem.isWindows())
            return new SegmentedTexturedButtonImageFactory();
        else
            return null;
    }

    private static class SegmentedTexturedButtonImageFactory extends ButtonImageFactory {

        /**
         * DARK to DARKER strokes outlines and inner borders, WHITE to LIGHT_GRAY fills plain
         * backgrounds, and HIGHLIGHT to SHADOW fills selected ones.
         */
        private static final Color DARK = new Color(0x555555);
        private static final Color DARKER = new Color(0x4c4c4c);
        private static final Color WHITE = Color.WHITE;
        private static final Color LIGHT_GRAY = new Color(0xB7B7B7);
        private static final Color HIGHLIGHT = new Color(0xBDBDBD);
        private static final Color SHADOW = new Color(0x9F9F9F);

        private SegmentedTexturedButtonImageFactory() {
        }


        /** {@inheritDoc} */
		public Image createPlain(final Image normalImage, final String state) {
            // The icon is drawn inset pixels from the left and radius pixels from the top. The
            // buffer adds inset on each side and 2*radius+1 in height, so a 16 by 16 icon gives a
            // 28 by 23 image. All four variants share this layout.
            final int inset = 6;
            final int radius = 3;
            final BufferedImage img = ImageFX.createARGBScratchBuffer(normalImage.getWidth(null) + (2 * inset),
                    normalImage.getHeight(null) + ((2 * radius) + 1));
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Background, then outline, then icon, so each layer is drawn over the one before.
            fillBackground(inset, radius, state, g, img.getWidth(), img.getHeight());
            drawOutline(inset, radius, state, g, img.getWidth(), img.getHeight());
            g.drawImage(normalImage, inset, radius, null);
            g.dispose();
            return img;
        }

        /** {@inheritDoc} */
		public Image createDisabled(final Image normalImage, final String state) {
            final int inset = 6;
            final int radius = 3;
            final BufferedImage img = ImageFX.createARGBScratchBuffer(normalImage.getWidth(null) + (2 * inset),
                    normalImage.getHeight(null) + ((2 * radius) + 1));
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            fillBackground(inset, radius, state, g, img.getWidth(), img.getHeight());
            drawOutline(inset, radius, state, g, img.getWidth(), img.getHeight());
            // This is the only difference from the plain variant: the icon goes through
            // ImageFX.lighten first.
            g.drawImage(ImageFX.lighten(normalImage), inset, radius, null);
            g.dispose();
            return img;
        }

        /** {@inheritDoc} */
		public Image createSelected(final Image normalImage, final String state) {
            final int inset = 6;
            final int radius = 3;
            final BufferedImage img = ImageFX.createARGBScratchBuffer(normalImage.getWidth(null) + (2 * inset),
                    normalImage.getHeight(null) + ((2 * radius) + 1));
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            fillSelectedBackground(inset, radius, state, g, img.getWidth(), img.getHeight());
            drawOutline(inset, radius, state, g, img.getWidth(), img.getHeight());
            // The inner border is drawn after the outline and before the icon, so its shading sits
            // inside the stroked edge and the icon stays on top.
            drawInnerBorder(radius, state, g, img.getWidth(), img.getHeight());
            g.drawImage(normalImage, inset, radius, null);
            g.dispose();
            return img;
        }

        /** {@inheritDoc} */
		public Image createSelectedDisabled(final Image normalImage, final String state) {
            final int inset = 6;
            final int radius = 3;
            final BufferedImage img = ImageFX.createARGBScratchBuffer(normalImage.getWidth(null) + (2 * inset),
                    normalImage.getHeight(null) + ((2 * radius) + 1));
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Selected background and inner border, combined with the lightened icon of the
            // disabled variant.
            fillSelectedBackground(inset, radius, state, g, img.getWidth(), img.getHeight());
            drawOutline(inset, radius, state, g, img.getWidth(), img.getHeight());
            drawInnerBorder(radius, state, g, img.getWidth(), img.getHeight());
            g.drawImage(ImageFX.lighten(normalImage), inset, radius, null);
            g.dispose();
            return img;
        }

        private static void drawInnerBorder(final int radius, final String state, final Graphics2D g, final int width, final int height) {
            // The clip is saved and restored. The rectangles are drawn through copies of g, so
            // their translations do not carry over to g.
            final Shape clip = g.getClip();
            Color c1 = new Color(DARK.getRed(), DARK.getGreen(), DARK.getBlue(), 0xFF);
            Color c2 = new Color(DARK.getRed(), DARK.getGreen(), DARK.getBlue(), 0x7F);
            g.setPaint(new GradientPaint(0, 0, c1, 0, 6, c2));
            if (ONLY.equals(state) || FIRST.equals(state)) {
                // Five nested rectangles, each one pixel further in and fainter. Alpha falls by 42
                // per step, from 213 at i = 1 to 45 at i = 5, shading the inside of the edge.
                for (int i=1; i<6; i++) {
                    Graphics2D g2 = (Graphics2D)g.create();
                    g2.translate(i, i);
                    int alpha = 0xFF-(i*42);
                    g2.setPaint(new GradientPaint(0, 0, new Color(DARK.getRed(), DARK.getGreen(), DARK.getBlue(), alpha), 0, height-2, new Color(DARKER.getRed(), DARKER.getGreen(), DARKER.getBlue(), alpha)));
                    // Translated by i and narrowed by 2*i, the rectangle is inset i pixels on both
                    // sides, and its bottom sits at height-i-2.
                    g2.drawRect(0, 0, width-(i<<1)-1, height-(i<<1)-2);
                    g2.dispose();
                }
            }
            if (MIDDLE.equals(state) || LAST.equals(state)) {
                for (int i=1; i<6; i++) {
                        Graphics2D g2 = (Graphics2D)g.create();
                        // Starting one pixel further left and one pixel wider puts the right edge
                        // at width-i-1, as for a first button. The left edge sits at i-1, reaching
                        // x = 0 at i = 1.
                        g2.translate(i-1, i);
                        int alpha = 0xFF-(i*42);
                        g2.setPaint(new GradientPaint(0, 0, new Color(DARK.getRed(), DARK.getGreen(), DARK.getBlue(), alpha), 0, height-2, new Color(DARKER.getRed(), DARKER.getGreen(), DARKER.getBlue(), alpha)));
                        g2.drawRect(0, 0, width-(i<<1), height-(i<<1)-2);
                        g2.dispose();
                    }
            }
            g.setClip(clip);
        }

        private void drawOutline(final int inset, final int radius, final String state, final Graphics2D g, final int width, final int height) {
            g.setPaint(new GradientPaint(0, 0, DARK, 0, height-2, DARKER));
            // Arcs are 2*radius, here 6. The outline's bottom is at height-2, one row above the
            // fill's bottom.
            if (ONLY.equals(state)) g.drawRoundRect(0, 0, width-1, height-2, radius<<1, radius<<1);
            if (FIRST.equals(state)) {
                g.drawLine(width-1, 0, width-1, height-2);
                // The straight right edge, plus a rounded rectangle running 2*inset past the right
                // side, leaves only the left corners visibly rounded.
                g.drawRoundRect(0, 0, width+(inset<<1), height-2, radius<<1, radius<<1);
            }
            // The left edge lies at x = -1, outside the image, so only the top, bottom and right
            // edges show. The last button draws no left edge either, so neighbours share each
            // right edge as their divider.
            if (MIDDLE.equals(state)) g.drawRect(-1, 0, width, height-2);
            // Starting 2*inset+1 pixels left of the image hides the left corners, keeping the
            // right ones rounded with the right edge at width-1.
            if (LAST.equals(state)) g.drawRoundRect(-(inset<<1)-1, 0, width+(inset<<1), height-2, radius<<1, radius<<1);
        }

        private void fillSelectedBackground(final int inset, final int radius, final String state, final Graphics2D g, final int width, final int height) {
            fillShape(inset, radius, state, g, width, height, new GradientPaint(0, 0, HIGHLIGHT, 0, height-1, SHADOW));
        }

        private void fillBackground(final int inset, final int radius, final String state, final Graphics2D g, final int width, final int height) {
            fillShape(inset, radius, state, g, width, height, new GradientPaint(0, 0, WHITE, 0, height-1, LIGHT_GRAY));
        }

        /**
         * A position string matching none of the four checks fills and outlines nothing, so only
         * the icon is drawn.
         */
        private static void fillShape(final int inset, final int radius, final String state, final Graphics2D g, final int width, final int height, final GradientPaint paint) {
            g.setPaint(paint);
            if (ONLY.equals(state)) g.fillRoundRect(0, 0, width, height, inset<<1, radius << 1);
            if (FIRST.equals(state)) g.fillRoundRect(0, 0, width+(inset<<1), height, inset<<1, radius << 1);
            if (MIDDLE.equals(state)) g.fillRect(-1, 0, width+1, height);
            // -inset<<1 parses as (-inset)<<1 = -12, so the fill runs from -12 to width and only
            // its right corners, with 12 by 6 arcs, stay rounded.
            if (LAST.equals(state)) g.fillRoundRect(-inset<<1, 0, width+(inset<<1), height, inset<<1, radius << 1);
        }
    }
}
