/*
 * Moves a JSplitPane's divider step by step to reveal or hide its bottom or left component. Each
 * show or hide call stops any running animation, then records the component and the start and end
 * divider locations. It then starts a new Animator that drives showTarget or hideTarget, both of
 * which read those shared fields. Showing sets the divider size and makes the component visible at
 * the start, and it decelerates. Hiding accelerates, and at its end it zeroes the divider size and
 * hides the component. An optional external timing target receives the same begin, fraction and
 * end calls after each step.
 */
package com.fenrerix.core.animation;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

import com.fenrerix.core.timing.Animator;
import com.fenrerix.core.timing.TimingTarget;
import org.slf4j.LoggerFactory;

/**
 * Animates show/hide of left/bottom component in the given split pane.
 * An optional timing target is notified of the animation's progress.
 */
public class SplitPaneAnimator {

    private int endLocation;
    private int startLocation;
    private JSplitPane splitPane;
    private Animator animator;
    private int duration;
    private int dividerSize;
    /**
     * May be null. It is read on every callback, so setting it during an animation affects the
     * later events.
     */
    private TimingTarget timingTarget;
    private Component component;

    static {
        LoggerFactory.getLogger(SplitPaneAnimator.class);
    }

    /**
     * No Animator exists until the first show or hide call.
     */
    public SplitPaneAnimator(final JSplitPane splitPane, final int duration) {
        this.splitPane = splitPane;
        this.duration = duration;
    }

    public TimingTarget getTimingTarget() {
        return timingTarget;
    }

    public void setTimingTarget(TimingTarget timingTarget) {
        this.timingTarget = timingTarget;
    }

    public void showBottom(final int dividerSize, final int bottomSize) {
        if (animator != null && animator.isRunning()) animator.stop();
        component = splitPane.getBottomComponent();
        this.dividerSize = dividerSize;
        // The divider runs from the full height, where the bottom is collapsed, up to height minus
        // bottomSize. For example, height 600 and bottomSize 200 move it from 600 to 400.
        endLocation = splitPane.getHeight() - bottomSize;
        startLocation = splitPane.getHeight();
        animator = new Animator(duration, showTarget);
        animator.setDeceleration(0.5f);
        animator.start();
    }

    public void hideBottom() {
        if (animator != null && animator.isRunning()) animator.stop();
        component = splitPane.getBottomComponent();
        endLocation = splitPane.getHeight();
        // Starting from the current location lets a hide that begins mid-show continue from where
        // the divider is.
        startLocation = splitPane.getDividerLocation();
        animator = new Animator(duration, hideTarget);
        animator.setAcceleration(0.5f);
        animator.start();
    }

    public void showLeft(final int dividerSize, final int leftSize) {
        if (animator != null && animator.isRunning()) animator.stop();
        component = splitPane.getLeftComponent();
        this.dividerSize = dividerSize;
        // Moves the divider from 0, where the left side is collapsed, to leftSize.
        endLocation = leftSize;
        startLocation = 0;
        animator = new Animator(duration, showTarget);
        animator.setDeceleration(0.5f);
        animator.start();
    }

    public void hideLeft() {
        if (animator != null && animator.isRunning()) animator.stop();
        component = splitPane.getLeftComponent();
        endLocation = 0;
        startLocation = splitPane.getDividerLocation();
        animator = new Animator(duration, hideTarget);
        animator.setAcceleration(0.5f);
        animator.start();
    }

    private TimingTarget showTarget = new TimingTarget() {
        @Override
        public void timingEvent(float fraction) {
            // Linear interpolation truncated to int. For example, start 600, end 400 and fraction
            // 0.5 give 500.
            final int location = (int)(startLocation + (endLocation - startLocation) * fraction);
            splitPane.setDividerLocation(location);
            if (timingTarget != null) timingTarget.timingEvent(fraction);
        }

        @Override
        public void begin() {
            // The divider is reset to the collapsed location before the component becomes visible,
            // so the component appears closed and then grows.
            splitPane.setDividerLocation(startLocation);
            splitPane.setDividerSize(dividerSize);
            component.setVisible(true);
            // Revalidating lets the split pane lay out the component whose visibility just
            // changed.
            if (component instanceof JComponent) ((JComponent)component).revalidate();
            component.repaint();
            if (timingTarget != null) timingTarget.begin();
        }

        @Override
        public void end() {
            // Snapping to endLocation makes the final position independent of the last fraction
            // delivered.
            splitPane.setDividerLocation(endLocation);
            if (timingTarget != null) timingTarget.end();
        }
    };

    private TimingTarget hideTarget = new TimingTarget() {
        @Override
        public void timingEvent(float fraction) {
            final int location = (int)(startLocation + (endLocation - startLocation) * fraction);
            splitPane.setDividerLocation(location);
            if (timingTarget != null) timingTarget.timingEvent(fraction);
        }

        @Override
        public void begin() {
            splitPane.setDividerLocation(startLocation);
            if (timingTarget != null) timingTarget.begin();
        }

        @Override
        public void end() {
            splitPane.setDividerLocation(endLocation);
            // The divider and the component are hidden only after the motion, so the component
            // stays visible while it slides away.
            splitPane.setDividerSize(0);
            component.setVisible(false);
            if (component instanceof JComponent) {
                ((JComponent)component).revalidate();
            }
            component.repaint();
            if (timingTarget != null) timingTarget.end();
        }
    };
}
