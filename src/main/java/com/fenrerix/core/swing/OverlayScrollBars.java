/*
 * Replaces a JScrollPane's scroll bars with OverlayScrollBar instances that fade in on activity
 * and widen on hover. install swaps the bars and layout and makes the viewport non-opaque. It then
 * stores a Controller in a client property, which also marks the pane as installed; uninstall
 * reads that property back to undo the changes. The Controller gathers activity from viewport
 * scrolling and from mouse events on both bars. A Swing timer then steps one shared alpha and a
 * per-bar expansion toward their targets, writing them as the client properties OverlayScrollBarUI
 * reads when painting.
 */
package com.fenrerix.core.swing;

import com.fenrerix.core.macos.ScrollBarPreference;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneLayout;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;

/**
 * Installs transparent overlay scrollbars on scroll panes.
 */
public final class OverlayScrollBars {

    private OverlayScrollBars() {
    }

    /**
     * Installs the overlay scrollbar controller on the given scroll pane.
     *
     * @param scrollPane scroll pane.
     */
    public static void install(final JScrollPane scrollPane) {
        // Null panes are ignored. A pane that already holds a controller is left unchanged, so
        // repeated install calls do nothing.
        if (scrollPane == null || scrollPane.getClientProperty(Controller.CONTROLLER_PROPERTY) != null) {
            return;
        }

        final OverlayScrollBar verticalBar = new OverlayScrollBar(JScrollBar.VERTICAL);
        final OverlayScrollBar horizontalBar = new OverlayScrollBar(JScrollBar.HORIZONTAL);
        scrollPane.setVerticalScrollBar(verticalBar);
        scrollPane.setHorizontalScrollBar(horizontalBar);
        // Clears all four corners so no corner component is left beside the overlay bars.
        scrollPane.setCorner(JScrollPane.LOWER_RIGHT_CORNER, null);
        scrollPane.setCorner(JScrollPane.LOWER_LEFT_CORNER, null);
        scrollPane.setCorner(JScrollPane.UPPER_RIGHT_CORNER, null);
        scrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, null);
        scrollPane.setLayout(new OverlayScrollPaneLayout());

        final JViewport viewport = scrollPane.getViewport();
        // Styles the current viewport the same way setViewport styles any replacement.
        applyViewportStyle(scrollPane, viewport);
        final Controller controller = new Controller(scrollPane, verticalBar, horizontalBar, viewport);
        // Stored before the listeners attach; it is both the marker checked above and the handle
        // that uninstall retrieves.
        scrollPane.putClientProperty(Controller.CONTROLLER_PROPERTY, controller);
        controller.install();
        scrollPane.revalidate();
        scrollPane.repaint();
    }

    private static void applyViewportStyle(final JScrollPane scrollPane, final JViewport viewport) {
        if (viewport == null) {
            return;
        }

        // Simple mode repaints the whole visible view on each scroll instead of copying pixels.
        viewport.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        // The pane takes the viewport's background color, so that color still shows once the
        // viewport stops painting its own.
        final Color background = viewport.getBackground();
        if (background != null) {
            scrollPane.setBackground(background);
        }
        viewport.setOpaque(false);
    }

    /**
     * Removes the overlay scrollbar controller and its client properties from the given scroll pane.
     *
     * @param scrollPane scroll pane.
     */
    public static void uninstall(final JScrollPane scrollPane) {
        if (scrollPane == null) {
            return;
        }

        // Only a pane holding a controller is restored: default layout, blit scrolling, opaque
        // viewport and the pane's own scroll bars.
        if (scrollPane.getClientProperty(Controller.CONTROLLER_PROPERTY) instanceof Controller) {
            final Controller controller = (Controller) scrollPane.getClientProperty(Controller.CONTROLLER_PROPERTY);
            controller.uninstall();
            scrollPane.putClientProperty(Controller.CONTROLLER_PROPERTY, null);
            // Restores the look-and-feel layout, and below it fresh default bars from the pane.
            // These replace the overlay bars that carry the animation properties.
            scrollPane.setLayout(new ScrollPaneLayout.UIResource());
            final JViewport viewport = scrollPane.getViewport();
            if (viewport != null) {
                viewport.setScrollMode(JViewport.BLIT_SCROLL_MODE);
                viewport.setOpaque(true);
            }
            scrollPane.setVerticalScrollBar(scrollPane.createVerticalScrollBar());
            scrollPane.setHorizontalScrollBar(scrollPane.createHorizontalScrollBar());
            scrollPane.revalidate();
            scrollPane.repaint();
        }
    }

    private static final class Controller {

        /**
         * The timer fires every 15 ms, about 66 frames a second. Each activity keeps the bars
         * visible for 900 ms after it.
         */
        private static final String CONTROLLER_PROPERTY = "OverlayScrollBars.controller";
        private static final int FRAME_DELAY_MILLIS = 15;
        private static final int HOVER_LINGER_MILLIS = 900;
        /**
         * Per-tick steps: alpha rises by 0.34, so it goes from 0 to 1 in 3 ticks, and falls by
         * 0.08, so it goes from 1 to 0 in 13 ticks. Expansion moves 0.30 per tick, so a full swing
         * takes 4 ticks.
         */
        private static final float ALPHA_ATTACK = 0.34f;
        private static final float ALPHA_RELEASE = 0.08f;
        private static final float EXPANSION_STEP = 0.30f;

        private final JScrollPane scrollPane;
        private final OverlayScrollBar verticalBar;
        private final OverlayScrollBar horizontalBar;
        /**
         * Not final, because it is replaced when the pane fires a viewport property change.
         */
        private JViewport viewport;
        private final PropertyChangeListener viewportListener;
        private final Timer timer;
        private final ChangeListener viewportChangeListener;
        private final MouseAdapter verticalMouseListener;
        private final MouseAdapter horizontalMouseListener;

        /**
         * One alpha is shared by both bars, while expansion, hover and press are tracked per bar.
         */
        private float alpha;
        private float verticalExpansion;
        private float horizontalExpansion;
        private boolean verticalHovered;
        private boolean horizontalHovered;
        private boolean verticalPressed;
        private boolean horizontalPressed;
        /**
         * A deadline in System.nanoTime units until which recent activity keeps the bars visible.
         */
        private long activeUntil;
        /**
         * The last seen view position, used to tell real scrolling apart from other viewport
         * change events.
         */
        private Point lastViewPosition;

        Controller(final JScrollPane scrollPane,
                   final OverlayScrollBar verticalBar,
                   final OverlayScrollBar horizontalBar,
                   final JViewport viewport) {
            this.scrollPane = scrollPane;
            // Follows viewport replacement. The new value can be null, which setViewport handles.
            this.viewportListener = evt -> setViewport((JViewport) evt.getNewValue());
            this.verticalBar = verticalBar;
            this.horizontalBar = horizontalBar;
            this.viewport = viewport;
            this.timer = new Timer(FRAME_DELAY_MILLIS, e -> animate());
            // Coalescing merges queued ticks when the event thread falls behind, instead of
            // running animate several times in a row.
            this.timer.setCoalesce(true);
            this.viewportChangeListener = e -> onViewportMoved();
            this.verticalMouseListener = createMouseAdapter(true);
            this.horizontalMouseListener = createMouseAdapter(false);
        }

        void install() {
            if (viewport != null) {
                // Captured before listening, so the first change event compares against the
                // current position.
                lastViewPosition = viewport.getViewPosition();
                viewport.addChangeListener(viewportChangeListener);
            }
            scrollPane.addPropertyChangeListener("viewport", viewportListener);
            verticalBar.addMouseListener(verticalMouseListener);
            horizontalBar.addMouseListener(horizontalMouseListener);
            // Writes the initial zero state, so both bars start invisible and collapsed.
            applyAppearance();
            // With the always-visible preference, starting the timer lets animate raise alpha to
            // 1.
            if (ScrollBarPreference.get() == ScrollBarPreference.Style.ALWAYS) {
                markActive();
            }
        }

        void uninstall() {
            // Stopped first so no later tick writes properties or repaints after removal.
            timer.stop();
            scrollPane.removePropertyChangeListener("viewport", viewportListener);
            if (viewport != null) {
                viewport.removeChangeListener(viewportChangeListener);
            }

            verticalBar.removeMouseListener(verticalMouseListener);
            horizontalBar.removeMouseListener(horizontalMouseListener);
        }

        /**
         * Moves the change listener from the old viewport to the new one and restyles the new one.
         * A null viewport leaves scroll tracking off until another viewport is set.
         */
        private void setViewport(final JViewport viewport) {
            if (this.viewport != null) {
                this.viewport.removeChangeListener(viewportChangeListener);
            }
            this.viewport = viewport;
            if (this.viewport != null) {
                OverlayScrollBars.applyViewportStyle(scrollPane, this.viewport);
                lastViewPosition = this.viewport.getViewPosition();
                this.viewport.addChangeListener(viewportChangeListener);
            }
        }

        /**
         * Each mouse transition also calls markActive, so leaving or releasing a bar keeps it
         * shown for the linger period before it fades.
         */
        private MouseAdapter createMouseAdapter(final boolean vertical) {
            return new MouseAdapter() {
                @Override
                public void mouseEntered(final MouseEvent e) {
                    setHovered(vertical, true);
                    markActive();
                }

                @Override
                public void mouseExited(final MouseEvent e) {
                    setHovered(vertical, false);
                    markActive();
                }

                @Override
                public void mousePressed(final MouseEvent e) {
                    setPressed(vertical, true);
                    markActive();
                }

                @Override
                public void mouseReleased(final MouseEvent e) {
                    setPressed(vertical, false);
                    markActive();
                }
            };
        }

        private void setHovered(final boolean vertical, final boolean hovered) {
            if (vertical) {
                verticalHovered = hovered;
            } else {
                horizontalHovered = hovered;
            }
        }

        private void setPressed(final boolean vertical, final boolean pressed) {
            if (vertical) {
                verticalPressed = pressed;
            } else {
                horizontalPressed = pressed;
            }
        }

        private void onViewportMoved() {
            if (viewport == null) {
                return;
            }
            final Point current = viewport.getViewPosition();
            // Change events that leave the position unchanged, such as size changes, cause no
            // repaint and no activity.
            if (!current.equals(lastViewPosition)) {
                lastViewPosition = current;
                if (verticalBar.isVisible()) {
                    verticalBar.repaint();
                }
                if (horizontalBar.isVisible()) {
                    horizontalBar.repaint();
                }
                markActive();
            }
        }

        private void markActive() {
            // Each event pushes the deadline 900 ms past now. The timer is started only if it is
            // idle.
            activeUntil = System.nanoTime() + HOVER_LINGER_MILLIS * 1_000_000L;
            if (!timer.isRunning()) {
                timer.start();
            }
        }

        private void animate() {
            final boolean alwaysVisible = ScrollBarPreference.get() == ScrollBarPreference.Style.ALWAYS;
            final long now = System.nanoTime();
            final boolean hovered = verticalHovered || horizontalHovered;
            final boolean pressed = verticalPressed || horizontalPressed;
            // The bars are active under the always-visible preference, while either bar is hovered
            // or pressed, or until the deadline passes.
            final boolean active = alwaysVisible || hovered || pressed || now < activeUntil;
            final float targetAlpha = active ? 1f : 0f;
            // Uses the fast step when rising and the slow step when fading.
            alpha = approach(alpha, targetAlpha, targetAlpha > alpha ? ALPHA_ATTACK : ALPHA_RELEASE);

            // Only hover expands a bar; pressing it without hovering does not.
            final float targetVerticalExpansion = verticalHovered ? 1f : 0f;
            final float targetHorizontalExpansion = horizontalHovered ? 1f : 0f;
            verticalExpansion = approach(verticalExpansion, targetVerticalExpansion, EXPANSION_STEP);
            horizontalExpansion = approach(horizontalExpansion, targetHorizontalExpansion, EXPANSION_STEP);
            applyAppearance();

            // Exact float equality is reachable because approach lands on the target instead of
            // overshooting it.
            final boolean converged = alpha == targetAlpha
                    && verticalExpansion == targetVerticalExpansion
                    && horizontalExpansion == targetHorizontalExpansion;
            // keep ticking while only the linger period keeps the bars visible, so they fade out afterwards
            final boolean lingering = !alwaysVisible && !hovered && !pressed && now < activeUntil;
            if (converged && !lingering) {
                // Once stopped, the timer is started again by the next markActive.
                timer.stop();
            }
        }

        private void applyAppearance() {
            applyBar(verticalBar, verticalExpansion);
            applyBar(horizontalBar, horizontalExpansion);
        }

        private void applyBar(final OverlayScrollBar bar, final float expansion) {
            // A bar is never drawn less opaque than its own expansion.
            bar.putClientProperty(OverlayScrollBarUI.ALPHA_PROPERTY, Math.max(alpha, expansion));
            bar.putClientProperty(OverlayScrollBarUI.EXPANSION_PROPERTY, expansion);
            // Uses the same rounding as the painted thickness, so the mouse-sensitive strip
            // matches the drawn width; expansion 0.6 gives round(12.4) = 12.
            bar.setHitThickness(Math.round(OverlayScrollBarUI.COLLAPSED_THICKNESS
                    + (OverlayScrollBarUI.EXPANDED_THICKNESS - OverlayScrollBarUI.COLLAPSED_THICKNESS) * expansion));
            if (bar.isVisible()) {
                bar.repaint();
            }
        }

        /**
         * Moves by at most step without passing the target. From 0.9 toward 1 with step 0.3, the
         * result is exactly 1, not 1.2.
         */
        private static float approach(final float current, final float target, final float step) {
            if (current < target) {
                return Math.min(target, current + step);
            }
            if (current > target) {
                return Math.max(target, current - step);
            }
            return current;
        }
    }
}
