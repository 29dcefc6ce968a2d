/*
 * Presents an action through a facade whose small icon is redrawn as if punched into the surface.
 * A dark gradient fills the icon's shape, a shadow darkens its top and left edges inside, and a
 * white highlight peeks out below and to the right behind it. The punched icon is built in the
 * constructor and rebuilt whenever the wrapped action fires a SmallIcon change, after which the
 * facade fires its own change carrying the new icon. PunchIconFactory draws in device pixels,
 * scaling the icon by the HiDPI factor.
 */
package com.fenrerix.core.app;

import com.fenrerix.core.image.ImageFX;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Facade that shows the action's small icon in a punched-in style.
 */
class PunchButtonApplicationActionFacade extends ApplicationActionFacade {

    private Icon smallIcon;

    PunchButtonApplicationActionFacade(final ApplicationAction action) {
        // SmallIcon is among the forwarded keys, so the superclass listener also forwards
        // SmallIcon changes with the wrapped action's own values.
        super(action, "ShortDescription", "AcceleratorKey", "MnemonicKey", "ActionCommandKey",
                "DisabledIcon", "DisabledSelectedIcon", "PressedIcon", "RolloverIcon", "SelectedIcon", "SmallIcon", "ButtonModel");
        // Built before the listener is added so getValue can return a punched icon from the start.
        updateSmallIcon(action);
        action.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent evt) {
                if (ApplicationAction.SMALL_ICON.equals(evt.getPropertyName())) {
                    updateSmallIcon(action);
                    firePropertyChange(ApplicationAction.SMALL_ICON, null, smallIcon);
                }
            }
        });

    }

    private void updateSmallIcon(final ApplicationAction action) {
        // The small icon must be an ImageIcon or the cast throws. A sizing of 1 makes the shadow
        // and highlight offsets one pixel and the blur kernel 1 by 1.
        if (action.getValue(ApplicationAction.SMALL_ICON) != null)
            smallIcon = PunchIconFactory.createIcon(((ImageIcon)action.getValue(ApplicationAction.SMALL_ICON)).getImage(), 1);
        else
            smallIcon = null;
    }

    @Override
    public Object getValue(final String key) {
        if (ApplicationAction.SMALL_ICON.equals(key) && smallIcon != null) return smallIcon;
        return super.getValue(key);
    }

    private static class PunchIconFactory {
        public static Icon createIcon(final Image image, final int sizing) {
            float scale = ImageFX.getHiDPIScaleFactor();
            final BufferedImage outImg = new BufferedImage((int)(image.getWidth(null) * scale), (int)(image.getHeight(null) * scale), BufferedImage.TYPE_4BYTE_ABGR);
            final Graphics2D g = outImg.createGraphics();
            g.setPaint(new GradientPaint(0, 0, new Color(0x323232), 0, image.getHeight(null), new Color(0x5e5e5e)));
            g.fillRect(0, 0, outImg.getWidth(), outImg.getHeight());
            // DstIn keeps the gradient only where the icon is opaque, so the gradient takes the
            // icon's shape.
            g.setComposite(AlphaComposite.DstIn);
            g.drawImage(image, 0, 0, outImg.getWidth(), outImg.getHeight(), null);
            // shadow on top
            g.setComposite(AlphaComposite.SrcAtop);
            final BufferedImage shadow = createDropShadow(image, sizing, new Color(0, 0, 0, 140));
            // The shadow buffer is 2*sizing larger than the icon, with the cut-out drawn at
            // 2*sizing. Cropping from sizing leaves the cut-out shifted sizing pixels down and
            // right, and SrcAtop confines the remaining shadow to the shape, so it shows along the
            // top and left edges.
            final BufferedImage shadowSub = shadow.getSubimage(sizing, sizing, shadow.getWidth()-(sizing*2), shadow.getHeight()-(sizing*2));
            g.drawImage(shadowSub, 0, 0, null);
            // highlight behind the shape to simulate the depth of the hole
            g.setComposite(AlphaComposite.DstOver);
            final BufferedImage highlight = createEdgeHighlight(image, sizing, new Color(255, 255, 255, 140));
            // The same crop shifts the highlight down and right by sizing. DstOver paints it only
            // where the shape left pixels clear, so it appears just outside the bottom and right
            // edges.
            final BufferedImage highlightSub = highlight.getSubimage(sizing, sizing, highlight.getWidth()-(sizing*2), highlight.getHeight()-(sizing*2));
            g.drawImage(highlightSub, 0, 0, null);
            g.dispose();
            return new ImageIcon(ImageFX.toHiDPIResolution(outImg));
        }

        private static BufferedImage createEdgeHighlight(final Image image, final int sizing, final Color color) {
            float scale = ImageFX.getHiDPIScaleFactor();
            // source img is sizing * 2 bigger than image in each dimension
            final BufferedImage outImg = new BufferedImage((int)(image.getWidth(null) * scale) + (sizing * 2),
                                                           (int)(image.getHeight(null) * scale) + (sizing * 2),
                                                           BufferedImage.TYPE_INT_ARGB);
            final Graphics2D g = outImg.createGraphics();
            g.setColor(color);
            // The fill starts at 2*sizing, where the icon is drawn, and DstIn then cuts it to the
            // icon's shape.
            g.fillRect(sizing * 2, sizing * 2, outImg.getWidth() - 2 * sizing, outImg.getHeight() - (2 * sizing));
            g.setComposite(AlphaComposite.DstIn);
            g.drawImage(image, sizing * 2, sizing * 2, (int)(image.getWidth(null) * scale), (int)(image.getHeight(null) * scale), null);
            g.dispose();

            final ConvolveOp convolveOp = createBlurKernel(sizing);
            final BufferedImage blur = convolveOp.filter(outImg, null);
            return blur;
        }

        private static BufferedImage createDropShadow(final Image image, final int sizing, final Color color) {
            float scale = ImageFX.getHiDPIScaleFactor();
            // source img is sizing * 2 bigger than image in each dimension
            final BufferedImage outImg = new BufferedImage((int)(image.getWidth(null) * scale) + (sizing * 2),
                                                           (int)(image.getHeight(null) * scale) + (sizing * 2),
                                                           BufferedImage.TYPE_INT_ARGB);
            final Graphics2D g = outImg.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, outImg.getWidth(), outImg.getHeight());
            // Punching the icon out with DstOut leaves the shadow color everywhere except inside
            // the shape.
            g.setComposite(AlphaComposite.DstOut);
            g.drawImage(image, sizing * 2, sizing * 2, (int)(image.getWidth(null) * scale), (int)(image.getHeight(null) * scale), null);
            g.dispose();

            final ConvolveOp convolveOp = createBlurKernel(sizing);
            final BufferedImage blur = convolveOp.filter(outImg, null);
            return blur;
        }

        private static ConvolveOp createBlurKernel(int sizing) {
            // Box blur with equal weights summing to 1, so brightness is kept. Sizing 3 gives nine
            // weights of 1/9, and sizing 1 gives a single weight of 1 that leaves the image
            // unchanged.
            final float[] h = new float[sizing * sizing];
            final float elem = 1f / (sizing * sizing);
            for (int i=0; i<h.length; i++) h[i] = elem;
            final Kernel kernel = new Kernel(sizing, sizing, h);
            final ConvolveOp convolveOp = new ConvolveOp(kernel);
            return convolveOp;
        }
    }
}
