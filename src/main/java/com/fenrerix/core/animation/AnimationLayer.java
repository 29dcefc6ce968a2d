/*
 * Covers a target component with a transparent component in its root pane's layered pane, placed
 * and sized over the target. Painting is handed to a swappable painter, clipped to the target's
 * inner area. Animators install the layer, replace its painter on each frame and repaint it, then
 * uninstall it.
 */
package com.fenrerix.core.animation;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

public class AnimationLayer extends JComponent {

  private static final Integer PAINT_LAYER = 502;

  private JComponent target;
  private JLayeredPane layeredPane;
  private LayerPainter layerPainter;

  public AnimationLayer(final JComponent target) {
    this.target = target;
    // The target must already sit inside a root pane, since its layered pane is looked up here.
    this.layeredPane = target.getRootPane().getLayeredPane();
    // Bounds are computed only once, by converting the target's origin to layered-pane
    // coordinates. The layer's coordinates therefore match the target's.
    setBounds(new Rectangle(SwingUtilities.convertPoint(target, new Point(0, 0), layeredPane), target.getSize()));
  }

  public void install() {
    // The layered pane paints higher layer numbers above lower ones.
    target.getRootPane().getLayeredPane().add(this, PAINT_LAYER);
  }

  public void uninstall() {
    layeredPane.remove(this);
  }

  public LayerPainter getLayerPainter() {
    return layerPainter;
  }

  public void setLayerPainter(LayerPainter layerPainter) {
    this.layerPainter = layerPainter;
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    final Insets insets = target.getInsets();
    // Insets are excluded from the clip. For example, a 200x100 target with 5-pixel insets on
    // every side is clipped to (5,5,190,90).
    graphics.setClip(insets.left, insets.top, target.getWidth() - insets.left - insets.right, target.getHeight() - insets.top - insets.bottom);
    if (layerPainter != null) layerPainter.paint(graphics);
  }

  public static interface LayerPainter {
    public void paint(Graphics graphics);
  }
}
