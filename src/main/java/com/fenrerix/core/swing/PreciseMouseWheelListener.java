/*
 * Turns wheel events on one scroll pane into scroll bar moves: block scrolls and whole-notch wheel
 * events go to a wrapped listener, while events with a fractional rotation move the chosen bar by
 * pixels. Each fractional event is scaled to pixels, the whole part is applied to the bar and the
 * fractional part is kept in a per-axis remainder field, so slow touchpad motion adds up instead
 * of being lost. Because the remainders are instance state, each listener belongs to a single
 * scroll pane.
 */
package com.fenrerix.core.swing;

import java.awt.Adjustable;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/**
 * Scrolls pixel-wise for precise (e.g. touchpad) wheel events and delegates all other wheel events.
 */
public class PreciseMouseWheelListener implements MouseWheelListener {

    /**
     * The number of pixels scrolled per precise wheel rotation unit.
     */
    public static final double PIXELS_PER_PRECISE_ROTATION = 10;

    /**
     * The key used to retrieve a speed factor from UIManager.
     */
    public static final String SPEED_FACTOR_KEY = "ScrollPane.preciseWheelScrollFactor";

    private final JScrollPane scrollPane;
    private final MouseWheelListener delegate;
    private double verticalRemainder;
    private double horizontalRemainder;

    public PreciseMouseWheelListener(JScrollPane scrollPane, MouseWheelListener delegate) {
        if (scrollPane == null)
            throw new IllegalArgumentException("Scroll pane must not be null");
        this.scrollPane = scrollPane;
        // The delegate may be null; events meant for it are then dropped.
        this.delegate = delegate;
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // Returns without consuming the event.
        if (!scrollPane.isEnabled() || !scrollPane.isWheelScrollingEnabled())
            return;
        if (e.getScrollType() != MouseWheelEvent.WHEEL_UNIT_SCROLL) {
            // block scrolling: leave it to the default listener
            delegate(e);
            return;
        }
        JScrollBar bar = getScrollBar(e);
        if (bar == null) {
            // With no visible bar the event is consumed and nothing scrolls.
            e.consume();
            return;
        }
        if (!isPrecise(e)) {
            // discrete wheel: default mapping
            delegate(e);
            return;
        }
        e.consume();
        // Example: a rotation of 0.35 with factor 1 is 3.5 px, so the bar moves 3 and 0.5 is
        // carried; the next 0.35 makes 4.0 and moves 4.
        scrollBy(bar, e.getPreciseWheelRotation(), isVertical(bar));
    }

    private void scrollBy(JScrollBar bar, double rotation, boolean vertical) {
        double delta = rotation * PIXELS_PER_PRECISE_ROTATION * getScaleFactor();
        double remainder = vertical ? verticalRemainder : horizontalRemainder;
        // Example: a carried 0.5 followed by a delta of -3.5 is reset to 0 first, so a leftover
        // forward half pixel does not cancel part of the backward move.
        if (Math.signum(remainder) == -Math.signum(delta))
            remainder = 0; // direction reversal: drop the opposing remainder
        double total = remainder + delta;
        // The cast truncates toward zero: -3.5 gives -3 steps and a remainder of -0.5.
        int steps = (int) total;
        remainder = total - steps;
        if (vertical)
            verticalRemainder = remainder;
        else
            horizontalRemainder = remainder;
        if (steps == 0)
            return;
        // The highest value that keeps the visible extent inside the range.
        int maximum = bar.getMaximum() - bar.getVisibleAmount();
        int value = Math.max(bar.getMinimum(), Math.min(maximum, bar.getValue() + steps));
        if (value != bar.getValue())
            bar.setValue(value);
    }

    private JScrollBar getScrollBar(MouseWheelEvent e) {
        JScrollBar vertical = scrollPane.getVerticalScrollBar();
        // Shift sends the wheel to the horizontal bar, and so does a hidden vertical bar even
        // without Shift.
        if (!e.isShiftDown() && vertical != null && vertical.isVisible()) {
            return vertical;
        }
        JScrollBar horizontal = scrollPane.getHorizontalScrollBar();
        return horizontal != null && horizontal.isVisible() ? horizontal : null;
    }

    private boolean isVertical(JScrollBar bar) {
        return bar.getOrientation() == Adjustable.VERTICAL;
    }

    private static boolean isPrecise(MouseWheelEvent e) {
        // A whole-notch wheel gives equal values (1.0 and 1), while a touchpad might give 0.35
        // against 0.
        return e.getPreciseWheelRotation() != e.getWheelRotation();
    }

    private static double getScaleFactor() {
        Object factor = UIManager.get(SPEED_FACTOR_KEY);
        // A missing key or any value that is not a Number gives 1.
        return factor instanceof Number ? ((Number) factor).doubleValue() : 1;
    }

    private void delegate(MouseWheelEvent e) {
        if (delegate != null)
            delegate.mouseWheelMoved(e);
    }

}
