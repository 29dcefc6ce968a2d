/*
 * Scales images to an exact size. Shrinking halves the image step by step when higher quality is
 * asked for, and goes straight to the target otherwise. Any other case is drawn in one step.
 * Opaque sources give RGB results and all others ARGB, so transparency is kept.
 */
package com.fenrerix.core.image;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Image scaling.
 */
public final class ImageScaler {

    private ImageScaler() {
        // avoid instanciation
    }

    /**
     * Turns any Image into a BufferedImage and scales it with bicubic interpolation and stepwise
     * shrinking.
     */
    public static BufferedImage scale(final Image image, final int width, final int height) {
        return scale(ImageFX.toBufferedImage(image), width, height, RenderingHints.VALUE_INTERPOLATION_BICUBIC, true);
    }

    public static BufferedImage scale(final BufferedImage image, final int width, final int height, final Object hint, final boolean higherQuality) {
        final int type = (image.getTransparency() == BufferedImage.OPAQUE) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        int w;
        int h;
        BufferedImage ret = image;
        BufferedImage scratchImage = null;
        Graphics2D g2 = null;

        int prevW = ret.getWidth();
        int prevH = ret.getHeight();
        
        final boolean isTranslucent = image.getTransparency() != BufferedImage.OPAQUE;

        // The stepwise path is taken only when neither side grows; a target wider but shorter than
        // the source goes through the single-step branch.
        if (prevH >= height && prevW >= width) {
            // Returns the same instance, not a copy.
            if (prevH == height && prevW == width) return image;

            if (higherQuality) {
                w = image.getWidth();
                h = image.getHeight();
            } else {
                w = width;
                h = height;
            }

            // Each side halves until it would drop below its target, then snaps to it; for
            // example, 400x300 to 120x100 draws 200x150 and then 120x100.
            do {
                if (higherQuality && w > width) {
                    w /= 2;
                    if (w < width) {
                        w = width;
                    }
                }

                if (higherQuality && h > height) {
                    h /= 2;
                    if (h < height) {
                        h = height;
                    }
                }

                // Translucent images get a new buffer on every pass, because drawing a smaller
                // step over a reused one would let earlier pixels show through transparent areas.
                if (scratchImage == null || isTranslucent) {
                    // Use a single scratch buffer for all iterations
                    // and then copy to the final, correctly-sized image
                    // before returning
                    scratchImage = new BufferedImage(w, h, type);
                    if (g2 != null) g2.dispose();
                    g2 = scratchImage.createGraphics();
                }
                // Set on every pass because g2 may be a new graphics.
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
                g2.drawImage(ret, 0, 0, w, h, 0, 0, prevW, prevH, null);
                prevW = w;
                prevH = h;
                ret = scratchImage;

            } while (w != width || h != height);

            if (g2 != null) {
                g2.dispose();
            }

            // If we used a scratch buffer that is larger than our target size,
            // create an image of the right size and copy the results into it
            if (width != ret.getWidth() || height != ret.getHeight()) {
                scratchImage = new BufferedImage(width, height, type);
                g2 = scratchImage.createGraphics();
                g2.drawImage(ret, 0, 0, null);
                g2.dispose();
                ret = scratchImage;
            }
        } else {
            // enlarging in a single step
            scratchImage = new BufferedImage(width, height, type);
            g2 = scratchImage.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
            g2.drawImage(ret, 0, 0, width, height, 0, 0, prevW, prevH, null);
            g2.dispose();
            ret = scratchImage;
        }

        return ret;
    }
}
