/*
 * Converts AWT and Swing images and icons into buffered images and applies pixel effects to them:
 * gray, negative, lighten, reflections, picture frames and drop shadows. A static initializer
 * resolves the multi-resolution image interface and measures the default screen's scale once; the
 * scale getters and every HiDPI-aware method read those values. Most effects first bring their
 * input into a known buffered type through toBufferedImage or toARGBImage, then run a
 * BufferedImageOp (mostly RescaleOp or ColorConvertOp) or draw onto a fresh scratch buffer. The
 * icon wrappers paint the source icon at the target Graphics's own scale, filter that buffer and
 * draw it back with the scale undone. Screen-compatible images come from the default screen
 * device, which is fetched on the event dispatch thread.
 */
package com.fenrerix.core.image;

import com.fenrerix.core.OperatingSystem;
import com.fenrerix.core.swing.MultiResolutionIcon;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.awt.image.RenderedImage;
import java.awt.image.RescaleOp;
import java.awt.image.VolatileImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.IconUIResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Various utility methods related to images.
 */
public final class ImageFX {
    /**
     * X scale of the default screen device's transform, measured once in the static initializer,
     * for example 2 on a display set to 200 percent. It stays 1 in headless mode or when the
     * device is not scaled. Being volatile, it is visible to every thread after class
     * initialization.
     */
    private static volatile float hiDPIScaleFactor = 1f;
    /**
     * Screen dots per inch divided by 72, clamped to 1..2: 96 gives 1, 144 gives 2, 216 gives 3
     * and is clamped to 2. Used only through getScaleFactor. Headless it stays 1.
     */
    private static volatile int scaleFactor = 1;

    /**
     * Interface tested by isMultiResolutionImage. It is set once in the static initializer and is
     * never null afterwards, because failing to load it aborts initialization of the class.
     */
    private static Class<?> multiResolutionImageClass;

    private static final Logger logger = LoggerFactory.getLogger(ImageFX.class);

    static {
        // The public java.awt.image interface is tried first, and the internal sun.awt.image one
        // is only the fallback.
        try {
            multiResolutionImageClass = Class.forName("java.awt.image.MultiResolutionImage");
        } catch (ClassNotFoundException e) {
            try {
                multiResolutionImageClass = Class.forName("sun.awt.image.MultiResolutionImage");
            } catch (ClassNotFoundException ex) {
                // An Error thrown from a static initializer makes the whole class unusable, so
                // every later call into ImageFX fails as well.
                throw new Error("Failed to load MultiResolutionImage interface class.", ex);
            }
        }

        try {
            // A 1x1 volatile image of the default configuration gives a Graphics whose transform
            // carries the device scale. In headless mode hiDPIScaleFactor and scaleFactor stay 1.
            scaleFactor = Math.min(2, Math.max(1, Toolkit.getDefaultToolkit().getScreenResolution() / 72));
            // If this lookup throws HeadlessException, scaleFactor keeps the value computed just
            // above while hiDPIScaleFactor stays at 1.
            final VolatileImage image = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleVolatileImage(1, 1);
            final Graphics g = image.getGraphics();
            // Reads the X scale of the Graphics's font render context transform; only this
            // Graphics is needed, and it is disposed right after.
            hiDPIScaleFactor = getHiDPIScaleFactor(g);
            g.dispose();
        } catch (HeadlessException e) {
            // Only a warning is logged; the class stays usable with both factors at 1.
            logger.warn("Cannot determine default device scale factor, as we are running in headless mode.");
        }
    }

    /**
     * Holds static members only, so no instance is ever created.
     */
    private ImageFX() {
    }

    /**
     * True for any instance of whichever interface the static initializer loaded; isInstance gives
     * false for null.
     */
    public static boolean isMultiResolutionImage(final Image image) {
        return multiResolutionImageClass.isInstance(image);
    }

    /**
     * The image is first converted with toBufferedImage, so a non-buffered image is drawn into a
     * 4-byte ABGR buffer before encoding. If ImageIO has no writer for formatName, write returns
     * false and the returned array is empty.
     */
    public static byte[] toByteArray(final Image src, final String formatName) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(toBufferedImage(src), formatName, baos);
        return baos.toByteArray();
    }

    /**
     * Two different gray conversions, depending on the operating system. On a Mac the color is
     * dropped by converting through the gray color space into the image's own space. Elsewhere
     * RGBGrayFilter maps every pixel into a lightened range, so black comes out as a mid gray
     * rather than black.
     */
    public static BufferedImage toGray(final Image image) {
        if (OperatingSystem.isMac()) {
            final BufferedImage bufferedImage = toBufferedImage(image);
            final ColorConvertOp colorConvertOp = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), bufferedImage.getColorModel().getColorSpace(), null);
            return colorConvertOp.filter(bufferedImage, null);
        }
        // The filter runs on the image's producer, and the resulting Toolkit image is drawn into a
        // new 4-byte ABGR buffer by toBufferedImage.
        final FilteredImageSource src = new FilteredImageSource(image.getSource(), new RGBGrayFilter());
        return ImageFX.toBufferedImage(Toolkit.getDefaultToolkit().createImage(src));
    }

    public static BufferedImage negative(final Image image) {
        // NegativeOp is given a null destination, so RescaleOp allocates the result and the
        // buffered source keeps its pixels.
        return new NegativeOp().filter(toBufferedImage(image), null);
    }

    /**
     * Keeps c on a light panel background and inverts it on a dark one, so black (0,0,0) becomes
     * white (255,255,255). The inverted color is opaque, because invert copies no alpha.
     */
    public static Color adjustToPanelBackground(Color c) {
        if (isLight(UIManager.getColor("Panel.background"))) {
            return c;
        }
        return invert(c);
    }

    /**
     * Same rule as adjustToPanelBackground, but for any UIManager color key; the key must name a
     * color, since isLight dereferences it.
     */
    public static Color adjustToUIBackground(Color c, String backgroundKey) {
        if (isLight(UIManager.getColor(backgroundKey))) {
            return c;
        }
        return invert(c);
    }

    private static Color invert(Color c) {
        return new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue());
    }


    /**
     * HSB brightness is the largest of the three channels divided by 255. So (127,127,127) gives
     * 0.498 and counts as dark, (128,128,128) gives 0.502 and counts as light, and pure blue
     * (0,0,255) has brightness 1 and counts as light.
     */
    public static boolean isLight(Color color) {
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        if (hsb[2] > 0.5) {
            return true;
        }
        return false;
    }

    /**
     * Inverts every color component with a single RescaleOp and leaves alpha untouched.
     */
    static public class NegativeOp implements BufferedImageOp {
        public NegativeOp() {
        }

        public BufferedImage filter(final BufferedImage src, final BufferedImage dst) {
            // toARGBImage returns src itself when it is already INT_ARGB or 4BYTE_ABGR. The
            // rescale then writes into dst, or into a new image when dst is null, so src is not
            // changed.
            final BufferedImage copy = toARGBImage(src);
            final ColorModel colorModel = copy.getColorModel();
            final float[] scales = new float[colorModel.getNumComponents()];
            final float[] offsets = new float[scales.length];
            for (int i=0; i<scales.length; i++) {
                scales[i] = -1f;
                // With scale -1 and offset 2^bits - 1, an 8-bit value v becomes 255 - v; for
                // example 200 becomes 55.
                offsets[i] = (1<<colorModel.getComponentSize(i))-1;
            }
            // if there is an alpha, don't touch that
            if (colorModel.hasAlpha()) {
                // In ARGB color models alpha is the last component, after the color components, so
                // scale 1 and offset 0 leave it as it is.
                scales[scales.length-1] = 1;
                offsets[offsets.length-1] = 0;
            }
            return new RescaleOp(scales, offsets, null).filter(copy, dst);
        }

        /**
         * The op moves no pixels, so its bounds are the source raster's bounds.
         */
        public Rectangle2D getBounds2D(final BufferedImage src) {
            return src.getRaster().getBounds();
        }

        /**
         * A throwaway RescaleOp builds the destination, which uses destCM or, when destCM is null,
         * the source's model.
         */
        public BufferedImage createCompatibleDestImage(final BufferedImage src, final ColorModel destCM) {
            final RescaleOp notImportantOp = new RescaleOp(0, 0, null);
            return notImportantOp.createCompatibleDestImage(src, destCM); 
        }

        public Point2D getPoint2D(final Point2D srcPt, final Point2D dstPt) {
            return dstPt;
        }

        public RenderingHints getRenderingHints() {
            return null;
        }

    
    }

    public static BufferedImage lighten(final Image image) {
        // LightenOp is given a null destination, so the result is a new image.
        return new LightenOp().filter(toBufferedImage(image), null);
    }

    /**
     * Halves every color component and adds half the range, pulling every color toward white while
     * keeping alpha.
     */
    static public class LightenOp implements BufferedImageOp {
        public LightenOp() {
        }

        public BufferedImage filter(final BufferedImage src, final BufferedImage dst) {
            final BufferedImage copy = toARGBImage(src);
            final ColorModel colorModel = copy.getColorModel();
            final float[] scales = new float[colorModel.getNumComponents()];
            final float[] offsets = new float[scales.length];
            for (int i=0; i<scales.length; i++) {
                scales[i] = .5f;
                // The offset is half of component 0's range minus one: 127 for 8 bits. So 0
                // becomes 127 and 200 becomes 0.5 × 200 + 127 = 227.
                offsets[i] = (1<<colorModel.getComponentSize(0))/2-1;
            }
            // if there is an alpha, don't touch that
            if (colorModel.hasAlpha()) {
                scales[scales.length-1] = 1;
                offsets[offsets.length-1] = 0;
            }
            return new RescaleOp(scales, offsets, null).filter(copy, dst);
        }

        public Rectangle2D getBounds2D(final BufferedImage src) {
            return src.getRaster().getBounds();
        }

        public BufferedImage createCompatibleDestImage(final BufferedImage src, final ColorModel destCM) {
            final RescaleOp notImportantOp = new RescaleOp(0, 0, null);
            return notImportantOp.createCompatibleDestImage(src, destCM);
        }

        public Point2D getPoint2D(final Point2D srcPt, final Point2D dstPt) {
            return dstPt;
        }

        public RenderingHints getRenderingHints() {
            return null;
        }

    }

    /**
     * Ignores dst and destCM and always returns a new translucent image made for the default
     * screen, with the source drawn into it.
     */
    static public class ScreenCompatibleOp implements BufferedImageOp {
        public BufferedImage filter(final BufferedImage src, final BufferedImage dst) {
            return toScreenCompatibleImage(src);
        }

        public Rectangle2D getBounds2D(final BufferedImage src) {
            return src.getRaster().getBounds();
        }

        public BufferedImage createCompatibleDestImage(final BufferedImage src, final ColorModel destCM) {
            return createCompatibleImage(src.getWidth(), src.getHeight());
        }

        public Point2D getPoint2D(final Point2D srcPt, final Point2D dstPt) {
            return dstPt;
        }

        public RenderingHints getRenderingHints() {
            return null;
        }

    }

    /**
     * Drops the color by converting the ARGB copy through the gray color space into the copy's own
     * space.
     */
    static public class GrayOp implements BufferedImageOp {
        public BufferedImage filter(final BufferedImage src, final BufferedImage dst) {
            final BufferedImage copy = toARGBImage(src);
            final ColorConvertOp colorConvertOp = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), copy.getColorModel().getColorSpace(), null);
            // With a null dst, ColorConvertOp allocates the destination itself.
            return colorConvertOp.filter(copy, dst);
        }

        public Rectangle2D getBounds2D(final BufferedImage src) {
            return src.getRaster().getBounds();
        }

        public BufferedImage createCompatibleDestImage(final BufferedImage src, final ColorModel destCM) {
            return null;
        }

        public Point2D getPoint2D(final Point2D srcPt, final Point2D dstPt) {
            return dstPt;
        }

        public RenderingHints getRenderingHints() {
            return null;
        }

    }

    /**
     * Draws the source into a dim × dim square with a faded, mirrored reflection below it, in an
     * image 1.5 × dim tall. Only one of the two fields is set, depending on the constructor; the
     * other stays 0.
     */
    static public class ReflectionOp implements BufferedImageOp {
        private float scale;
        private int size;

        public ReflectionOp(final int size) {
            this.size = size;
        }

        public ReflectionOp(final float scale) {
            this.scale = scale;
        }

        /**
         * With a null dst, the output is a new translucent screen-compatible image of dim ×
         * 1.5·dim pixels.
         */
        public BufferedImage filter(final BufferedImage src, final BufferedImage dst) {
            final BufferedImage temp;
            if (dst == null) {
                temp = createCompatibleDestImage(src, src.getColorModel());
            } else {
                temp = dst;
            }            
            final int width = src.getWidth(null);
            final int height = src.getHeight(null);
            final int dim = computeReflectionSize(src);
            final double aspect = width / (double)height;
            // The image is fitted into the square. A landscape image takes the full width and sits
            // at the bottom, so it touches the reflection; a portrait or square image takes the
            // full height and is centred horizontally. For 200×100 with dim 100 this gives 100×50
            // at (0,50); for 100×200 it gives 50×100 at (25,0).
            final int destWidth = aspect > 1D ? dim : (int)(dim * aspect);
            final int destHeight = aspect > 1D ? (int)(dim / aspect) : dim;
            final int x = aspect > 1D ? 0 : (int)(dim - dim * aspect) / 2;
            final int y = aspect > 1D ? (int)(dim - dim / aspect) : 0;
            final BufferedImage img = ImageScaler.scale(src, destWidth, destHeight, RenderingHints.VALUE_INTERPOLATION_BILINEAR, true);
            final Graphics2D g = (Graphics2D)temp.getGraphics();
            g.drawImage(img, x, y, destWidth, destHeight, null);
            // The reflection is destHeight/2 tall and starts at y = dim, right under the square.
            // It always fits, because the output is 1.5 × dim tall.
            final Image reflection = createReflection(destWidth, destHeight, img);
            g.drawImage(reflection, x, dim, reflection.getWidth(null), reflection.getHeight(null), null);
            g.dispose();
            return temp;
        }

        /**
         * A positive size wins. Otherwise dim is the source width times scale, truncated, so
         * ReflectionOp(0.5f) on a 201 pixel wide source gives 100.
         */
        private int computeReflectionSize(final BufferedImage src) {
            if (size > 0) {
                return size;
            }
            return (int)(src.getWidth() * scale);
        }

        public Rectangle2D getBounds2D(final BufferedImage src) {
            // The reported bounds are computeReflectionSize wide and 1.5 times that tall, matching
            // the image from createCompatibleDestImage.
            return new Rectangle2D.Float(0, 0, computeReflectionSize(src), computeReflectionSize(src) * 1.5f);
        }

        public BufferedImage createCompatibleDestImage(final BufferedImage src, final ColorModel destCM) {
            final int dim = computeReflectionSize(src);
            return createCompatibleImage(dim, (int)(dim * 1.5d), 1f);
        }

        public Point2D getPoint2D(final Point2D srcPt, final Point2D dstPt) {
            // dstPt must not be null here, since the source point is copied into it.
            dstPt.setLocation(srcPt);
            return dstPt;
        }

        public RenderingHints getRenderingHints() {
            return null;
        }
    }

    /**
     * Creates a picture frame with rounded corners around the given image, using a
     * white to black translucent gradient and antialiasing.
     *
     * @param mirrored image to be framed
     * @param width wanted width of frame
     * @param height wanted height of frame
     * @return framed image
     */
    public static BufferedImage createPictureFrame(final Image mirrored, final int width, final int height) {
        // Half-transparent white at the top fading to half-transparent black at row height - 1,
        // drawn with bicubic interpolation and antialiasing.
        final Color topColor = new Color(255, 255, 255, 128);
        final Color bottomColor = new Color(0, 0, 0, 128);
        final GradientPaint gradientPaint = new GradientPaint(0, 0, topColor, 0, height - 1, bottomColor);
        final Map<RenderingHints.Key, Object> renderingHints = new HashMap<>();
        renderingHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        renderingHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return createPictureFrame(mirrored, width, height, gradientPaint, null, renderingHints);
    }

    /**
     * Creates a picture frame with rounded corners around the given image.
     * 
     * @param mirrored image to be framed
     * @param width wanted width of frame
     * @param height wanted height of frame
     * @param gradientPaint paint/color for the frame
     * @param stroke description of the stroke (null for the default stroke)
     * @param renderingHints for the rendering of the frame. See {@link java.awt.RenderingHints} for details.
     * @return framed image
     */
    public static BufferedImage createPictureFrame(final Image mirrored, final int width, final int height, final Paint gradientPaint, final Stroke stroke, final Map<?, ?> renderingHints) {
        final int srcWidth = mirrored.getWidth(null);
        // Factor 1, so width and height are taken as device pixels.
        final BufferedImage result = ImageFX.createCompatibleImage(width, height, 1f);
        final Graphics2D g = (Graphics2D)result.getGraphics();
        // setRenderingHints replaces all hints of g with the given map.
        g.setRenderingHints(renderingHints);
        final int destWidth = result.getWidth();
        final int destHeight = result.getHeight();
        // The rounded fill, in the default paint, is a mask: SRC_IN then keeps the scaled image
        // only where the mask has alpha, so the corners stay transparent. Without this fill,
        // SRC_IN would leave nothing to draw into.
        g.fillRoundRect(1, 1, destWidth-2, destHeight-2, 10, 10);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN));
        g.drawImage(mirrored, 0, 0, destWidth, destHeight, null);
        // Back to SRC_OVER so that the border blends over the image instead of masking it.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));

        g.setPaint(gradientPaint);
        if (stroke != null) g.setStroke(stroke);
        // The border is inset by 1 pixel on each side, matching the fill, so a default one-pixel
        // stroke is not clipped at the edges.
        g.draw(new RoundRectangle2D.Float(1, 1, destWidth-2, destHeight-2, 10, 10));
        g.dispose();
        return result;
    }

    /**
     * Adds a picture frame. The originalImage is scaled to the size (width,height) of the resulting image
     * and the frame is drawn on top of it. Painting will be done with paint.
     *
     * @param originalImage image to be framed
     * @param width width of the image, including the frame.
     * @param height height of the image, including the frame.
     * @param paint paint for the frame (gradient paint suggested)
     * @return image with the frame
     */
    public static BufferedImage addFrame(final Image originalImage, final int width, int height, final Paint paint) {
        // For width 100 the rectangle handed to addShape spans 0 to 98, since 1 is subtracted here
        // and again below.
        final int srcWidth = width - 1;
        final int srcHeight = height - 1;
        return addShape(originalImage, width, height, paint, new Rectangle2D.Float(0f, 0f, srcWidth - 1, srcHeight - 1));
    }

    public static BufferedImage addShape(final Image originalImage, final int width, final int height, final Paint paint, final Shape shape) {
        final int srcWidth = originalImage.getWidth(null);
        // The original is scaled to fill the whole 4-byte ABGR buffer, and the shape is then
        // stroked over it with paint and the default stroke.
        final BufferedImage image = createARGBScratchBuffer(width, height);
        final Graphics2D g = (Graphics2D)image.getGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // draw image
        g.drawImage(originalImage, 0, 0, image.getWidth(), image.getHeight(), null);
        // draw frame
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
        g.setPaint(paint);
        g.draw(shape);
        g.dispose();
        return image;
    }

    public static BufferedImage addDropShadow(final Image originalImage, final int width, final int height) {
        // Defaults: 90 degrees, which points down because the Y axis grows downward; a 2 pixel
        // offset; a 6 pixel blur; 0.9 opacity; black.
        return addDropShadow(originalImage, width, height, 90, 2, 6, 0.9f, Color.BLACK);
    }

    public static BufferedImage addDropShadow(final Image originalImage, final int width, final int height, final float degrees, final int offset, final int size, final float opacity, final Color color) {
        // draw image onto scratch buffer
        final BufferedImage intShadow = createIntARGBScratchBuffer(width, height);
        // The image is drawn inset by size on every side so that the blur has room around it; with
        // width 100 and size 6 it is drawn 88 pixels wide at x 6.
        Graphics2D gShadow = (Graphics2D)intShadow.getGraphics();
        gShadow.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        gShadow.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        gShadow.drawImage(originalImage, size, size, width-2*size, height-2*size, null);
        gShadow.dispose();
        // shadowBlur casts the raster to DataBufferInt, which is why this buffer is TYPE_INT_ARGB
        // while the final image uses the 4-byte scratch type.
        final BufferedImage shadow = shadowBlur(color, opacity, size, intShadow);
        // draw image with shadow offsetted in direction
        final BufferedImage image = createARGBScratchBuffer(width, height);
        final Graphics2D g = (Graphics2D)image.getGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        final double angle = Math.toRadians(degrees);
        // For 90 degrees and offset 2, cos gives about 1e-16, truncated to 0, and sin gives 2, so
        // the shadow sits 2 pixels lower than the image.
        g.drawImage(shadow, (int)(Math.cos(angle) * offset), (int)(Math.sin(angle) * offset), null);
        // draw image
        g.drawImage(originalImage, size, size, width-2*size, height-2*size, null);
        g.dispose();
        return image;
    }

    /**
     * Box blurs the alpha channel of the given TYPE_INT_ARGB image in place, first horizontally,
     * then vertically, and replaces the color of every pixel with the given color.
     *
     * @return src, blurred
     */
    private static BufferedImage shadowBlur(final Color color, final float opacity, final int size, final BufferedImage src) {
        // The window of size pixels reaches left pixels before and right - 1 after the current
        // one. Because - binds tighter than >>, left is (size - 1) >> 1: size 6 gives left 2 and
        // right 4, so columns 2 to width - 5 are written.
        final int width = src.getWidth();
        final int height = src.getHeight();
        final int left = size - 1 >> 1;
        final int right = size - left;
        final int xStart = left;
        final int xEnd = width - right;
        final int yStart = left;
        final int yEnd = height - right;
        // Only the color's RGB is kept; each written pixel gets the averaged alpha instead.
        final int rgb = color.getRGB() & 0x00ffffff;
        final int[] values = new int[size];
        final int[] pixels = ((DataBufferInt)src.getRaster().getDataBuffer()).getData();
        final int rightRowOffset = right * width;
        // Window sum times opacity / size is the mean alpha scaled by opacity. A fully opaque
        // window of 6 sums to 1530, and 1530 × 0.9 / 6 = 229.5 gives alpha 229.
        final float ksum = opacity / size;
        // Horizontal blur
        int index = 0;
        for (int y = 0; y < height; y++) {
            int total = 0;
            int ri = 0;
            // Loads the first window of the row and leaves index size pixels into it.
            for (int k = 0; k < size; k++, index++) {
                final int v = pixels[index] >>> 24;
                values[k] = v;
                total += v;
            }
            // index - right is the row start plus left, which is the first column the loop writes.
            int out = index - right;
            for (int x = xStart; x < xEnd; x++, out++) {
                pixels[out] = ((int)(total * ksum)) << 24 | rgb;
                // out + right is the pixel entering the window; it lies to the right of out and so
                // still holds its original alpha. The leaving value comes from the ring buffer,
                // because pixels left of out have already been overwritten.
                final int v = pixels[out + right] >>> 24;
                total = total - values[ri] + v;
                values[ri] = v;
                if (++ri >= size) {
                    ri -= size;
                }
            }
            // The inner loops moved index only by size, so it is reset to the start of the next
            // row.
            index = (y + 1) * width;
        }
        // Vertical blur
        index = 0;
        for (int x = 0; x < width; x++) {
            int total = 0;
            int ri = 0;
            for (int k = 0; k < size; k++, index += width) {
                final int v = pixels[index] >>> 24;
                values[k] = v;
                total += v;
            }
            // Same as the row pass, but the step is one row (width) and the offset is right rows,
            // so this pass blurs the result of the horizontal pass.
            int out = index - rightRowOffset;
            for (int y = yStart; y < yEnd; y++, out += width) {
                pixels[out] = ((int)(total * ksum)) << 24 | rgb;
                final int v = pixels[out + rightRowOffset] >>> 24;
                total = total - values[ri] + v;
                values[ri] = v;
                if (++ri >= size) {
                    ri -= size;
                }
            }
            // Next column, top row.
            index = x + 1;
        }
        return src;
    }


    /**
     * Convenience methods which converts the given source image to a
     * BufferedImage (if it is not yet a BufferedImage) or just returns the
     * source, if it already is a BufferedImage.
     *
     * @param src the image to be turned into a buffered image
     * @return a buffered image, either created from src or src.
     */
    public static BufferedImage toBufferedImage(final RenderedImage src) {
        // Anything that is not already a BufferedImage is copied into a new image with the same
        // color model, alpha premultiplication and property values.
        BufferedImage bufferedImage;
        if (src instanceof BufferedImage) {
            bufferedImage = (BufferedImage)src;
        } else {
            // create a new image
            try {
                final ColorModel cm = src.getColorModel();
                final WritableRaster raster = cm.
                        createCompatibleWritableRaster(src.getWidth(), src.getHeight());
                final boolean alphaPremultiplied = cm.isAlphaPremultiplied();
                Hashtable properties = new Hashtable();
                String[] keys = src.getPropertyNames();
                // getPropertyNames may return null when the image has no properties.
                if (keys != null) {
                    for (String key : keys) {
                        properties.put(key, src.getProperty(key));
                    }
                }
                bufferedImage = new BufferedImage(cm, raster, alphaPremultiplied, properties);
                src.copyData(raster);
            } catch(RuntimeException e) {
                // The failure is logged with the source and rethrown unchanged.
                logger.error("Failed to create a BufferedImage for " + src);
                throw e;
            }
        }
        return bufferedImage;
    }
    
    public static BufferedImage toBufferedImage(final Icon icon) {
        return toBufferedImage(icon, 1f);
    }

    public static BufferedImage toBufferedImage(final Icon icon, final float hiDPIScaleFactor) {
        // special case, source icon image is a buffered image
        if (hiDPIScaleFactor == 1f && icon instanceof ImageIcon && ((ImageIcon)icon).getImage() instanceof BufferedImage) {
            return (BufferedImage)((ImageIcon)icon).getImage();
        }
        if (hiDPIScaleFactor == 1f && icon instanceof IconUIResource) {
            // relies on the private field "delegate" of IconUIResource
            try {
                // The IconUIResource shortcut reads the private delegate field and calls getImage
                // declared on the delegate's direct superclass. Any failure, including a result
                // that is not a BufferedImage, lands in the catch and falls back to painting.
                Field delegateField = IconUIResource.class.getDeclaredField("delegate");
                delegateField.setAccessible(true);
                Icon delegate = (Icon)delegateField.get(icon);
                Method getImageMethod = delegate.getClass().getSuperclass().getDeclaredMethod("getImage");
                getImageMethod.setAccessible(true);
                return (BufferedImage)getImageMethod.invoke(delegate);
            } catch (Exception e) {
                // fall back to painting the icon
            }
        }            
        // The buffer size is the icon size times the factor, truncated: 16 at 1.5 gives 24, and 15
        // at 1.25 gives 18. The Graphics is then scaled so the icon paints in its own logical
        // coordinates.
        final BufferedImage bufferedImage = createARGBScratchBuffer((int)(icon.getIconWidth() * hiDPIScaleFactor), (int)(icon.getIconHeight() * hiDPIScaleFactor));
        final Graphics2D graphics = bufferedImage.createGraphics();
        graphics.scale(hiDPIScaleFactor, hiDPIScaleFactor);
        icon.paintIcon(null, graphics, 0, 0);
        graphics.dispose();
        return bufferedImage;
    }
    
    public static BufferedImage toBufferedImage(final Image image) {
        // A BufferedImage is returned as it is. Any other image is drawn into a 4-byte ABGR buffer
        // at its reported size, which must already be known, since an unloaded image reports -1
        // and the BufferedImage constructor rejects that.
        if (image == null) return null;
        if (image instanceof BufferedImage) {
            return (BufferedImage)image;
        }
        final BufferedImage bufferedImage = createARGBScratchBuffer(image.getWidth(null), image.getHeight(null));
        final Graphics2D graphics = bufferedImage.createGraphics();
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();
        return bufferedImage;
    }

    /**
     * A null icon gives null. Otherwise the icon image is drawn, scaled to the icon's size, into a
     * translucent image made for the default screen.
     */
    public static ImageIcon toScreenCompatibleImageIcon(final ImageIcon icon) {
        if (icon == null) return null;
        final BufferedImage bi = createCompatibleImage(icon.getIconWidth(), icon.getIconHeight());
        final Graphics g = bi.getGraphics();
        g.drawImage(icon.getImage(), 0, 0, bi.getWidth(), bi.getHeight(), null);
        g.dispose();
        return new ImageIcon(bi);
    }

    
    public static BufferedImage toScreenCompatibleImage(final Image image) {
        if (image == null) return null;
        // Drawing a multi-resolution image keeps only one of its variants, so this is logged.
        if (isMultiResolutionImage(image)) {
            logger.warn("Converting MultiResolutionImage to single resolution BufferedImage.");
        }
        final BufferedImage bi = createCompatibleImage(image.getWidth(null), image.getHeight(null));
        final Graphics g = bi.getGraphics();
        g.drawImage(image, 0, 0, bi.getWidth(), bi.getHeight(), null);
        g.dispose();
        return bi;
    }
    
    /**
     * Creates an icon with TYPE_4BYTE_ABGR format as buffer.
     *
     * @param icon the icon to convert
     * @return ARGB format icon
     */
    public static ImageIcon toARGBImageIcon(final ImageIcon icon) {
        // The icon image is drawn scaled to the icon's reported width and height.
        final BufferedImage bi = createARGBScratchBuffer(icon.getIconWidth(), icon.getIconHeight());
        final Graphics g = bi.getGraphics();
        g.drawImage(icon.getImage(), 0, 0, bi.getWidth(), bi.getHeight(), null);
        g.dispose();
        return new ImageIcon(bi);
    }
    
    public static BufferedImage toARGBImage(final Image image) {
        // INT_ARGB and 4BYTE_ABGR images are returned without copying, so callers that change the
        // result change the input.
        if (image instanceof BufferedImage && ((BufferedImage)image).getType() == BufferedImage.TYPE_INT_ARGB) {
            return (BufferedImage)image;
        }
        if (image instanceof BufferedImage && ((BufferedImage)image).getType() == BufferedImage.TYPE_4BYTE_ABGR) {
            return (BufferedImage)image;
        }
        final BufferedImage bi;
        // A non-buffered image maps to -1, which matches no case, so it goes to the default
        // INT_ARGB branch. Only 3BYTE_BGR and 4BYTE_ABGR_PRE are copied into 4BYTE_ABGR; every
        // other type becomes INT_ARGB.
        switch (image instanceof BufferedImage ? ((BufferedImage)image).getType() : -1) {
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                bi = new BufferedImage(((BufferedImage)image).getWidth(), ((BufferedImage)image).getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                break;
            default:
                bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        }
        final Graphics g = bi.getGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return bi;
    }

    /**
     * Returns the hiDPI scale factor of the default screen device, as determined when this class was loaded.
     * In headless mode this is 1.
     * @return factor
     */
    public static float getHiDPIScaleFactor() {
        // Reads the value the static initializer stored; nothing here measures the screen again.
        return hiDPIScaleFactor;
    }

    /**
     * Returns a scale factor derived from the screen resolution (dots per inch / 72, between 1 and 2),
     * if {@link #getHiDPIScaleFactor} is 1 and we are running on Windows. Otherwise 1.
     *
     * @return scale factor
     */
    public static int getScaleFactor() {
        // On Windows without device scaling, for example at 144 dots per inch, this gives 2. On
        // other systems, or whenever hiDPIScaleFactor is not 1, it gives 1.
        return (hiDPIScaleFactor==1f && OperatingSystem.isWindows() ? scaleFactor: 1);
    }

    /**
     * Turns an image drawn at logical size times {@link #getHiDPIScaleFactor()} into an image of the
     * logical size that carries the full pixels as its high resolution variant.
     *
     * @param image image at device resolution
     * @return multi resolution image, or the image itself at factor 1
     */
    public static Image toHiDPIResolution(final BufferedImage image) {
        final float factor = getHiDPIScaleFactor();
        if (factor == 1f) return image;
        // With factor 1.5 a 100 pixel wide image gives a 67 pixel base (66.67 rounded); with
        // factor 2 an image of 200×100 gives a base of 100×50.
        final int width = Math.round(image.getWidth() / factor);
        final int height = Math.round(image.getHeight() / factor);
        final BufferedImage base = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = base.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        // The bilinear downscale is the base variant, and the original full-size image is the
        // second variant.
        return new BaseMultiResolutionImage(base, image);
    }

    public static float getHiDPIScaleFactor(final Graphics g) {
        // g must be a Graphics2D. The assert runs only when assertions are enabled, so unequal X
        // and Y scales otherwise pass and the X scale is used.
        final AffineTransform transform = ((Graphics2D)g).getFontRenderContext().getTransform();
        assert transform.getScaleX() == transform.getScaleY();
        return (float)transform.getScaleX();
    }

    public static boolean useHiDPIScaling() {
        // True whenever the stored screen factor is anything but exactly 1.
        return getHiDPIScaleFactor() != 1;
    }

    public static boolean useHiDPIScaling(final Graphics g) {
        return getHiDPIScaleFactor(g) != 1;
    }

    /**
     * Creates an buffered image as a scratch buffer for ARGB operations.
     * @param width width
     * @param height height
     * @return buffer
     */
    public static BufferedImage createARGBScratchBuffer(final int width, final int height) {
        // TYPE_4BYTE_ABGR, unlike createIntARGBScratchBuffer; pixel code that casts to
        // DataBufferInt needs the other one.
        return new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
    }

    /**
     * Creates an buffered image of type TYPE_INT_ARGB as a scratch buffer for ARGB operations.
     *
     * @param width width
     * @param height height
     * @return buffer
     */
    public static BufferedImage createIntARGBScratchBuffer(final int width, final int height) {
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public static BufferedImage createCompatibleImage(final int width, final int height, final float hiDPIScaleFactor) {
        // With no component, the image always comes from the default screen configuration and is
        // translucent.
        return createCompatibleImage(null, width, height, Transparency.TRANSLUCENT, hiDPIScaleFactor);
    }

    public static BufferedImage createCompatibleImage(final Component component, final int width, final int height, final int transparency, final float hiDPIScaleFactor) {
        // Both sizes are multiplied by the factor and truncated, so 15 at 1.5 gives 22.
        final int w = (int)(width*hiDPIScaleFactor);
        final int h = (int)(height*hiDPIScaleFactor);
        if (component != null && transparency == Transparency.OPAQUE) {
            // Only an opaque image with a component goes through Component.createImage, which
            // returns null when the component is not displayable.
            return (BufferedImage)component.createImage(w, h);
        } else {
            final GraphicsDevice screenDevice = getDefaultScreenDevice();
            final GraphicsConfiguration config = screenDevice.getDefaultConfiguration();
            return config.createCompatibleImage(w, h, transparency);
        }
    }

    public static GraphicsDevice getDefaultScreenDevice() {
        // invokeAndWait cannot be called from the event dispatch thread itself, so that thread
        // looks the device up directly.
        if (SwingUtilities.isEventDispatchThread()) {
            return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        } else {
            if (logger.isDebugEnabled()) logger.debug("getDefaultScreenDevice() called from " + Thread.currentThread());
            final GraphicsDeviceFetcher fetcher = new GraphicsDeviceFetcher();
            try {
                // The fetcher calls this method again on the event dispatch thread, where it takes
                // the first branch.
                SwingUtilities.invokeAndWait(fetcher);
                return fetcher.device;
            } catch (InterruptedException e) {
                logger.error(e.toString(), e);
                // An interrupted wait keeps the interrupt flag and looks the device up on this
                // thread.
                Thread.currentThread().interrupt();
                // The interrupt flag is restored before the device is looked up on the calling
                // thread instead.
                return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            } catch (InvocationTargetException e) {
                // An unchecked failure from the event dispatch thread is rethrown unwrapped;
                // anything else is wrapped in a RuntimeException.
                if (e.getTargetException() instanceof RuntimeException) {
                    throw (RuntimeException)e.getTargetException();
                } else if (e.getTargetException() instanceof Error) {
                    throw (Error)e.getTargetException();
                }
                throw new RuntimeException(e.getTargetException());
            }
        }
    }

    private static final class GraphicsDeviceFetcher implements Runnable {
        /**
         * Written on the event dispatch thread, and read by the caller once invokeAndWait has
         * returned.
         */
        private GraphicsDevice device;

        public void run() {
            device = getDefaultScreenDevice();
        }
    }

    /**
     * @param width width of new compatible image
     * @param height height of new compatible image
     * @return a compatible image which supports transparency and takes HiDPI issues into account.
     */
    public static BufferedImage createCompatibleImage(final int width, final int height) {
        // Factor 1, so the pixel size equals the given size.
        return createCompatibleImage(width, height, 1f);
    }

    public static BufferedImage addReflection(final Image image, final int width) {
        // The height is computed as (int)(width × 1.5), the same formula addReflection checks, so
        // a width of 101 gives 151 and passes the check.
        final BufferedImage bufferedImage = new BufferedImage(width, (int)(width * 1.5d), BufferedImage.TYPE_INT_ARGB_PRE);
        addReflection(image, bufferedImage);
        return bufferedImage;
    }

    /**
     * Draws the image and a faded reflection below it into the destination image.
     * The height of the destination image must be 1.5 times its width.
     *
     * @param image image to create the reflection for
     * @param bufferedImage destination image
     */
    public static void addReflection(final Image image, final BufferedImage bufferedImage) {
        // Same fitting as ReflectionOp: the square of side dim is the top part, and the reflection
        // starts at y = dim.
        if ((int) (bufferedImage.getWidth() * 1.5d) != bufferedImage.getHeight()) {
            throw new IllegalArgumentException("Height of destination image must be 1.5 times its width.");
        }
        final int dim = bufferedImage.getWidth();
        final Graphics2D g = (Graphics2D) bufferedImage.getGraphics();
        final double aspect = image.getWidth(null) / (double) image.getHeight(null);
        final int destWidth = aspect > 1D ? dim : (int) (dim * aspect);
        final int destHeight = aspect > 1D ? (int) (dim / aspect) : dim;
        final int x = aspect > 1D ? 0 : (int) (dim - dim * aspect) / 2;
        final int y = aspect > 1D ? (int) (dim - dim / aspect) : 0;
        final Image reflection;
        if (image instanceof BufferedImage) {
            // A BufferedImage is scaled first, and both the drawing and the reflection use that
            // copy. Any other image is drawn directly with bicubic interpolation and reflected
            // from the original.
            final BufferedImage img = ImageScaler.scale((BufferedImage) image, destWidth, destHeight, RenderingHints.VALUE_INTERPOLATION_BILINEAR, true);
            g.drawImage(img, x, y, destWidth, destHeight, null);
            reflection = createReflection(destWidth, destHeight, img);
        } else {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.drawImage(image, x, y, destWidth, destHeight, null);
            reflection = createReflection(destWidth, destHeight, image);
        }
        g.drawImage(reflection, x, dim, reflection.getWidth(null), reflection.getHeight(null), null);
        g.dispose();
    }

    /**
     * Creates a faded, upside-down reflection of the given image, scaled to destWidth and
     * half of destHeight.
     * @return faded reflection image
     */
    public static Image createReflection(final int destWidth, final int destHeight, final Image image) {
        // make a temp image from source image
        final BufferedImage tempImage = createARGBScratchBuffer(destWidth, (int) (destHeight / 2d));
        // upend image
        final AffineTransform translate = new AffineTransform();
        // The flip maps source row v to destHeight - v × destHeight / imageHeight. So the source's
        // bottom row lands at y 0, and only the lower half of the source falls inside a buffer
        // destHeight/2 tall. For a 100×100 source and a destHeight of 100, rows 50 to 100 are
        // kept, upside down.
        translate.translate(0d, destHeight);
        final AffineTransform scale = new AffineTransform();
        final double sx = destWidth / (double) image.getWidth(null);
        final double sy = -destHeight / (double) image.getHeight(null);
        scale.scale(sx, sy);
        translate.concatenate(scale);
        final Graphics2D g = (Graphics2D) tempImage.getGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, translate, null);
        g.dispose();
        // The filter is given the reflection's width and half height, and the result is a Toolkit
        // image whose pixels are produced from the filtered source.
        final Image result = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(tempImage.getSource(), new FadeImageFilter(destWidth, (int) (destHeight / 2d))));
        return result;
    }

    /**
     * Creates a disabled (lightened and gray) version of the given icon.
     *
     * @param icon icon to create the disabled version for
     * @return disabled version
     */
    public static Icon createDisabledIcon(final Icon icon) {
        // A MultiResolutionIcon is filtered with lighten, then gray, then screen-compatible, in
        // that order. Any other icon is wrapped, and it is lightened and grayed again on every
        // paint, with nothing cached.
        if (icon instanceof MultiResolutionIcon) {
            return ((MultiResolutionIcon) icon).filter(new LightenOp()).filter(new GrayOp()).filter(new ScreenCompatibleOp());
        } else {
            return new Icon() {
                public final void paintIcon(final Component c, final Graphics g, final int x, final int y) {
                    // The icon is painted at the target's scale into a device-pixel buffer so that
                    // the filters work on full-resolution pixels.
                    final float hiDPIScaleFactor = getHiDPIScaleFactor(g);
                    final BufferedImage image = createARGBScratchBuffer((int)(icon.getIconWidth()*hiDPIScaleFactor), (int)(icon.getIconHeight()*hiDPIScaleFactor));
                    final Graphics2D g2d = image.createGraphics();
                    g2d.scale(hiDPIScaleFactor, hiDPIScaleFactor);
                    // fetch icon image
                    icon.paintIcon(c, g2d, 0, 0);
                    g2d.dispose();
                    final Graphics2D gFinal = (Graphics2D)g;
                    final AffineTransform oldTransform = gFinal.getTransform();
                    // The inverse scale maps buffer pixels one to one onto the device, so x and y
                    // are multiplied by the factor: at factor 2, x = 10 is drawn at 20 in the
                    // unscaled space, which is 10 logical pixels.
                    gFinal.scale(1.0f/hiDPIScaleFactor, 1.0f/hiDPIScaleFactor);
                    // Lighten runs before gray, so on non-Mac systems the gray filter starts from
                    // already lightened colors.
                    final BufferedImage disabledImage = toGray(lighten(image));
                    gFinal.drawImage(disabledImage, (int)(x*hiDPIScaleFactor), (int)(y*hiDPIScaleFactor), c);
                    // Restoring the saved transform leaves the caller's Graphics as it found it.
                    gFinal.setTransform(oldTransform);
                }

                final public int getIconWidth() {
                    return icon.getIconWidth();
                }

                final public int getIconHeight() {
                    return icon.getIconHeight();
                }
            };
        }
    }

    public static Icon createGrayIcon(final Icon icon) {
        // A MultiResolutionIcon gets the op as a filter followed by a screen-compatible
        // conversion; any other icon is wrapped in a FilteredIcon that filters on every paint.
        if (icon instanceof MultiResolutionIcon) {
            return ((MultiResolutionIcon) icon).filter(new GrayOp()).filter(new ScreenCompatibleOp());
        } else {
            return new FilteredIcon(icon, new GrayOp());
        }
    }

    public static Icon createNegativeIcon(final Icon icon) {
        if (icon instanceof MultiResolutionIcon) {
            return ((MultiResolutionIcon) icon).filter(new NegativeOp()).filter(new ScreenCompatibleOp());
        } else {
            return new FilteredIcon(icon, new NegativeOp());
        }
    }

    private static final class RGBGrayFilter extends RGBImageFilter {
        public RGBGrayFilter() {
            // Lets RGBImageFilter filter palette entries instead of every pixel, which is valid
            // here because filterRGB ignores x and y.
            canFilterIndexColorModel = true;
        }

        final public int filterRGB(final int x, final int y, final int rgb) {
            // Averages the three channels into 0 to 1 and maps that to 0.35 to 1, then uses the
            // result for all three channels. Black gives 0.35 × 255 = 89, white gives 255, and
            // (128,128,128) gives 0.676 × 255 = 172; alpha is carried over through a float.
            final float gray = (((rgb >> 16) & 0xff) / 255f + ((rgb >> 8) & 0xff) / 255f + (rgb & 0xff) / 255f) / 3;
            final float a = ((rgb >>> 24)) / 255f;
            final float c = Math.min(1.0f, 0.35f + 0.65f * gray);
            return ((int) (a * 255)) << 24 |
                    (int) (c * 255) << 16 |
                    (int) (c * 255) << 8 |
                    (int) (c * 255);
        }

    }

    /**
     * Paints the wrapped icon at the target Graphics's scale, runs the ops on that buffer and
     * draws the result back pixel for pixel.
     */
    private static class FilteredIcon implements Icon {
        private final Icon icon;
        private final BufferedImageOp[] ops;

        public FilteredIcon(final Icon icon, final BufferedImageOp... ops) {
            this.icon = icon;
            this.ops = ops;
        }

        public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
            final float hiDPIScaleFactor = getHiDPIScaleFactor(g);
            final BufferedImage image = createARGBScratchBuffer((int)(icon.getIconWidth()*hiDPIScaleFactor), (int)(icon.getIconHeight()*hiDPIScaleFactor));
            final Graphics2D g2d = image.createGraphics();
            g2d.scale(hiDPIScaleFactor, hiDPIScaleFactor);
            // fetch icon image
            icon.paintIcon(c, g2d, 0, 0);
            g2d.dispose();
            final Graphics2D gFinal = (Graphics2D)g;
            final AffineTransform oldTransform = gFinal.getTransform();
            BufferedImage filtered = image;
            for (final BufferedImageOp op : ops) {
                // The ops run in array order, and each is given a null destination, so each one
                // produces a new image from the previous result.
                filtered = op.filter(filtered, null);
            }
            gFinal.scale(1.0f/hiDPIScaleFactor, 1.0f/hiDPIScaleFactor);
            // As in createDisabledIcon, the inverse scale and the scaled x and y keep the image on
            // device pixels at its logical position, and the old transform is restored afterwards.
            gFinal.drawImage(filtered, (int)(x*hiDPIScaleFactor), (int)(y*hiDPIScaleFactor), c);
            gFinal.setTransform(oldTransform);
        }

        public int getIconWidth() {
            return icon.getIconWidth();
        }

        public int getIconHeight() {
            return icon.getIconHeight();
        }
    }

}
