package com.fenrerix.core.swing;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Test helper: runs code on the event thread, shows frames, sends user input as events and waits
 * for conditions with generous timeouts.
 */
public final class SwingTestKit {

    private static final List<JFrame> FRAMES = new ArrayList<>();

    private SwingTestKit() {
    }

    public static <T> T edt(final Callable<T> callable) {
        final FutureTask<T> task = new FutureTask<>(callable);
        SwingUtilities.invokeLater(task);
        try {
            return task.get();
        } catch (final ExecutionException e) {
            throw new AssertionError(e.getCause());
        } catch (final InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void edt(final Runnable runnable) {
        edt(() -> {
            runnable.run();
            return null;
        });
    }

    /** Polls the condition on the event thread for up to 30 s. */
    public static void waitFor(final String what, final BooleanSupplier condition) {
        final long deadline = System.nanoTime() + 30_000_000_000L;
        while (!edt(condition::getAsBoolean)) {
            if (System.nanoTime() > deadline) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Shows a frame of the given size holding the content and waits until it is on screen. */
    public static JFrame show(final JComponent content, final int width, final int height) {
        final JFrame frame = edt(() -> {
            final JFrame f = new JFrame("test");
            f.setContentPane(content);
            f.setSize(width, height);
            f.setVisible(true);
            FRAMES.add(f);
            return f;
        });
        waitFor("frame shown", () -> content.isShowing() && content.getWidth() > 0);
        return frame;
    }

    public static void disposeFrames() {
        edt(() -> {
            FRAMES.forEach(JFrame::dispose);
            FRAMES.clear();
        });
    }

    /** Sends press, release and click of the first button at (x, y), as a user's click arrives. */
    public static void click(final Component c, final int x, final int y) {
        mouse(c, MouseEvent.MOUSE_PRESSED, x, y);
        mouse(c, MouseEvent.MOUSE_RELEASED, x, y);
        edt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    /** Sends one mouse event; presses and releases are of the first button. */
    public static void mouse(final Component c, final int id, final int x, final int y) {
        final boolean button = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_RELEASED;
        final int mask = id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0;
        edt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mask, x, y, button ? 1 : 0, false,
                button ? MouseEvent.BUTTON1 : MouseEvent.NOBUTTON)));
    }

    /** Sends key press and release of the key. */
    public static void key(final Component c, final int keyCode) {
        for (final int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED})
            edt(() -> c.dispatchEvent(new KeyEvent(c, id, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED)));
    }

    /** Types the characters one by one, as key-typed events. */
    public static void type(final Component c, final String text) {
        for (final char ch : text.toCharArray())
            edt(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch)));
    }
}
