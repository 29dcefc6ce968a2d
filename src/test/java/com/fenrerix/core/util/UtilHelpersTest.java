/*
 * Checks four helpers. MultiQueueExecutor holds tasks submitted by a blocked thread until flush or
 * shutdown, and passes other threads' tasks to a delegate. MultiComparator chains comparators.
 * ResourceLock hands out one lock per equal key. A VetoableModificationSet subclass overrides
 * hooks to refuse single adds and removes.
 */
package com.fenrerix.core.util;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;

import org.junit.jupiter.api.Test;

class UtilHelpersTest {

    @Test
    void blockedThreadTasksWaitForFlush() throws Exception {
        // A single-thread delegate runs passed-on tasks one at a time, so ran shows the order in
        // which they were passed on.
        final ExecutorService delegate = Executors.newSingleThreadExecutor();
        final MultiQueueExecutor executor = new MultiQueueExecutor(delegate);
        final List<Integer> ran = Collections.synchronizedList(new ArrayList<>());
        // The test thread is the blocked one: the tasks it submits afterwards are held, not run.
        executor.block();
        executor.execute(() -> ran.add(1));
        final Future<?> cancelled = executor.submit(() -> ran.add(2));
        final Future<Integer> three = executor.submit(() -> { ran.add(3); return 3; });
        // Cancelling a held task before flush keeps it from running, so 2 never appears in ran.
        cancelled.cancel(false);
        assertThrows(UnsupportedOperationException.class, () -> executor.invokeAny(List.<Callable<Integer>>of(() -> 1)));
        // Other threads are not held: their task runs on the delegate, after anything already passed on.
        assertEquals("other", CompletableFuture.supplyAsync(() -> {
            try {
                // This submit comes from a pool thread, because one from the blocked test thread
                // would be held as well.
                return executor.submit(() -> "other").get(30, SECONDS);
            } catch (final Exception e) {
                throw new IllegalStateException(e);
            }
        }).get(30, SECONDS));
        assertEquals(List.of(), ran);

        executor.flush();
        // flush passes the held tasks on in submission order, so three completes and ran reads 1
        // then 3.
        assertEquals(3, three.get(30, SECONDS));
        assertEquals(List.of(1, 3), ran);

        // shutdown passes on what is still held
        executor.block();
        executor.execute(() -> ran.add(4));
        executor.shutdown();
        assertTrue(executor.awaitTermination(30, SECONDS));
        assertEquals(List.of(1, 3, 4), ran);
    }

    @Test
    void invokeAllTasksMaySubmitToTheSameExecutor() throws Exception {
        final ExecutorService delegate = Executors.newFixedThreadPool(2);
        final MultiQueueExecutor executor = new MultiQueueExecutor(delegate);
        try {
            // assertTimeoutPreemptively turns a hang, such as the outer task waiting forever on
            // its inner one, into a failure after 10 seconds. The pool is shut down in finally
            // because the executor itself is not.
            final List<Future<String>> futures = assertTimeoutPreemptively(Duration.ofSeconds(10),
                    () -> executor.invokeAll(List.<Callable<String>>of(() -> executor.submit(() -> "inner").get())));
            assertEquals("inner", futures.get(0).get());
        } finally {
            delegate.shutdownNow();
        }
    }

    @Test
    void multiComparatorBreaksTiesInOrder() {
        final List<String> words = new ArrayList<>(List.of("cc", "b", "ab", "a"));
        // Length decides first and natural order only breaks ties: "a" and "b" both have length 1,
        // "ab" and "cc" length 2.
        words.sort(new MultiComparator<>(Comparator.comparingInt(String::length), Comparator.<String>naturalOrder()));
        assertEquals(List.of("a", "b", "ab", "cc"), words);
        // With no comparators every pair compares equal.
        assertEquals(0, new MultiComparator<String>(List.of()).compare("a", "b"));
    }

    @Test
    void resourceLockSharesOneLockPerResource() throws Exception {
        final ResourceLock<Lock> locks = new ResourceLock<>();
        // lock returns the lock for "a" already held by this thread, so it must be released in
        // finally.
        final Lock lock = locks.lock("a");
        try {
            // A distinct String object equal to "a" gets the same lock, so keys match by equals,
            // not identity.
            assertSame(lock, locks.getLock(new String("a")));
            assertNotSame(lock, locks.getLock("b"));
            // tryLock runs on another thread, where it fails while this thread holds the lock.
            assertFalse(CompletableFuture.supplyAsync(() -> locks.getLock("a").tryLock()).get(30, SECONDS));
        } finally {
            lock.unlock();
        }
        assertTrue(CompletableFuture.supplyAsync(() -> {
            final Lock l = locks.getLock("a");
            final boolean locked = l.tryLock();
            // Releases the lock at once if acquired, so no pool thread keeps holding it.
            if (locked) l.unlock();
            return locked;
        }).get(30, SECONDS));
    }

    /** Vetoes adding "no" and removing "keep". */
    static class GuardedSet extends VetoableModificationSet<String> {
        @Override
        protected boolean isAddable(final String s) {
            return !"no".equals(s) && super.isAddable(s);
        }

        @Override
        protected boolean isRemovable(final Object o) {
            return !"keep".equals(o) && super.isRemovable(o);
        }
    }

    @Test
    void vetoableSetHonoursVetoes() {
        final GuardedSet set = new GuardedSet();
        // addAll reports true when any element was added; the vetoed "no" is skipped without
        // stopping the others.
        assertTrue(set.addAll(List.of("keep", "no", "x", "y")));
        assertEquals(Set.of("keep", "x", "y"), set);
        // A duplicate is refused as in any Set, and an addAll of only vetoed items returns false.
        assertFalse(set.add("x"));
        assertFalse(set.addAll(List.of("no")));
        assertFalse(set.remove("keep"));
        assertTrue(set.remove("x"));
        assertFalse(set.remove("x"));
        for (final Iterator<String> i = set.iterator(); i.hasNext(); ) {
            i.next();
            // Removal through the iterator honours the veto too: "keep" survives without an
            // exception.
            i.remove();
        }
        assertEquals(Set.of("keep"), set);
    }
}
