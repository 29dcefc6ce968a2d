/*
 * Exercises overlay scroll bars on a 200-line text area in a shown frame, sending wheel events on
 * the event thread. The first test installs and then uninstalls the overlay bars on a plain scroll
 * pane, checking the swapped bar and layout, row-wise wheel scrolling, the alpha fade and the
 * narrow mouse strip; the second sets OverlayScrollPaneUI and checks pixel-wise scrolling for
 * fractional rotations.
 */
package com.fenrerix.core.swing;

import static com.fenrerix.core.swing.SwingTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneLayout;
import javax.swing.SwingConstants;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class OverlayScrollBarsTest {

    private JTextArea area;
    private JScrollPane pane;

    @AfterEach
    void tearDown() {
        disposeFrames();
    }

    @Test
    void overlayBarsScrollByTheViewsUnitFadeAndUninstall() {
        showArea(false);
        edt(() -> OverlayScrollBars.install(pane));
        final JScrollBar bar = pane.getVerticalScrollBar();
        assertInstanceOf(OverlayScrollBar.class, bar);
        assertInstanceOf(OverlayScrollPaneLayout.class, pane.getLayout());
        // Waits until the bar is laid out and the content is taller than the view, so there is
        // room to scroll.
        waitFor("layout", () -> bar.isVisible() && bar.getMaximum() > bar.getVisibleAmount());
        // One row is the text area's vertical unit increment, its line height.
        final int row = edt(() -> area.getScrollableUnitIncrement(new Rectangle(), SwingConstants.VERTICAL, 1));

        final float[] peak = new float[1];
        // Keeps the highest alpha reported, since the fade-in may peak and fall between polls.
        edt(() -> bar.addPropertyChangeListener(OverlayScrollBarUI.ALPHA_PROPERTY, e -> peak[0] = Math.max(peak[0], (Float) e.getNewValue())));
        // one wheel notch scrolls three of the text area's rows; the bars fade in, then out
        wheel(1, 1);
        // The event's scroll amount of 3 for one notch gives three rows.
        assertEquals(3 * row, (int) edt(bar::getValue));
        waitFor("bars faded in", () -> peak[0] > 0.3f);
        // Fully faded means the alpha client property is back at 0.
        waitFor("bars faded out", () -> Float.valueOf(0f).equals(bar.getClientProperty(OverlayScrollBarUI.ALPHA_PROPERTY)));
        // of the 14 px wide bar, only the 10 px strip along the trailing edge takes the mouse
        assertTrue(bar.contains(4, 5));
        assertFalse(bar.contains(3, 5));

        edt(() -> OverlayScrollBars.uninstall(pane));
        final JScrollBar plain = pane.getVerticalScrollBar();
        assertFalse(plain instanceof OverlayScrollBar);
        assertInstanceOf(ScrollPaneLayout.UIResource.class, pane.getLayout());
        assertTrue(pane.getViewport().isOpaque());
        waitFor("layout", () -> plain.isVisible() && plain.getMaximum() > plain.getVisibleAmount());
        // Back to the top, so the plain bar's wheel step is measured from 0 again.
        edt(() -> plain.setValue(0));
        wheel(1, 1);
        assertEquals(3 * row, (int) edt(plain::getValue));
    }

    @Test
    void overlayUiScrollsPixelwiseForPreciseWheels() {
        showArea(true);
        final JScrollBar bar = pane.getVerticalScrollBar();
        assertInstanceOf(OverlayScrollBar.class, bar);
        waitFor("layout", () -> bar.isVisible() && bar.getMaximum() > bar.getVisibleAmount());
        // 0.35 of a rotation is 3.5 px: 3 now, the half kept for the next event
        wheel(0, 0.35);
        assertEquals(3, (int) edt(bar::getValue));
        wheel(0, 0.35);
        // The kept half makes 4 px: the bar moves by 4 to 7, with nothing left over.
        assertEquals(7, (int) edt(bar::getValue));
        wheel(0, 0.35);
        // 3.5 px again: the bar moves by 3 to reach 10, and a half is kept.
        assertEquals(10, (int) edt(bar::getValue));
        // turning back drops the kept half: -1.2 px scrolls 1
        wheel(0, -0.12);
        assertEquals(9, (int) edt(bar::getValue));
        // a whole notch still goes the default way, by rows
        final int row = edt(() -> area.getScrollableUnitIncrement(new Rectangle(), SwingConstants.VERTICAL, 1));
        wheel(1, 1);
        assertEquals(9 + 3 * row, (int) edt(bar::getValue));
    }

    private void showArea(final boolean overlayUi) {
        edt(() -> {
            // Two hundred lines overflow the 300 px frame, so the vertical bar has room to move.
            area = new JTextArea("line\n".repeat(200));
            pane = new JScrollPane(area);
            if (overlayUi) pane.setUI(new OverlayScrollPaneUI());
        });
        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(pane);
        show(panel, 300, 300);
    }

    /**
     * A wheel event at (50, 50) in unit-scroll mode, 3 units per notch, with the whole-notch
     * rotation and the precise rotation given separately.
     */
    private void wheel(final int rotation, final double precise) {
        edt(() -> pane.dispatchEvent(new MouseWheelEvent(pane, MouseWheelEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0,
                50, 50, 50, 50, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation, precise)));
    }
}
