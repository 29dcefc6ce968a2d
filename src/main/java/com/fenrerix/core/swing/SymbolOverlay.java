package com.fenrerix.core.swing;

import com.fenrerix.core.image.ImageFX;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Semi-transparent overlay that shows one of several symbols
 * on top of a frame and fades out.
 *
 */
public class SymbolOverlay extends JComponent {

    /**
     * 501 is above JLayeredPane.DRAG_LAYER (400), so the overlay paints over popups and
     * drag images in the layered pane.
     */
    public static final Integer LAYER = 501;

    protected int size;
    private float alpha = 1f;
    private Timer animationTimer;
    private JFrame frame;
    private Area[] symbolAreas;
    private int index;
    private Color foreground = Color.WHITE;
    private Color background = Color.BLACK;

    public SymbolOverlay(final int size, final Area... symbolAreas) {
        // The stored size is already multiplied by the scale factor, and all later geometry uses
        // it. For example, size 64 with factor 2 gives 128 pixels.
        this.size = size * ImageFX.getScaleFactor();
        this.symbolAreas = new Area[symbolAreas.length];
        for (int i = 0; i<symbolAreas.length; i++) {
            // Each area is scaled by the pixel size, so symbols are expected in a unit square:
            // 0..1 becomes 0..size. The transformed copies leave the caller's areas untouched.
            this.symbolAreas[i] = symbolAreas[i].createTransformedArea(AffineTransform.getScaleInstance(this.size, this.size));
        }
        // Starts hidden. With no frame set yet, this call does not touch any layered pane.
        setVisible(false);
        setPreferredSize(new Dimension(this.size, this.size));
        Color color;
        // UI defaults override the white-on-black colors only when the keys are present.
        if ((color = UIManager.getColor("SymbolOverlay.foreground"))!=null) {
            setForeground(color);
        }
        if ((color = UIManager.getColor("SymbolOverlay.background"))!=null) {
            setBackground(color);
        }
    }

    public Color getForeground() {
        return foreground;
    }

    /**
     * Stored in a private field without a property change event or repaint; it takes effect on the
     * next paint.
     */
    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    /**
     * Current overlay size.
     * @return Size in pixels. Symbol will be scaled to this size.
     */
    public int getOverlaySize() {
        return size;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Index into <code>symbolAreas</code>, indicating what symbol to draw in this instance.
     * @param index index must be &lt; symbolArea.length
     * @throws IllegalArgumentException if index is negative or not less than the number of symbols
     */
    public void setIndex(final int index) {
        if (index >= symbolAreas.length || index < 0)
            throw new IllegalArgumentException();
        this.index = index;
    }

    /**
     * Sets the window this overlay is shown relative to.
     *
     * @param frame The frame to add this overlay to.
     */
    public void addTo(JFrame frame) {
        // Only records the frame. The overlay joins the frame's layered pane each time it is made
        // visible and leaves it when hidden.
        this.frame = frame;
    }

    /**
     * Set position of this overlay such that it is right smack in the center of the root pane of the specified frame.
     *
     * @param frame the parent frame
     */
    public void positionInCenterOf(JFrame frame) {
        positionInCenterOf(frame.getRootPane());
    }

    /**
     * Set position of this overlay such that it is right smack in the center of the specified parent component, preferably a frame.
     *
     * @param parent the parent frame
     */
    public void positionInCenterOf(JComponent parent) {
        // Centers a size x size box. For example, a 400x300 parent and size 100 give bounds (150,
        // 100, 100, 100).
        setBounds(parent.getWidth()/2-size/2, parent.getHeight()/2-size/2, size, size);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            if (frame!=null) {
                final JLayeredPane parent = frame.getLayeredPane();
                boolean found = false;
                // The overlay is added only if it is not already in the layer, so showing it
                // repeatedly does not add it twice.
                for (Component child: parent.getComponentsInLayer(LAYER)) {
                    if (child == this) {
                        found = true;
                        break;
                    }
                }
                if (!found) parent.add(this, LAYER);
            }
            alpha = 1f;
            // Each show restarts the fade from full opacity and stops any earlier timer, so only
            // one fade runs at a time.
            if (animationTimer!=null) animationTimer.stop();
            animationTimer = new Timer(30, e -> {
                // The step grows as alpha falls: 0.005 at alpha 1, 0.03 at 0.5, 0.055 near 0. The
                // fade starts slowly, speeds up and always reaches zero, hiding the overlay in
                // that tick.
                alpha = alpha - 0.05f * (1.1f - alpha);
                if (alpha <= 0 && animationTimer!=null) {
                    animationTimer.stop();
                    setVisible(false);
                }
                repaint();
            });
            // Without coalescing, each queued tick applies one decay step.
            animationTimer.setCoalesce(false);
            animationTimer.setRepeats(true);
            animationTimer.start();
        } else {
            if (frame!=null) frame.getLayeredPane().remove(this);
        }

    }

    @Override
    protected void paintComponent(final Graphics g) {
        final Graphics2D g2 = (Graphics2D)g.create();
        // Scales from 1.0 at full opacity down to 0.9 when faded. The offset of up to 5% of size
        // keeps the shrinking box roughly centered: at size 100 and alpha 0 it is 90 px wide,
        // shifted 4.5 px.
        AffineTransform at = AffineTransform.getScaleInstance(0.9 + 0.1 * alpha, 0.9 + 0.1 * alpha);
        AffineTransform translate = AffineTransform.getTranslateInstance((1-alpha) * 0.05 * size, (1-alpha) * 0.05 * size);
        AffineTransform atCopy = g2.getTransform();
        atCopy.concatenate(at);
        atCopy.concatenate(translate);
        g2.setTransform(atCopy);
        Object aaHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color color = g2.getColor();
        // The backdrop never exceeds 30% opacity and fades with the symbol.
        g2.setColor(blendColor(background, alpha * 0.3f));
        g2.fillRoundRect(0, 0, size, size, size /10, size /10);
        g2.setColor(blendColor(foreground, alpha));
        paintSymbol(g2);
        g2.setColor(color);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aaHint);
        g2.dispose();
    }

    private static Color blendColor(final Color color, final float alpha) {
        float[] rgb = color.getRGBComponents(null);
        // Replaces the color's own alpha rather than multiplying it. Color's float constructor
        // requires alpha within 0..1.
        rgb[3] = alpha;
        return new Color(rgb[0], rgb[1], rgb[2], rgb[3]);
    }

    /**
     * Overridable hook. It fills with the color and transform already set by paintComponent.
     */
    protected void paintSymbol(final Graphics2D g2) {
        g2.fill(symbolAreas[index]);
    }
}
