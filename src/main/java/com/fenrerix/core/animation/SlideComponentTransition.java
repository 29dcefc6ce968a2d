/*
 * Slides the old contents of a container out to one side while the next screen slides in behind
 * them. Begin captures the container into an image and installs an AnimationLayer that shows it.
 * It then has the TransitionTarget build the next screen and captures movingComponent into a
 * second image. Each timing event draws both images offset along x by the container width times
 * progress. prefetch runs begin and end once without animating and then sets a flag. From then on,
 * begin skips both captures and reuses the stored images, which the setters can also replace.
 */
package com.fenrerix.core.animation;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

import com.fenrerix.core.timing.Animator;
import com.fenrerix.core.timing.TimingTarget;

/**
 * Component transition that slides the current content of a container out
 * while the next screen slides in.
 * <p>Directions are LEFT, RIGHT, UP and DOWN.</p>
 */
public class SlideComponentTransition {

  private final JComponent movingComponent;
  private final JComponent container;
  private Animator animator;
  private Image initialImage;
  private Image finalImage;
  private AnimationLayer layer;
  private TransitionTarget transitionTarget;
  private Direction direction;
  private boolean prefetched;

  public enum Direction {
    /**
     * Only the sign differs between directions. RIGHT and DOWN move the images toward +x, while
     * LEFT and UP move them toward -x. The Y methods return 0, so every direction moves the images
     * along x.
     */
    LEFT(false),
    RIGHT(true),
    UP(false),
    DOWN(true);

    private int sign;

    Direction(final boolean forward) {
      this.sign = forward? 1 : -1;
    }

    public final int getInitialX(final int size, final float progress) {
      return (int)(size * progress) * sign;
    }

    public final int getInitialY(final int size, final float progress) {
      return 0;
    }

    public final int getFinalX(final int size, final float progress) {
      // Example for RIGHT with size 400 at progress 0.25: the old image sits at x 100 and the new
      // one at 100-400=-300, reaching 0 at progress 1. For LEFT the values are -100 and 300.
      return (int)(size * progress * sign) - size * sign;
    }

    public final int getFinalY(final int size, final float progress) {
      return 0;
    }
  }

  public SlideComponentTransition(
          final JComponent component,
          final TransitionTarget transitionTarget,
          final int duration,
          final Direction direction) {
    // In this form, the captured container and the component repainted as the new screen are the
    // same.
    this(component, component, transitionTarget, duration, direction);
  }

  public SlideComponentTransition(
          final JComponent container,
          final JComponent movingComponent,
          final TransitionTarget transitionTarget,
          final int duration,
          final Direction direction) {
    this.container = container;
    this.movingComponent = movingComponent;
    // The timingTarget field initializer runs before this body, so the Animator receives it
    // non-null.
    this.animator = new Animator(duration, timingTarget);
    this.layer = new AnimationLayer(container);
    this.transitionTarget = transitionTarget;
    this.direction = direction;
  }

  public TimingTarget getTimingTarget() {
      return timingTarget;
  }

  public Image getFinalComponentImage() {
      return finalImage;
  }

  public void setFinalComponentImage(final Image finalImage) {
      this.finalImage = finalImage;
  }

  public Image getInitialComponentImage() {
      return initialImage;
  }

  public void setInitialComponentImage(final Image initialImage) {
      this.initialImage = initialImage;
  }

  public Animator getAnimator() {
    return animator;
  }

  public void start() {
    if (animator.isRunning()) animator.stop();
    animator.start();
  }

  public void prefetch(final TransitionTarget transitionTarget) {
    // runs the transition once without animating; later transitions reuse the captured images.
    // begin has already set up the next screen, so transitionTarget brings the old one back.
    timingTarget.begin();
    transitionTarget.setupNextScreen();
    timingTarget.end();
    // The flag is set only after end, so the prefetch run itself still captures both images.
    this.prefetched = true;
  }
  
  private TimingTarget timingTarget = new TimingTarget() {

    @Override
    public void begin() {
      // When prefetched, the stored images are drawn as they are. They show the screens as they
      // looked at prefetch time, or as supplied through the setters.
      if (!prefetched) {
        initialImage = container.createVolatileImage(container.getWidth(), container.getHeight());
        finalImage = container.createVolatileImage(container.getWidth(), container.getHeight());
        if (initialImage == null || finalImage == null) {
          initialImage = container.createImage(container.getWidth(), container.getHeight());
          finalImage = container.createImage(container.getWidth(), container.getHeight());
        }
        // Acceleration priority accepts values from 0 to 1, and 1 is the strongest hint.
        initialImage.setAccelerationPriority(1);
        finalImage.setAccelerationPriority(1);
        final Graphics initialGraphics = initialImage.getGraphics();
        container.paint(initialGraphics);
        initialGraphics.dispose();
      }
      layer.setLayerPainter(graphics -> graphics.drawImage(initialImage, 0, 0, null));
      // The overlay must be showing before setupNextScreen swaps the real content beneath it.
      layer.install();
      transitionTarget.setupNextScreen();
      movingComponent.validate();
      if (!prefetched) {
        final Graphics finalGraphics = finalImage.getGraphics();
        movingComponent.paint(finalGraphics);
        finalGraphics.dispose();
      }
      timingEvent(0);
    }

    @Override
    public void timingEvent(final float progress) {
      layer.setLayerPainter(graphics -> {
        // Size is read at paint time, so offsets follow the container's current width rather than
        // the image width.
        final int width = container.getWidth();
        final int height = container.getHeight();
        graphics.drawImage(
                initialImage,
                direction.getInitialX(width, progress),
                direction.getInitialY(height, progress),
                null);
        graphics.drawImage(
                finalImage,
                direction.getFinalX(width, progress),
                direction.getFinalY(height, progress),
                null);
        graphics.dispose();
      });
      layer.repaint();
    }

    @Override
    public void end() {
      layer.uninstall();
      // Once the overlay is removed, the real new screen is repainted in its place.
      movingComponent.repaint();
    }
  };

}
