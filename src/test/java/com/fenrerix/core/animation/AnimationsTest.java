/*
 * Drives Swing animations through the shared helpers that show frames, run code on the event
 * dispatch thread and poll for conditions. Fade and slide transitions are expected to place a
 * snapshot in the layered pane's animation layer while the target switches cards, and to remove it
 * when done. The slide animator hides an edge component and then restores it. The split pane
 * animator hides and shows the bottom pane, including a show requested while a hide is still
 * running.
 */
package com.fenrerix.core.animation;

import static com.fenrerix.core.swing.SwingTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import com.fenrerix.core.timing.TimingTarget;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AnimationsTest {

    /** The animation layer's place in the layered pane. */
    private static final int LAYER = 502;

    @AfterEach
    void tearDown() {
        disposeFrames();
    }

    @Test
    void transitionsSwitchScreensUnderAnOverlay() {
        final CardLayout cards = new CardLayout();
        final JPanel container = new JPanel(cards);
        container.add(new JLabel("one"), "one");
        container.add(new JLabel("two"), "two");
        final JFrame frame = show(container, 300, 200);
        final JLayeredPane layers = frame.getLayeredPane();
        final AtomicInteger overlaid = new AtomicInteger();
        // Called once per transition: it adds the number of components in the animation layer at
        // that moment, then flips to the other card. A count that grows by 1 per transition means
        // exactly one overlay was present each time.
        final TransitionTarget next = () -> {
            // the old screen's snapshot covers the switch
            overlaid.addAndGet(layers.getComponentsInLayer(LAYER).length);
            cards.next(container);
        };

        final FadeAnimator fade = edt(() -> new FadeAnimator(container, container, next, 300));
        edt(fade::start);
        // Polls until the Animator stops. The count of 1 shows the target ran once under a single
        // overlay, and the empty layer afterwards shows the overlay was removed.
        waitFor("fade ended", () -> !fade.getAnimator().isRunning());
        assertEquals(1, overlaid.get());
        assertTrue(container.getComponent(1).isVisible());
        assertEquals(0, layers.getComponentsInLayer(LAYER).length);

        final SlideComponentTransition slide = edt(() -> new SlideComponentTransition(container, next, 300, SlideComponentTransition.Direction.LEFT));
        edt(slide::start);
        waitFor("slide ended", () -> !slide.getAnimator().isRunning());
        assertEquals(2, overlaid.get());
        // The slide flips the cards back, so the first card is visible again.
        assertTrue(container.getComponent(0).isVisible());
        assertEquals(0, layers.getComponentsInLayer(LAYER).length);
        // LEFT moves the old screen out to the left and the new one in from the right
        assertEquals(-100, SlideComponentTransition.Direction.LEFT.getInitialX(400, 0.25f));
        // The expected values fit an initial x of -0.25 × 400 = -100 and a final x of (1 - 0.25) ×
        // 400 = 300.
        assertEquals(300, SlideComponentTransition.Direction.LEFT.getFinalX(400, 0.25f));
    }

    @Test
    void slideAnimatorHidesAndShowsAnEdgeComponent() {
        final JPanel panel = new JPanel(new BorderLayout());
        final JButton west = new JButton("west");
        panel.add(west, BorderLayout.WEST);
        panel.add(new JLabel("center"));
        final JFrame frame = show(panel, 300, 200);
        // The width is taken before any animation so the test can check that sliding back in
        // restores it.
        final int width = west.getWidth();
        // A new SlideAnimator on a visible component slides it out, and one on a hidden component
        // slides it back in, as the two waits below check.
        edt(() -> new SlideAnimator(west, 300).start());
        waitFor("slid out", () -> !west.isVisible() && frame.getLayeredPane().getComponentsInLayer(LAYER).length == 0);
        edt(() -> new SlideAnimator(west, 300).start());
        waitFor("slid in", () -> west.isVisible() && frame.getLayeredPane().getComponentsInLayer(LAYER).length == 0);
        assertEquals(width, (int) edt(west::getWidth));
    }

    @Test
    void splitPaneShowAfterHideLeavesTheBottomShown() throws InterruptedException {
        final JPanel bottom = new JPanel();
        final JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JPanel(), bottom);
        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(split);
        show(panel, 300, 400);
        // A duration of 1500 leaves the hide still running after the 300 ms sleep further down.
        final SplitPaneAnimator animator = new SplitPaneAnimator(split, 1500);
        final AtomicInteger ends = new AtomicInteger();
        // The target's end is counted so each finished animation can be awaited.
        animator.setTimingTarget(new TimingTarget() {
            @Override
            public void end() {
                ends.incrementAndGet();
            }
        });
        edt(animator::hideBottom);
        waitFor("hide ended", () -> ends.get() == 1);
        assertFalse(bottom.isVisible());
        assertEquals(0, split.getDividerSize());
        // Hidden means the divider is collapsed to size 0 and placed at the full height of the
        // split pane.
        assertEquals(split.getHeight(), split.getDividerLocation());

        // The arguments are the divider size and the bottom height to restore, checked at the end
        // as 5 and the height minus 100.
        edt(() -> animator.showBottom(5, 100));
        waitFor("show ended", () -> ends.get() == 2);
        assertTrue(bottom.isVisible());

        // the user asks to show the bottom again while it is still sliding away
        edt(animator::hideBottom);
        Thread.sleep(300);
        edt(() -> animator.showBottom(5, 100));
        // The interrupted hide and the show each still call end once, taking the count from 2 to
        // 4, and the show's final state is the one that remains.
        waitFor("both ended", () -> ends.get() == 4);
        assertTrue(bottom.isVisible());
        assertEquals(5, split.getDividerSize());
        assertEquals(split.getHeight() - 100, split.getDividerLocation());
    }
}
