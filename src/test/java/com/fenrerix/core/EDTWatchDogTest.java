/*
 * Blocks the Swing event thread on a latch and checks that EDTWatchDog reports it hanging, then
 * reports recovery once the latch is released. It also checks that the stack dump holds the
 * calling thread.
 */
package com.fenrerix.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class EDTWatchDogTest {

    /**
     * Polls the condition every 100 ms until it holds or the deadline passes. It returns false on
     * timeout rather than throwing, so the caller's assertion reports the failure.
     */
    private static boolean waitFor(final java.util.function.BooleanSupplier condition, final long seconds) throws InterruptedException {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            Thread.sleep(100);
        }
        return true;
    }

    @Test
    void seesABlockedEventThreadAndItsRecovery() throws Exception {
        final EDTWatchDog watchDog = new EDTWatchDog();
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch blocked = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            blocked.countDown();
            try {
                release.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The watch dog starts only after the blocking task is running, so the event thread is
        // already busy when watching begins.
        assertTrue(blocked.await(30, TimeUnit.SECONDS));
        try {
            watchDog.start();
            assertTrue(watchDog.isRunning());
            assertTrue(waitFor(watchDog::isEDTHanging, 30));
        } finally {
            // Releasing in finally keeps a failed assertion from leaving the event thread blocked
            // for up to 60 seconds.
            release.countDown();
        }
        assertTrue(waitFor(() -> !watchDog.isEDTHanging(), 30));
        watchDog.stop();
        assertFalse(watchDog.isRunning());
        // The dump includes the calling thread, whose frames lie in this test class and in
        // EDTWatchDog, so the name appears even after the watch dog has stopped.
        assertTrue(EDTWatchDog.dumpAllStackTraces().contains("EDTWatchDog"));
    }
}
