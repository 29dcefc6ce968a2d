/*
 * Fades an image toward transparency as its rows go down, working as an AWT filter between a
 * producer and its consumer. Integer pixels that arrive in the source color model set by
 * substituteColorModel are passed on unchanged, but under the target model. Any other integer
 * pixels are turned into default ARGB one row at a time. Each row's alpha is then capped by a
 * limit that falls with the row's y, and filterRGBPixels hands the row on to the consumer.
 */
package com.fenrerix.core.image;

import java.awt.image.ColorModel;
import java.awt.image.ImageFilter;
import java.awt.image.IndexColorModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FadeImageFilter extends ImageFilter {

    private static final Logger logger = LoggerFactory.getLogger(FadeImageFilter.class);

    private int startOffset;
    private int fadeHeight;
    /**
     * Compared by identity, not equals, against the incoming model in setPixels.
     */
    private ColorModel sourceColorModel;
    private ColorModel targetColorModel;

    public FadeImageFilter(final int startOffset, final int fadeHeight) {
        this.startOffset = startOffset;
        this.fadeHeight = fadeHeight;
    }

    public void substituteColorModel(final ColorModel sourceColorModel, final ColorModel targetColorModel) {
        this.sourceColorModel = sourceColorModel;
        this.targetColorModel = targetColorModel;
    }

    public IndexColorModel filterIndexColorModel(final IndexColorModel m) {
        logger.error("This is not what we intended...");
        return m;
    }

    /**
     * Expects pixels already in default ARGB form and caps each alpha byte at max while keeping
     * the RGB bits; for example, with max 60, alpha 200 becomes 60 and alpha 30 stays 30.
     */
    public void filterRGBPixels(final int x, final int y, final int w, final int h, final int pixels[], final int off, final int scansize, final int max) {
        int alpha;
        int transparency;
        // The inner loop advances index by w, so adding scansize-w moves it to the start of the
        // next row.
        for (int j=0, index=off; j < h; j++, index+=scansize-w) {
            for (int i=0; i < w; i++) {
                alpha = pixels[index]>>>24;
                if (alpha < max)
                    transparency = alpha;
                else
                    transparency = max;
                pixels[index] = ((transparency & 0xff)<<24)
                        | (pixels[index] & 0xffffff);
                index++;
            }
        }
        consumer.setPixels(x, y, w, h, ColorModel.getRGBdefault(), pixels, off, scansize);
    }

    /**
     * @see ImageConsumer#setPixels(int, int, int, int, ColorModel, byte[], int, int)
     */
    @Override
    public void setPixels(int x, final int y, int width, final int height, final ColorModel colorModel, final byte[] pixels, int off, final int scansize) {
        throw new RuntimeException("Not implemented.");
    }

    @Override
    public void setPixels(final int x, final int y, final int width, final int height, final ColorModel colorModel, final int pixels[], final int off, final int scansize) {
        if (colorModel == sourceColorModel) {
            consumer.setPixels(x, y, width, height, targetColorModel, pixels, off, scansize);
        } else {
            int i,j, index;
            int fadeable;
            // Reused for every row; getRGB turns each pixel into default ARGB so its top byte is
            // the alpha that filterRGBPixels reads.
            int[] line = new int[width];
            for (j=0, index = off; j < height; j++, index+=(scansize-width)) {
                for (i=0; i<width; i++, index++) {
                    line[i] = colorModel.getRGB(pixels[index]);
                }
                // The limit comes from the row's own y, also when one call delivers many rows. For
                // example, row 0 gives 60, and row fadeHeight gives 60-70, which is clamped to 0.
                fadeable = (int) ((y + j) / (double)fadeHeight * 70);
                fadeable = 60 - fadeable;
                fadeable = Math.max(0, fadeable);
                filterRGBPixels(x, y + j, width, 1, line, 0, width, fadeable);
            }
        }
    }
}
