/*
 * Animates a component entering or leaving one edge of its parent. Begin snapshots the parent and
 * covers it with an AnimationLayer, then toggles the component's visibility and revalidates.
 * updateDirection runs on both sides of that toggle to pick the edge from the visible component's
 * bounds, to capture the component alone and to capture the parent without it. Each timing event
 * shifts the parent-without-component image by the component's size times progress and slides the
 * component image in from beyond the edge. When hiding, progress runs backwards. A main method
 * runs a three-button demo.
 */
package com.fenrerix.core.animation;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.fenrerix.core.timing.Animator;
import com.fenrerix.core.timing.TimingTarget;

/**
 * Slides a component into or out of an edge of its parent, toggling its visibility.
 * <p/>
 * Components need to have their respective bounds set up before the animation starts.
 * <p/>
 * Directions are LEFT, RIGHT, TOP and BOTTOM.
 */
public class SlideAnimator {

  JComponent component;
  JComponent parent;
  private Animator animator;
  Image initialImage;
  Image finalImage;
  AnimationLayer layer;
  Direction direction;

  public SlideAnimator(JComponent component, int duration) {
    this.component = component;
    // The parent must be a JComponent inside a root pane, because the AnimationLayer reads its
    // root pane.
    this.parent = (JComponent)component.getParent();
    animator = new Animator(duration, timingTarget);
    layer = new AnimationLayer(parent);
  }

  public void start() {
    if (animator.isRunning()) animator.stop();
    animator.start();
  }

  private TimingTarget timingTarget = new TimingTarget() {

    // True when begin found the component hidden, meaning this run slides it in.
    private boolean showing;

    @Override
    public void begin() {
      showing = !component.isVisible();
      updateDirection();


      // install initial
      Image tempImage = parent.createVolatileImage(parent.getWidth(), parent.getHeight());
      if (tempImage == null) tempImage = parent.createImage(parent.getWidth(), parent.getHeight());
      final Graphics tempGraphics = tempImage.getGraphics();
      parent.paint(tempGraphics);
      tempGraphics.dispose();
      final Image image = tempImage;
      // The snapshot of the untouched parent covers the real components while the visibility
      // change and relayout happen beneath it.
      layer.setLayerPainter(graphics -> graphics.drawImage(image, 0, 0, null));
      layer.install();

      // update component visibility
      component.setVisible(!component.isVisible());

      // install final
      parent.validate();
      // Second capture, after the toggle, fills the image the first call did not. A shown
      // component that is not at an edge is hidden again and the overlay removed.
      try {
        updateDirection();
      } catch (IllegalArgumentException e) {
        component.setVisible(false);
        parent.validate();
        layer.uninstall();
        throw e;
      }
      // Draws the first frame immediately, before any tick arrives.
      timingEvent(0);
    }


    // Each call runs one branch. If the component is visible, it classifies the edge and captures
    // the component into initialImage. If it is hidden, it captures the whole parent into
    // finalImage.
    private void updateDirection() {
      Insets insets = parent.getInsets();
      if (component.isVisible()) {
        // need to slide out to left, right, top, or bottom
        Rectangle bounds = component.getBounds();
        // Tests run in order against the parent's inner area. Full inner width at the top-left
        // inset corner is TOP, and full inner height there is LEFT. A component that fills the
        // whole inner area therefore matches TOP first.
        if (bounds.x == insets.left && bounds.y == insets.top && bounds.width == parent.getWidth()-insets.left-insets.right) {
          direction = Direction.TOP;
        }
        else if (bounds.x == insets.left && bounds.y == insets.top && bounds.height == parent.getHeight()-insets.top-insets.bottom) {
          direction = Direction.LEFT;
        }
        else if (bounds.x != 0 && bounds.y == insets.top && bounds.height == parent.getHeight()-insets.top-insets.bottom) {
          direction = Direction.RIGHT;
        }
        else if (bounds.x == insets.left && bounds.y != 0 && bounds.width == parent.getWidth()-insets.left-insets.right) {
          direction = Direction.BOTTOM;
        }
        else {
          throw new IllegalArgumentException("Subcomponent " + component + " does not seem to be at an edge of " + parent);
        }
        // create initial image
        Image tempImage = component.createVolatileImage(component.getWidth(), component.getHeight());
        if (tempImage == null) tempImage = component.createImage(component.getWidth(), component.getHeight());
        final Graphics tempGraphics = tempImage.getGraphics();
        component.paint(tempGraphics);
        tempGraphics.dispose();
        initialImage = tempImage;
      }
      else {
        // create final image
        Image tempImage = parent.createVolatileImage(parent.getWidth(), parent.getHeight());
        if (tempImage == null) tempImage = parent.createImage(parent.getWidth(), parent.getHeight());
        final Graphics tempGraphics = tempImage.getGraphics();
        parent.paint(tempGraphics);
        tempGraphics.dispose();
        finalImage = tempImage;
      }
    }

    @Override
    public void timingEvent(final float fraction) {
      final float progress;
      // When hiding, fraction 0.25 becomes progress 0.75, so the same drawing slides the component
      // out.
      if (showing) progress = fraction;
      else progress = 1-fraction;
      layer.setLayerPainter(new AnimationLayer.LayerPainter() {
        public void paint(final Graphics graphics) {
          final int iw = initialImage.getWidth(null);
          final int ih = initialImage.getHeight(null);
          final int fw = finalImage.getWidth(null);
          final int fh = finalImage.getHeight(null);
          // Example for LEFT with iw 50 at progress 0.4: the parent image moves right by 20, and
          // the component is drawn at -50+20=-30 plus the left inset, showing its rightmost 20
          // pixels.
          final int parentX = direction.getOffsetX(iw, progress);
          final int parentY = direction.getOffsetY(ih, progress);
          final int componentX = direction.getPositionX(iw, fw, progress) + parent.getInsets().left;
          final int componentY = direction.getPositionY(ih, fh, progress) + parent.getInsets().top;
          // The parent image is drawn first so the component image lies on top of it.
          graphics.drawImage(finalImage, parentX, parentY, null);
          graphics.drawImage(initialImage, componentX, componentY, null);
        }
      });
      layer.repaint();
    }

    @Override
    public void end() {
      layer.uninstall();
      parent.repaint();
    }
  };

  enum Direction {

    /**
     * leading marks LEFT and TOP, whose component arrives from the origin side. horizontal marks
     * LEFT and RIGHT. The X methods return 0 for vertical directions, and the Y methods return 0
     * for horizontal ones.
     */
    LEFT(true, true), RIGHT(false, true), TOP(true, false), BOTTOM(false, false);

    private boolean leading;
    private boolean horizontal;

    Direction(final boolean leading, final boolean horizontal) {
      this.leading = leading;
      this.horizontal = horizontal;
    }

    public final int getOffsetX(final int size, final float progress) {
      // Shifts the parent image by +size*progress for the leading direction and by -size*progress
      // for the trailing one, truncated to int.
      return leading ? horizontal ? (int)(size * progress) : 0 : horizontal ? (int)(-size * progress) : 0;
    }

    public final int getPositionX(final int size, final int containerSize, final float progress) {
      // For the leading direction the position runs from -size to 0. For the trailing one it runs
      // from containerSize to containerSize-size. For example, RIGHT with size 50, container 200
      // and progress 0.4 gives 180.
      return leading ? horizontal ? -size + (int)(size * progress) : 0 : horizontal ? containerSize + (int)(-size * progress) : 0;
    }

    public final int getOffsetY(final int size, final float progress) {
      return leading ? !horizontal ? (int)(size * progress) : 0 : !horizontal ? (int)(-size * progress) : 0;
    }

    public final int getPositionY(final int size, final int containerSize, final float progress) {
      return leading ? !horizontal ? -size + (int)(size * progress) : 0 : !horizontal ? containerSize + (int)(-size * progress) : 0;
    }
  }

  public static void main(String[] args) {
    // Demo: Button1 slides Button2 on the east edge out and in, and Button2 does the same for
    // Button1 on the west edge. The frame is shown on the event dispatch thread.
    final JFrame frame = new JFrame();
    frame.getContentPane().setLayout(new BorderLayout());
    final JButton button1 = new JButton("Button1");
    frame.getContentPane().add(button1, BorderLayout.WEST);
    final JButton button2 = new JButton("Button2");
    frame.getContentPane().add(button2, BorderLayout.EAST);
    final JButton button3 = new JButton("Center");
    frame.getContentPane().add(button3, BorderLayout.CENTER);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    button1.addActionListener(e -> new SlideAnimator(button2, 2000).start());
    button2.addActionListener(e -> new SlideAnimator(button1, 2000).start());
    SwingUtilities.invokeLater(() -> {
      frame.setBounds(200, 200, 200, 200);
      frame.setVisible(true);
    });
  }
}
