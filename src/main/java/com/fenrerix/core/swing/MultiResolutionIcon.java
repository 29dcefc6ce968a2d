package com.fenrerix.core.swing;

import com.fenrerix.core.FileUtilities;
import com.fenrerix.core.image.ImageFX;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.IllegalComponentStateException;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImageOp;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Locale;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleIcon;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleStateSet;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MultiResolutionIcon abstracts a set of icons for display in multiple resolutions (via the <code>@2x</code> syntax).
 * 
 */
public class MultiResolutionIcon implements Accessible, Icon {

    private static final Logger logger = LoggerFactory.getLogger(MultiResolutionIcon.class);

    private int width = -1;
    private int height = -1;
    private String description;
    private final URL[] iconUrls;
    private final Image[] images;

    public MultiResolutionIcon(final String resourceName, final Class<?> clazz) throws FileNotFoundException {
        // Slot i holds the variant at scale 1 << i: 1x, @2x, @4x.
        this.iconUrls = new URL[3];
        this.iconUrls[0] = clazz.getResource(resourceName); // 1x
        this.iconUrls[1] = clazz.getResource(getVariantName(resourceName, 2)); //2x
        this.iconUrls[2] = clazz.getResource(getVariantName(resourceName, 4)); // 4x
        // Any single variant is enough; only when all three are missing does construction fail.
        if (iconUrls[0] == null && iconUrls[1] == null && iconUrls[2] == null) throw new FileNotFoundException("Failed to find icon resource " + resourceName + " in " + clazz.getPackage());
        // Images are loaded lazily, so every slot starts null.
        this.images = new Image[iconUrls.length];
    }

    public MultiResolutionIcon(final Image... images) {
        this.iconUrls = new URL[images.length];
        this.images = images.clone();
        // let's make sure all images are really available
        for (final Image image : images) {
            // create an icon with the image to make sure all pixels have been decoded
            if (image != null) new ImageIcon(image);
        }
        // The size comes from the last non-null image, divided by its own scale. An empty or
        // all-null array leaves it at -1, which the check below rejects.
        for (int i=0; i<images.length; i++) {
            final Image image = this.images[i];
            if (image != null) {
                width = widthAt(image, i) * ImageFX.getScaleFactor();
                height = heightAt(image, i) * ImageFX.getScaleFactor();
            }
        }
        if (width < 0 || height < 0) throw new IllegalArgumentException("Failed to determine dimension.");
    }

    private static int heightAt(final Image image, final int i) {
        if (image == null) return -1;
        return image.getHeight(null) / (1 << i);
    }

    private static int widthAt(final Image image, final int i) {
        if (image == null) return -1;
        return image.getWidth(null) / (1 << i);
    }

    private static String getVariantName(final String resourceName, final int scaleFactor) {
        return FileUtilities.injectBeforeExtension(resourceName, "@" + scaleFactor + "x");
    }

    public Image[] getImages() {
        loadAll();
        // A copy of the array is returned, so callers cannot replace slots. The images themselves
        // are shared.
        return images.clone();
    }

    public MultiResolutionIcon filter(final BufferedImageOp op) {
        // Load every variant first so that each existing one is filtered. Null slots stay null in
        // the result.
        loadAll();
        final Image[] filteredImages = new Image[images.length];
        for (int i=0; i<this.images.length; i++)
            if (this.images[i] != null)
                filteredImages[i] = op.filter(ImageFX.toBufferedImage(this.images[i]), null);
        // The image constructor computes the size right away and throws if no variant exists.
        return new MultiResolutionIcon(filteredImages);
    }

    @Override
    public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
        final float hiDPIScaleFactor = ImageFX.getHiDPIScaleFactor(g);
        final int scaleFactor = ImageFX.getScaleFactor();
        // remember affine transform, so we can restore it later
        final Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        AffineTransform oldAF = g2d.getTransform();
        // determine index to be used for hi/low res rendering
        final int hiDPIIndex = hiDPIScaleFactor > 1 ? (int)hiDPIScaleFactor >> 1 : scaleFactor >> 1;
         if (images.length > 0 && images[0] == null && iconUrls[0] != null) {
            loadImage(0);
        }
        // A multi-resolution image picks its own variant, so it is drawn unscaled at logical
        // coordinates.
        if (images.length > 0 && ImageFX.isMultiResolutionImage(images[0]) ) {
            g2d.drawImage(images[0], x, y, null);
        } else {
            // check if there is a hidpi image available
            // if not we'll pick the next best higher scaling
            if (images.length > hiDPIIndex && (images[hiDPIIndex] != null || iconUrls[hiDPIIndex] != null)) {
                // first try to load hidpi image
                if (images[hiDPIIndex] == null) loadImage(hiDPIIndex);
                // Shrink the transform by the image's own scale over the scale factor and multiply
                // the position by it, so a 2x image drawn at (20, 20) lands at logical (10, 10) at
                // its logical size; at scale factor 2 it is drawn as it is.
                final float imageScale = (float)(1 << hiDPIIndex) / scaleFactor;
                g2d.scale(1.0f/imageScale, 1.0f/imageScale);
                // draw the hi-dpi "@2x" image
                g2d.drawImage(images[hiDPIIndex], (int)(x * imageScale), (int)(y * imageScale), null);
            } else {
                // With no image for the device index, walk down from the largest scale and use the
                // first variant that exists or can be loaded.
                for (int i= images.length - 1; i>=0; i--) {
                    if (images[i] != null || iconUrls[i] != null) {
                        // if we haven't loaded the image yet, do so now
                        if (images[i] == null) loadImage(i);
                        // draw the image
                        final float icScale = (float)(1 << i) / scaleFactor;
                        // scale back such that icScale affects the correct part of the pixel matrix
                        g2d.scale(1.0f/icScale, 1.0f/icScale);
                        g2d.drawImage(images[i], (int)(x * icScale), (int)(y * icScale), null);
                        break;
                    }
                }
            }
        }
        // Only the transform is restored; the rendering hints set above stay on the caller's
        // graphics.
        g2d.setTransform(oldAF);
    }

    private void loadImage(final int i) {
        if (images[i] != null) {
            return;
        }
        // The toolkit loads asynchronously; building an ImageIcon blocks until loading finishes,
        // so the size check below is meaningful.
        final Image image = Toolkit.getDefaultToolkit().getImage(iconUrls[i]);
        try {
            // nudge tk to really make sure image is available
            new javax.swing.ImageIcon(image);
        }
        catch (final Exception e) {
            logger.error(e.toString(), e);
        }
        // A height of -1 means the image failed or is still unknown. The slot then stays null, so
        // a later call tries to load it again.
        if (image.getHeight(null) >= 0) {
            // Multi-resolution images are kept as they are, so the conversion does not flatten
            // them to one variant.
            images[i] = ImageFX.isMultiResolutionImage(image) ? image : ImageFX.toScreenCompatibleImage(image);
        }
        else {
            logger.error("Failed to load " + iconUrls[i]);
        }
    }

    private void loadAll() {
        for (int i=0; i<iconUrls.length; i++)
            if (iconUrls[i] != null && images[i] == null)
                loadImage(i);
    }

    @Override
    public int getIconWidth() {
        // The size is computed on first use. It prefers the variant for the current device scale
        // and otherwise falls back to the lowest scale available. If loading fails, the result
        // stays negative and is computed again on the next call.
        if (width < 0) {
            final int hiDPIScale = (int)ImageFX.getHiDPIScaleFactor();
            final int scaleFactor = ImageFX.getScaleFactor();
            final int hiDPIIndex = hiDPIScale > 1 ? hiDPIScale >> 1 : scaleFactor >> 1;
            if (iconUrls[hiDPIIndex] == null) {
                for (int i=0; i<iconUrls.length; i++) {
                    if (iconUrls[i] != null) {
                        loadImage(i);
                        width = widthAt(images[i], i) * scaleFactor;
                        break;
                    }
                }
            }
            else {
                loadImage(hiDPIIndex);
                width = widthAt(images[hiDPIIndex], hiDPIIndex) * scaleFactor;
            }
        }
        return width;
    }

    @Override
    public int getIconHeight() {
        // This mirrors getIconWidth, using the same variant choice and the same retry when loading
        // fails.
        if (height < 0) {
            final int hiDPIScale = (int)ImageFX.getHiDPIScaleFactor();
            final int scaleFactor = ImageFX.getScaleFactor();
            final int hiDPIIndex = hiDPIScale > 1 ? hiDPIScale >> 1 : scaleFactor >> 1;
            if (iconUrls[hiDPIIndex] == null) {
                for (int i=0; i<iconUrls.length; i++) {
                    if (iconUrls[i] != null) {
                        loadImage(i);
                        height = heightAt(images[i], i) * scaleFactor;
                        break;
                    }
                }
            }
            else {
                loadImage(hiDPIIndex);
                height = heightAt(images[hiDPIIndex], hiDPIIndex) * scaleFactor;
            }
        }
        return height;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description != null ? description : super.toString();
    }

    @Override
	public AccessibleContext getAccessibleContext() {
        // The context is created once and then reused.
        if (accessibleImageIcon == null) {
            accessibleImageIcon = new AccessibleImageIcon();
        }
        return accessibleImageIcon;
    }

    //----------------------------------------------------------
    // Inner class AccessibleImageIcon
    private AccessibleImageIcon accessibleImageIcon = null;
    protected class AccessibleImageIcon extends AccessibleContext
                                        implements Serializable, AccessibleIcon {

        /**
         * The icon being accessed.
         */
        private MultiResolutionIcon icon;

        protected AccessibleImageIcon() {
            super();
            this.icon = MultiResolutionIcon.this;
        }

        @Override
		public AccessibleRole getAccessibleRole() {
            return AccessibleRole.ICON;
        }

        @Override
		public AccessibleStateSet getAccessibleStateSet() {
            return null;
        }

        @Override
		public Accessible getAccessibleParent() {
            return null;
        }

        @Override
		public int getAccessibleIndexInParent() {
            return -1;
        }

        @Override
		public int getAccessibleChildrenCount() {
            return 0;
        }

        @Override
		public Accessible getAccessibleChild(final int i) {
            return null;
        }

        @Override
		public Locale getLocale() throws IllegalComponentStateException {
            return null;
        }

        //------------------------------------------------------------------
        // begin Interface AccessibleIcon methods

        /**
         * Gets the accessible description of the icon.
         *
         * @return the accessible description of the icon
         */
        @Override
		public String getAccessibleIconDescription() {
            return icon.getDescription();
        }

        /**
         * Sets the accessible description of the icon.
         *
         * @param description the new accessible description of the icon
         */
        @Override
		public void setAccessibleIconDescription(final String description) {
            icon.setDescription(description);
        }

        /**
         * Gets the height of the icon.
         *
         * @return the height of the icon
         */
        @Override
		public int getAccessibleIconHeight() {
            // This reads the cached field directly, so it stays -1 until getIconHeight or the
            // image constructor has set it.
            return icon.height;
        }

        /**
         * Gets the width of the icon.
         *
         * @return the width of the icon
         */
        @Override
		public int getAccessibleIconWidth() {
            // This reads the cached field directly, so it stays -1 until getIconWidth or the image
            // constructor has set it.
            return icon.width;
        }


        private void readObject(final ObjectInputStream s)
                throws ClassNotFoundException, IOException {
            s.defaultReadObject();
        }

        private void writeObject(final ObjectOutputStream s) throws IOException {
            s.defaultWriteObject();
        }

        // end of AccessibleIcon implementation
        //------------------------------------------------------------------
    }
}
