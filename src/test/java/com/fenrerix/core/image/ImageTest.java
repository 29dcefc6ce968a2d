/*
 * Checks the image helpers by drawing small solid images or icons and reading single pixels back.
 * It covers ImageFX colour effects and conversions, reflections, shadows and frames, the HiDPI
 * wrapper, ImageScaler, the Icons transforms and ButtonImageFactory's state selection. paint() and
 * filled() turn icons and solid fills into readable BufferedImages, so the assertions can compare
 * exact ARGB values. The HiDPI test rewrites a private static field by reflection and restores it
 * in a finally block, so other tests in the same JVM keep the original factor.
 */
package com.fenrerix.core.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleIcon;
import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * Effects, HiDPI, scaling and ButtonImageFactory run headless too; screen compatible images,
 * frames, reflections and icons ask the screen device, so they need X (Xvfb).
 */
class ImageTest {

    /** A 4x2 black icon with a red top-left pixel. */
    private static final Icon PLAIN = new Icon() {
        public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
            g.setColor(Color.BLACK);
            g.fillRect(x, y, 4, 2);
            g.setColor(Color.RED);
            g.fillRect(x, y, 1, 1);
        }

        public int getIconWidth() {
            return 4;
        }

        public int getIconHeight() {
            return 2;
        }
    };

    /**
     * Renders the icon at its own size into a transparent ARGB image so its pixels can be read;
     * PLAIN ignores the component, so null is passed.
     */
    private static BufferedImage paint(final Icon icon) {
        final BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return image;
    }

    /**
     * The type parameter lets tests see how each raster format (565, 3-byte BGR, int RGB or ARGB)
     * is handled by the same effect.
     */
    private static BufferedImage filled(final int type, final Color color) {
        final BufferedImage image = new BufferedImage(8, 8, type);
        final Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 8, 8);
        g.dispose();
        return image;
    }

    @Test
    void effectsAndConversions() throws Exception {
        // a black 565 pixel turns white
        assertEquals(0xffffffff, ImageFX.negative(filled(BufferedImage.TYPE_USHORT_565_RGB, Color.BLACK)).getRGB(0, 0));
        // alpha is kept
        assertEquals(0x8000ffff, ImageFX.negative(filled(BufferedImage.TYPE_INT_ARGB, new Color(255, 0, 0, 128))).getRGB(1, 1));
        // Black lightens to 0x7f in each channel, about half way to white.
        assertEquals(0xff7f7f7f, ImageFX.lighten(filled(BufferedImage.TYPE_INT_RGB, Color.BLACK)).getRGB(0, 0));
        // toGray leaves all three channels equal, and pure red maps to 0x90 in each.
        final int gray = ImageFX.toGray(filled(BufferedImage.TYPE_INT_RGB, Color.RED)).getRGB(0, 0);
        assertEquals(gray & 0xff, gray >> 8 & 0xff);
        assertEquals(gray & 0xff, gray >> 16 & 0xff);
        assertEquals(0x90, gray & 0xff);

        final BufferedImage rgb = filled(BufferedImage.TYPE_3BYTE_BGR, Color.BLUE);
        // An image without alpha becomes 4-byte ABGR, while one already INT_ARGB is returned as
        // the same instance.
        assertEquals(BufferedImage.TYPE_4BYTE_ABGR, ImageFX.toARGBImage(rgb).getType());
        final BufferedImage argb = ImageFX.toARGBImage(filled(BufferedImage.TYPE_INT_RGB, Color.BLUE));
        assertSame(argb, ImageFX.toARGBImage(argb));
        // A round trip through PNG bytes keeps the bottom-right pixel blue.
        final BufferedImage png = ImageIO.read(new ByteArrayInputStream(ImageFX.toByteArray(rgb, "png")));
        assertEquals(Color.BLUE.getRGB(), png.getRGB(7, 7));
        // toBufferedImage paints the icon, so PLAIN's red top-left pixel survives.
        assertEquals(0xffff0000, ImageFX.toBufferedImage(PLAIN).getRGB(0, 0));
    }

    @Test
    void reflectionsShadowsAndFrames() {
        final BufferedImage red = filled(BufferedImage.TYPE_INT_ARGB, Color.RED);
        final BufferedImage reflected = ImageFX.addReflection(red, 20);
        assertEquals(30, reflected.getHeight());
        assertEquals(0xffff0000, reflected.getRGB(10, 10));
        // the reflection below fades: FadeImageFilter caps alpha at 60 and less further down
        final int top = reflected.getRGB(10, 20) >>> 24;
        final int bottom = reflected.getRGB(10, 29) >>> 24;
        assertTrue(top > 0 && top <= 60 && bottom < top, top + " " + bottom);
        // a source delivering all rows in one call fades them too
        final int[] pixels = new int[40];
        Arrays.fill(pixels, 0xffff0000);
        final BufferedImage fade = ImageFX.toBufferedImage(Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(new MemoryImageSource(4, 10, pixels, 0, 4), new FadeImageFilter(0, 10))));
        assertEquals(List.of(60, 25), List.of(fade.getRGB(0, 0) >>> 24, fade.getRGB(0, 5) >>> 24));
        // A 10x10 reflection image for the 8x8 source is rejected.
        assertThrows(IllegalArgumentException.class, () -> ImageFX.addReflection(red, new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB)));
        assertEquals(0xffff0000, ImageFX.toScreenCompatibleImage(red).getRGB(3, 3));
        final BufferedImage op = new ImageFX.ReflectionOp(10).filter(red, null);
        assertEquals(List.of(10, 15), List.of(op.getWidth(), op.getHeight()));

        // The centre stays opaque red, the area below it is black with partial alpha, and the
        // top-left corner is fully transparent.
        final BufferedImage shadow = ImageFX.addDropShadow(red, 30, 30);
        assertEquals(0xffff0000, shadow.getRGB(15, 15));
        final int below = shadow.getRGB(15, 25);
        assertTrue(below >>> 24 > 0 && (below & 0xffffff) == 0, Integer.toHexString(below));
        assertEquals(0, shadow.getRGB(0, 0) >>> 24);

        // The picture frame leaves its corner transparent and keeps the red picture in the middle.
        final BufferedImage frame = ImageFX.createPictureFrame(red, 20, 20);
        assertEquals(0, frame.getRGB(0, 0) >>> 24);
        assertEquals(0xff0000, frame.getRGB(10, 10) & 0xffffff);
        // addFrame paints a green border at column 0 and keeps the red image inside at (5, 5).
        final BufferedImage framed = ImageFX.addFrame(red, 10, 10, Color.GREEN);
        assertEquals(0xff00ff00, framed.getRGB(0, 5));
        assertEquals(0xffff0000, framed.getRGB(5, 5));
    }

    @Test
    void hiDPIResolutionCarriesFullPixels() throws Exception {
        final BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
        // At the factor found at class load in this environment, the image comes back unchanged.
        assertSame(image, ImageFX.toHiDPIResolution(image));
        // a 2x screen: Xvfb has none, so the factor found at class load is set
        final Field factor = ImageFX.class.getDeclaredField("hiDPIScaleFactor");
        factor.setAccessible(true);
        final float old = factor.getFloat(null);
        // At factor 2 the logical size halves to 20x10, while the full 40x20 image is kept as the
        // resolution variant for that size.
        factor.setFloat(null, 2f);
        try {
            final Image hiDPI = ImageFX.toHiDPIResolution(image);
            assertTrue(ImageFX.isMultiResolutionImage(hiDPI));
            assertEquals(20, hiDPI.getWidth(null));
            assertEquals(10, hiDPI.getHeight(null));
            assertSame(image, ((BaseMultiResolutionImage) hiDPI).getResolutionVariant(40, 20));
        } finally {
            // Restored so later tests run with the factor found at class load.
            factor.setFloat(null, old);
        }
    }

    @Test
    void scalesInStepsAndInOne() {
        final BufferedImage opaque = filled(BufferedImage.TYPE_INT_RGB, Color.GREEN);
        // Scaling to the current size returns the same image.
        assertSame(opaque, ImageScaler.scale(opaque, 8, 8, null, true));
        // Downscaling keeps the source's opaque RGB type and its green colour.
        final BufferedImage small = ImageScaler.scale((Image) opaque, 3, 2);
        assertEquals(List.of(3, 2, BufferedImage.TYPE_INT_RGB), List.of(small.getWidth(), small.getHeight(), small.getType()));
        assertEquals(Color.GREEN.getRGB(), small.getRGB(2, 1));
        // Upscaling with bilinear interpolation keeps the ARGB type of the source.
        final BufferedImage large = ImageScaler.scale(filled(BufferedImage.TYPE_INT_ARGB, Color.GREEN), 20, 4, RenderingHints.VALUE_INTERPOLATION_BILINEAR, false);
        assertEquals(List.of(20, 4, BufferedImage.TYPE_INT_ARGB), List.of(large.getWidth(), large.getHeight(), large.getType()));
    }

    @Test
    void iconsRotateNegateAndBuffer() {
        // Rotating swaps width and height, from 4x2 to 2x4.
        final Icon up = Icons.rotateUp(PLAIN);
        assertEquals(List.of(2, 4), List.of(up.getIconWidth(), up.getIconHeight()));
        // the red top-left pixel goes to the bottom left, and to the top right going down
        assertEquals(0xffff0000, paint(up).getRGB(0, 3));
        assertEquals(0xffff0000, paint(Icons.rotateDown(PLAIN)).getRGB(1, 0));

        final Icon negative = Icons.createNegative(PLAIN);
        // createNegative returns the same instance for the same icon on a second call.
        assertSame(negative, Icons.createNegative(PLAIN));
        // Negation turns red into cyan and black into white.
        assertEquals(0xff00ffff, paint(negative).getRGB(0, 0));
        assertEquals(0xffffffff, paint(negative).getRGB(3, 1));
        assertEquals(0xff00ffff, paint(ImageFX.createNegativeIcon(PLAIN)).getRGB(0, 0));
        final int disabled = paint(ImageFX.createDisabledIcon(PLAIN)).getRGB(3, 1);
        // The disabled pixel is gray (blue equals red) and lighter than 0x40.
        assertTrue((disabled & 0xff) > 0x40 && (disabled & 0xff) == (disabled >> 16 & 0xff));

        // rotated and negative plain icons are Accessible without an accessible context
        final Icon buffered = Icons.createBufferedIcon(Icons.rotateUp(PLAIN));
        // Buffering keeps the rotated size and pixel layout.
        assertEquals(List.of(2, 4), List.of(buffered.getIconWidth(), buffered.getIconHeight()));
        assertEquals(0xffff0000, paint(buffered).getRGB(0, 3));
        assertEquals(0xff00ffff, paint(Icons.createBufferedIcon(negative)).getRGB(0, 0));

        final JLabel label = new JLabel();
        // The icon is wider than "Hi3" measured as one string, and its accessible description is
        // the main text only.
        final Icon text = Icons.createTextIcon(label, "Hi", "3");
        assertTrue(text.getIconWidth() > label.getFontMetrics(label.getFont()).stringWidth("Hi3"));
        final AccessibleContext context = ((Accessible) text).getAccessibleContext();
        assertEquals("Hi", ((AccessibleIcon) context).getAccessibleIconDescription());
        assertEquals(text.getIconWidth(), Icons.createBufferedIcon(text).getIconWidth());
        // the sub-text is punched out of the badge: transparent pixels between its opaque edges
        final BufferedImage badge = paint(Icons.createTextIcon(label, Color.BLACK, "Hi", "88"));
        // Per row, scan right of the main text's width for the first and last fully opaque pixels,
        // and count fully transparent pixels between them.
        int holes = 0;
        for (int y = 0; y < badge.getHeight(); y++) {
            int first = -1, last = -1;
            for (int x = label.getFontMetrics(label.getFont()).stringWidth("Hi"); x < badge.getWidth(); x++) {
                if (badge.getRGB(x, y) >>> 24 == 0xff) { if (first < 0) first = x; last = x; }
            }
            for (int x = first + 1; first >= 0 && x < last; x++) if (badge.getRGB(x, y) >>> 24 == 0) holes++;
        }
        assertTrue(holes > 0);
    }

    @Test
    void buttonImageFactoryPicksTheStateImage() {
        // getInstance returns null for SEGMENTED_TEXTURED in this environment.
        assertNull(ButtonImageFactory.getInstance(ButtonImageFactory.SEGMENTED_TEXTURED));
        final Image[] images = new Image[4];
        for (int i = 0; i < images.length; i++) images[i] = new BufferedImage(i + 1, 1, BufferedImage.TYPE_INT_ARGB);
        // Each method returns a distinct image, so assertSame shows which one create picked for
        // each combination of the selected and disabled flags.
        final ButtonImageFactory factory = new ButtonImageFactory() {
            public Image createPlain(final Image normalImage, final String state) { return images[0]; }
            public Image createSelected(final Image normalImage, final String state) { return images[1]; }
            public Image createDisabled(final Image normalImage, final String state) { return images[2]; }
            public Image createSelectedDisabled(final Image normalImage, final String state) { return images[3]; }
        };
        assertSame(images[0], factory.create(null, ButtonImageFactory.ONLY, false, false));
        assertSame(images[1], factory.create(null, ButtonImageFactory.ONLY, true, false));
        assertSame(images[2], factory.create(null, ButtonImageFactory.ONLY, false, true));
        assertSame(images[3], factory.create(null, ButtonImageFactory.ONLY, true, true));
    }
}
