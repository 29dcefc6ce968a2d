/*
 * Wraps an ExecutorService so that a thread can hold back the tasks it submits. After block, every
 * submit, execute or untimed invokeAll from that thread is wrapped in a FutureTask and queued
 * instead of reaching the delegate. flush later hands the queued tasks to the delegate in
 * submission order, skips any that were cancelled in the meantime, and removes the queue. Threads
 * that were never blocked, and all other calls, pass straight through to the delegate. All queue
 * handling happens under this object's monitor, and shutdown and shutdownNow flush every held
 * queue before stopping the delegate.
 */
package com.fenrerix.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiQueueExecutor implements ExecutorService {

    private final static Logger logger = LoggerFactory.getLogger(MultiQueueExecutor.class);
    private final ExecutorService delegate;
    /**
     * Keyed by thread and guarded by this object's monitor, so every access happens inside a
     * synchronized method or block.
     */
    private final Map<Thread, Queue<RunnableFuture<?>>> blockedQueues = new HashMap<>();

    public MultiQueueExecutor(ExecutorService delegate) {
        this.delegate = delegate;
    }

    public ExecutorService getDelegate() {
        return delegate;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.awaitTermination(timeout, unit);
    }

    @Override
    public void shutdown() {
        // Held tasks are passed to the delegate before it stops accepting work; otherwise they
        // would never reach it.
        flushAll();
        delegate.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        // Flushed tasks sit in the delegate's queue like any other waiting task, so those not yet
        // started can appear in the returned list.
        flushAll();
        return delegate.shutdownNow();
    }

    private synchronized void flushAll() {
        // flush removes entries from the map, so iterate over a copy of the keys
        new ArrayList<>(blockedQueues.keySet()).forEach(this::flush);
        blockedQueues.clear();
    }

    @Override
    public boolean isShutdown() {
        return delegate.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return delegate.isTerminated();
    }

    public void flush() {
        // Releases the calling thread's own held tasks; a thread that was never blocked only gets
        // a logged warning.
        flush(Thread.currentThread());
    }

    /**
     * Removing the queue first means later submissions from that thread go straight to the
     * delegate again, and a second flush only warns.
     */
    public synchronized void flush(final Thread thread) {
        final Queue<RunnableFuture<?>> queue;
        if ((queue = blockedQueues.remove(thread)) != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Flushing " + queue.size() + " tasks from thread " + thread.getName());
            }
            while (!queue.isEmpty()) {
                final RunnableFuture<?> task = queue.poll();
                // A caller holding the returned Future may have cancelled it while it was held;
                // such tasks are dropped rather than run.
                if (!task.isCancelled()) {
                    delegate.execute(task);
                }
            }
        } else {
            // The Exception is created only so the log records the caller's stack trace; nothing
            // is thrown.
            logger.warn("Trying to flush thread that has not been blocked: " + thread.getName(), new Exception());
        }
    }

    public void block() {
        // Starts holding back tasks submitted from the calling thread until it calls flush.
        block(Thread.currentThread());
    }

    public synchronized void block(final Thread thread) {
        // Blocking does not nest: a second block keeps the existing queue and its tasks, and one
        // flush releases them.
        if (!blockedQueues.containsKey(thread)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Blocking tasks from thread " + thread.getName());
            }
            blockedQueues.put(thread, new LinkedBlockingQueue<>());
        } else {
            logger.warn("Trying to block thread that's already blocked: " + thread.getName(), new Exception());
        }
    }

    @Override
    public synchronized <T> Future<T> submit(Callable<T> task) {
        final Queue<RunnableFuture<?>> queue;
        // While the caller is blocked, the returned Future is the queued task itself, so get on it
        // waits until flush hands the task to the delegate and it runs; the blocked thread must
        // therefore flush before waiting on it.
        if ((queue = blockedQueues.get(Thread.currentThread())) != null) {
            final FutureTask<T> futureTask = new FutureTask<>(task);
            queue.offer(futureTask);
            return futureTask;
        }
        return delegate.submit(task);
    }

    @Override
    public synchronized <T> Future<T> submit(Runnable task, T result) {
        final Queue<RunnableFuture<?>> queue;
        if ((queue = blockedQueues.get(Thread.currentThread())) != null) {
            final FutureTask<T> futureTask = new FutureTask<>(task, result);
            queue.offer(futureTask);
            return futureTask;
        }
        return delegate.submit(task, result);
    }

    @Override
    public synchronized Future<?> submit(Runnable task) {
        final Queue<RunnableFuture<?>> queue;
        if ((queue = blockedQueues.get(Thread.currentThread())) != null) {
            // The null result makes get on this Future return null once the runnable finishes.
            final FutureTask<?> futureTask = new FutureTask<>(task, null);
            queue.offer(futureTask);
            return futureTask;
        }
        return delegate.submit(task);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        final Queue<RunnableFuture<?>> queue;
        // The monitor is held for the queue only, not while the delegate runs the tasks.
        synchronized (this) {
            if ((queue = blockedQueues.get(Thread.currentThread())) != null) {
                // Unlike the delegate's invokeAll, this returns at once with futures that are not
                // done; they complete only after flush.
                final List<Future<T>> futures = new ArrayList<>(tasks.size());
                for (Callable<T> t : tasks) {
                    final FutureTask<T> futureTask = new FutureTask<>(t);
                    queue.offer(futureTask);
                    futures.add(futureTask);
                }
                return futures;
            }
        }
        return delegate.invokeAll(tasks);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        final Queue<RunnableFuture<?>> queue;
        synchronized (this) {
            if ((queue = blockedQueues.get(Thread.currentThread())) != null) {
                // This call must see its tasks run before returning, which cannot happen while
                // they are held until flush, so a blocked thread may not use it.
                throw new UnsupportedOperationException();
            }
        }
        return delegate.invokeAll(tasks, timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        final Queue<RunnableFuture<?>> queue;
        synchronized (this) {
            if ((queue = blockedQueues.get(Thread.currentThread())) != null) {
                // Refused for a blocked thread for the same reason as timed invokeAll.
                throw new UnsupportedOperationException();
            }
        }
        return delegate.invokeAny(tasks);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        final Queue<RunnableFuture<?>> queue;
        synchronized (this) {
            if ((queue = blockedQueues.get(Thread.currentThread())) != null) {
                throw new UnsupportedOperationException();
            }
        }
        return delegate.invokeAny(tasks, timeout, unit);
    }

    @Override
    public synchronized void execute(Runnable command) {
        final Queue<RunnableFuture<?>> queue;
        if ((queue = blockedQueues.get(Thread.currentThread())) != null) {
            // Wrapped so the queue holds one element type and flush can skip cancelled tasks. No
            // future is returned, so this task cannot be cancelled while held, and run() calls the
            // command directly, so its exception reaches the delegate as if executed there.
            final FutureTask<?> futureTask = new FutureTask<>(command, null) {
                @Override
                public void run() {
                    command.run();
                }
            };
            queue.offer(futureTask);
        } else {
            delegate.execute(command);
        }
    }
}
