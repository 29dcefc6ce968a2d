/*
 * Checks the default Job queue's order: a first task blocks the worker so the others queue up,
 * runASAP tasks run before runLater tasks with the newest ASAP task first, and execute accepts a
 * plain Runnable.
 */
package com.fenrerix.core.swing;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class JobTest {

    @Test
    void runLaterIsFifoAndRunAsapGoesFirstNewestFirst() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final List<String> ran = Collections.synchronizedList(new ArrayList<>());
        Job.runLater(() -> {
            started.countDown();
            try {
                release.await(60, SECONDS);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ran.add("gate:" + Job.isDefaultJobThread());
        });
        // Waiting for the gate task to start means the worker is busy, so the next tasks only
        // queue.
        assertTrue(started.await(30, SECONDS));
        Job.runLater(() -> ran.add("later1"));
        Job.runLater(() -> ran.add("later2"));
        Job.runASAP(() -> ran.add("asap1"));
        Job.runASAP(() -> ran.add("asap2"));
        // This task is submitted last and runs after the rest, so its result shows the queue is
        // drained.
        final Future<String> last = Job.getDefaultJob().submit(() -> "done");
        release.countDown();
        assertEquals("done", last.get(30, SECONDS));
        // The gate task also reports that it ran on the default job thread.
        assertEquals(List.of("gate:true", "asap2", "asap1", "later1", "later2"), ran);
    }

    @Test
    void executeTakesAPlainRunnable() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        // the worker exists, so the runnable goes through the queue
        Job.getDefaultJob().submit(() -> { }).get(30, SECONDS);
        Job.getDefaultJob().execute(ran::countDown);
        assertTrue(ran.await(30, SECONDS));
    }
}
