/*
 * Checks that tasks queued before start run in submission order on whichever thread calls start.
 * It also checks that a task which throws does not end the loop, that the future from submit
 * receives the callable's value, and that shutdown lets the starting thread return.
 */
package com.fenrerix.core;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class SingleThreadedExecutorTest {

    @Test
    void runsQueuedTasksInOrderOnTheStartingThreadUntilShutdown() throws Exception {
        final SingleThreadedExecutor executor = new SingleThreadedExecutor();
        final List<String> ran = Collections.synchronizedList(new ArrayList<>());
        executor.execute(() -> ran.add("a:" + Thread.currentThread().getName()));
        executor.execute(() -> { throw new IllegalStateException("a failing task does not stop the loop"); });
        final Future<String> b = executor.submit(() -> "b");
        // start blocks and runs the loop on the calling thread, which is why task a records the
        // name single.
        final Thread thread = new Thread(executor::start, "single");
        thread.start();
        assertEquals("b", b.get(30, SECONDS));
        assertEquals(List.of("a:single"), ran);
        assertTrue(executor.isRunning());
        // isRunning is true while the loop waits for more work, and shutdown is what lets start
        // return so the join below finishes.
        executor.shutdown();
        thread.join(30_000);
        assertFalse(thread.isAlive());
    }
}
