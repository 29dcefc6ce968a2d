/*
 * Queues tasks and runs them one at a time on whichever thread calls start. That thread then stays
 * in a polling loop until shutdown or shutdownNow clears the running flag. The submit and invoke
 * methods from AbstractExecutorService end in execute, so they only enqueue. The running flag is
 * the state shared across threads, and it is read and written under this object's lock.
 */
package com.fenrerix.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * An ExecutorService that runs all jobs in one thread, leaving it to its
 * clients to call its {@link #start()} method.
 * </p>
 */
public class SingleThreadedExecutor extends AbstractExecutorService {

    private static final Logger LOG = LoggerFactory.getLogger(SingleThreadedExecutor.class);

    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    private boolean running;

    public void execute(Runnable runnable) {
        queue.offer(runnable);
    }

    public void start() {
        if (LOG.isDebugEnabled()) LOG.debug("Starting SingleThreadExecutor on Thread " + Thread.currentThread());
        setRunning(true);
        while (isRunning()) {
            try {
                // The one-second timeout makes the loop recheck the running flag even when the
                // queue stays empty, so a shutdown takes effect within about a second.
                final Runnable runnable = queue.poll(1, TimeUnit.SECONDS);
                try {
                    if (runnable != null)
                        runnable.run();
                } catch (Exception e) {
                    // A failing task is logged and the loop moves on to the next one.
                    LOG.error(e.toString(), e);
                }
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    public synchronized boolean isRunning() {
        return this.running;
    }

    private synchronized void setRunning(final boolean running) {
        this.running = running;
    }

    public void shutdown() {
        setRunning(false);
    }

    public List<Runnable> shutdownNow() {
        setRunning(false);
        return new ArrayList<Runnable>();
    }

    public boolean isShutdown() {
        return false;
    }

    public boolean isTerminated() {
        return false;
    }

    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return false;
    }
}
