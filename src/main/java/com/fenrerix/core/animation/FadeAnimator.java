/*
 * Cross-fades from a snapshot of the current component to a snapshot of the next screen. On begin,
 * the timing target paints the current component into one image and covers the component with an
 * AnimationLayer that shows that image. It then asks the TransitionTarget to build the next screen
 * and paints the next component into a second image. Each timing event draws the old image and
 * then the new one on top, using progress as alpha. End removes the overlay and repaints the real
 * next component.
 */
package com.fenrerix.core.animation;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.JComponent;

import com.fenrerix.core.timing.Animator;
import com.fenrerix.core.timing.TimingTarget;

public class FadeAnimator {

  final JComponent nextComponent;
  final JComponent currentComponent;
  private Animator animator;
  Image initialImage;
  Image finalImage;
  AnimationLayer layer;
  TransitionTarget transitionTarget;

  public FadeAnimator(final JComponent currentComponent,
                      final JComponent nextComponent,
                      final TransitionTarget transitionTarget,
                      final int duration) {
    this.currentComponent = currentComponent;
    this.nextComponent = nextComponent;
    // Field initializers, including timingTarget declared below, run before this constructor body,
    // so the Animator receives a non-null target.
    animator = new Animator(duration, timingTarget);
    layer = new AnimationLayer(currentComponent);
    this.transitionTarget = transitionTarget;
  }

  public Animator getAnimator() {
    return animator;
  }

  public void start() {
    if (animator.isRunning()) animator.stop();
    animator.start();
  }

  private TimingTarget timingTarget = new TimingTarget() {

    @Override
    public void begin() {
      initialImage = currentComponent.createVolatileImage(currentComponent.getWidth(), currentComponent.getHeight());
      finalImage = currentComponent.createVolatileImage(currentComponent.getWidth(), currentComponent.getHeight());
      // createVolatileImage returns null when the component is not displayable or the environment
      // is headless. Both images then fall back to regular images together.
      if (initialImage == null || finalImage == null) {
        initialImage = currentComponent.createImage(currentComponent.getWidth(), currentComponent.getHeight());
        finalImage = currentComponent.createImage(currentComponent.getWidth(), currentComponent.getHeight());
      }
      final Graphics initialGraphics = initialImage.getGraphics();
      currentComponent.paint(initialGraphics);
      initialGraphics.dispose();
      layer.setLayerPainter(new AnimationLayer.LayerPainter() {
        public void paint(Graphics graphics) {
          graphics.drawImage(initialImage, 0, 0, null);
        }
      });
      // The overlay shows the old image before the next screen is set up, so the swap underneath
      // it stays hidden.
      layer.install();
      transitionTarget.setupNextScreen();
      // Validating first makes the second capture reflect the new screen's layout.
      nextComponent.validate();
      final Graphics finalGraphics = finalImage.getGraphics();
      nextComponent.paint(finalGraphics);
      finalGraphics.dispose();
      // Paints the first frame immediately, at progress 0, where only the old image is visible.
      timingEvent(0);
    }

    @Override
    public void timingEvent(final float progress) {
      layer.setLayerPainter(new AnimationLayer.LayerPainter() {
        public void paint(final Graphics graphics) {
          // Drawing on a copy keeps the composite change from reaching the layer's own graphics.
          final Graphics2D g = (Graphics2D)graphics.create();
          g.drawImage(initialImage, 0, 0, null);
          // Progress acts as the new image's opacity; for example, 0.25 shows it at a quarter
          // strength over the old one. AlphaComposite rejects values outside 0 to 1.
          final AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, progress);
          g.setComposite(alpha);
          g.drawImage(finalImage, 0, 0, null);
          g.dispose();
        }
      });
      layer.repaint();
    }

    @Override
    public void end() {
      layer.uninstall();
      nextComponent.repaint();
    }
  };

}
