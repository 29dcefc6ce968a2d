/*
 * Posts notification toasts and a string overlay into a shown frame's layered pane and checks
 * placement, click handling, fade-out removal, restacking and resize tracking, polling while the
 * timed fades run.
 */
package com.fenrerix.core.swing;

import static com.fenrerix.core.swing.SwingTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NotificationTest {

    @AfterEach
    void tearDown() {
        disposeFrames();
    }

    @Test
    void toastsStackHideAndRestack() {
        final JFrame frame = show(new JPanel(), 600, 500);
        final List<String> clicks = new ArrayList<>();
        final Notification[] n = new Notification[3];
        for (int i = 0; i < 3; i++) {
            final int k = i;
            n[i] = edt(() -> {
                final Notification notification = Notification.create("Title " + k, "Some text", null);
                // an action button turns off the auto-hide
                notification.setActionButtonTitle("Open");
                notification.setClickListener(e -> clicks.add(e.getActionCommand()));
                notification.post(frame);
                return notification;
            });
        }
        // All toasts are taken to have the first one's height.
        final int h = edt(() -> n[0].getHeight());
        final int right = edt(() -> frame.getRootPane().getWidth());
        for (int i = 0; i < 3; i++) {
            final Notification notification = n[i];
            assertSame(frame.getLayeredPane(), notification.getParent());
            // Toasts stack from the top with a 5 px gap: y is 0, h + 5 and 2h + 10.
            assertEquals(i * (h + 5), notification.getY());
            // Each right edge sits 20 px inside the root pane's width.
            assertEquals(right - 20, notification.getX() + notification.getWidth());
        }

        // the user clicks the middle toast's text: it fades out and the third slides up into its place
        click(edt(() -> Arrays.stream(n[1].getComponents())
                .filter(c -> c instanceof JLabel && "Some text".equals(((JLabel) c).getText())).findFirst().get()), 2, 2);
        // The listener gets exactly one event, and its action command is click.
        assertEquals(List.of("click"), clicks);
        waitFor("middle toast removed", () -> n[1].getParent() == null);
        // After restacking, the first toast sits at 5 and the third takes the second's old place
        // at h + 10.
        waitFor("restacked", () -> n[0].getY() == 5 && n[2].getY() == h + 10);
        // posting the lowest toast again keeps its place
        edt(() -> n[2].post(frame));
        assertEquals(h + 10, n[2].getY());

        // resizing keeps the slid-up places and the right margin
        edt(() -> frame.setSize(700, 500));
        // Only the x position follows the wider frame; the wait covers the layout after the
        // resize.
        waitFor("moved with the edge", () -> n[2].getX() + n[2].getWidth() == frame.getRootPane().getWidth() - 20);
        assertEquals(5, n[0].getY());
        assertEquals(h + 10, n[2].getY());
    }

    @Test
    void overlaysFadeOutOfTheLayer() {
        final JFrame frame = show(new JPanel(), 400, 300);
        final StringOverlay overlay = edt(() -> {
            final StringOverlay o = new StringOverlay(60, "42");
            o.addTo(frame);
            o.positionInCenterOf(frame);
            o.setVisible(true);
            return o;
        });
        assertSame(frame.getLayeredPane(), overlay.getParent());
        assertEquals(SymbolOverlay.LAYER, frame.getLayeredPane().getLayer(overlay));
        final int w = frame.getRootPane().getWidth();
        // Centered horizontally: the left edge is 30 px left of the root pane's middle.
        assertEquals(w / 2 - 30, overlay.getX());
        // showing again while shown does not add it twice
        edt(() -> overlay.setVisible(true));
        assertEquals(1, frame.getLayeredPane().getComponentsInLayer(SymbolOverlay.LAYER).length);
        // The overlay hides itself and leaves the layered pane without further calls.
        waitFor("overlay faded", () -> !overlay.isVisible() && overlay.getParent() == null);
    }
}
