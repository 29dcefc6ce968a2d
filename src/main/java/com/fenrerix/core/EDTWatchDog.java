/*
 * Runs a daemon thread that keeps posting a small probe Runnable to the Swing event queue and
 * waits up to five seconds for it to run. If the probe has not run, the watcher logs one warning
 * with a thread dump and marks the EDT as hanging. While it hangs, the pause between probes grows
 * by half each round, and once a probe runs again both the flag and the pause reset. start, stop
 * and the loop share the running flag under the instance lock, and setRunning notifies that lock
 * so a pausing watcher wakes at once.
 */
package com.fenrerix.core;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EDTWatchDog will check periodically whether EDT is responding.
 */
public class EDTWatchDog {

    private static final Logger log = LoggerFactory.getLogger(EDTWatchDog.class);

    /**
     * Each loop round checks that it is still this thread, so a watcher replaced by a later start
     * leaves its loop.
     */
    private Thread watchThread;
    /**
     * Guarded by this object's monitor through isRunning and setRunning.
     */
    private boolean running;
    /**
     * volatile so that isEDTHanging sees the watcher thread's updates without locking.
     */
    private volatile boolean hanging;
    /**
     * Pause between probes: 2000 ms normally, multiplied by 3/2 on each round while hanging, and
     * reset on recovery; for example 3000, 4500, 6750 ms.
     */
    private long timeoutMillis = 2000L; // 2s

    public synchronized void start() {
        // Returning here keeps a second watcher thread from starting while one is running. A stopped
        // one that is still alive ends at its next round, as it is no longer watchThread.
        if (running && watchThread != null && watchThread.isAlive()) {
            // we can't start twice!
            if (log.isDebugEnabled())
                log.debug("EDTWatchDog is already running.");
            return; // we've actually already started
        }
        // setRunning also notifies, which wakes a watcher that is pausing on this object.
        setRunning(true);
        watchThread = new Thread(()->{
            // watchThread is assigned before start, so the new thread sees itself in this unlocked
            // read.
            while (isRunning() && watchThread == Thread.currentThread()) {
                final AliveTest aliveTest = new AliveTest();
                // The probe is only queued, so a busy or blocked EDT delays it.
                SwingUtilities.invokeLater(aliveTest);
                synchronized (aliveTest) {
                    // Waits in 1 s steps until the probe runs, until five seconds have passed
                    // since it was created, or until stop is called; the notify in run ends a step
                    // early.
                    while (aliveTest.isPending() && isRunning()) {
                        try {
                            aliveTest.wait(1000); // wait 1s
                        } catch (InterruptedException e) {
                            if (log.isDebugEnabled())
                                log.debug(e.toString(), e);
                        }
                    }
                    // Any probe that has run counts as recovery, even a late one.
                    if (!aliveTest.hasNotRun()) {
                        final boolean wasHanging = hanging;
                        hanging = false;
                        timeoutMillis = 2000L;
                        if (wasHanging && log.isInfoEnabled()) log.info("EDT hang seems to be resolved.");
                    }
                    // Warns only on the change into hanging, so a long hang produces one dump
                    // instead of one per round.
                    if (!hanging && aliveTest.hasNotRun()) {
                        String msg = "EDT hangs since " + new Date(aliveTest.getCreatedTime()) +
                                " (" + (System.currentTimeMillis() - aliveTest.getCreatedTime()) + "ms).\n\n";
                        // The MXBean dump includes lock owners and held monitors; on any exception
                        // the plain Thread dump is used instead.
                        try {
                            log.warn(msg + dumpAllStackTracesViaMXBean());
                        } catch (Exception e) {
                            log.warn(msg + dumpAllStackTraces());
                        }
                        hanging = true;
                    }
                }
                // Waits on the watchdog itself so that the notify in setRunning cuts the pause
                // short.
                synchronized (this) {
                    try {
                        if (hanging) {
                            timeoutMillis = timeoutMillis * 3 / 2;  // back off more and more
                            wait(timeoutMillis);
                        } else {
                            wait(timeoutMillis);
                        }
                    } catch (InterruptedException e) {
                        if (log.isDebugEnabled())
                            log.debug("Between tests wait was interrupted.");
                    }
                }
            }
        }, "EDTWatchDog");
        // As a daemon, the watcher never keeps the JVM alive on its own.
        watchThread.setDaemon(true);
        watchThread.start();
    }

    public boolean isEDTHanging() {
        return hanging;
    }

    /**
     * Creates a dump of the stack traces of all threads, including lock information.
     *
     * @return thread dump as text
     */
    public static String dumpAllStackTracesViaMXBean() {
        final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        // The two true flags request locked monitors and synchronizers, which the lockedStackDepth
        // match below relies on.
        final ThreadInfo[] allThreads = threadMXBean.dumpAllThreads(true, true);
        final StringBuilder buf = new StringBuilder(500);
        // Sorted by thread id for a stable order.
        Arrays.stream(allThreads).sorted((t1, t2) -> Long.compare(t1.getThreadId(), t2.getThreadId())).forEach(ti -> {
            buf.append("Thread " + ti.getThreadId());
            buf.append(": " + ti.getThreadName());
            buf.append(" " + ti.getThreadState());
            if (ti.getLockInfo() != null) {
                buf.append("\n    Waiting for <" + ti.getLockInfo() + ">");
                // The owner id is -1 when no thread owns the lock.
                if (ti.getLockOwnerName() != null || ti.getLockOwnerId() != -1) {
                    buf.append(" owned by Thread " + ti.getLockOwnerId() + ": " + ti.getLockOwnerName());
                    buf.append(", blockedTime=" + ti.getBlockedTime() + "ms");
                }
            }
            final LockInfo[] lockedSynchronizers = ti.getLockedSynchronizers();
            if (lockedSynchronizers.length > 0) {
                buf.append("\nHeld locks:");
                Arrays.stream(lockedSynchronizers).forEach(lock -> {
                    buf.append("\n    " + lock);
                });
                buf.append('\n');
            }
            final StackTraceElement[] elements = ti.getStackTrace();
            final MonitorInfo[] monitors = ti.getLockedMonitors();
            for (int i = 0; i < elements.length; i++) {
                buf.append("\n    ").append(elements[i]);
                final int depth = i;
                // Marks at most one monitor per frame: the first one whose locked depth equals
                // this frame's index.
                Arrays.stream(monitors).filter(mi -> {
                    if (mi.getLockedStackDepth() == depth) {
                        return true;
                    } else {
                        return false;
                    }
                }).findFirst().ifPresent(m -> {
                    buf.append(" acquired monitor <" + m + ">");
                });
            }
            buf.append('\n');
            buf.append('\n');
        });
        return buf.toString();
    }

    /**
     * Same layout without lock details, built from Thread.getAllStackTraces.
     */
    public static String dumpAllStackTraces() {
        final Map<Thread, StackTraceElement[]> stacktraces = Thread.getAllStackTraces();
        final StringBuilder buf = new StringBuilder(500);
        stacktraces.keySet().stream().sorted((t1, t2) -> Long.compare(t1.getId(), t2.getId())).forEach(thread -> {
            buf.append("Thread " + thread.getId());
            buf.append(": " + thread.getName());
            buf.append(" " + thread.getState());
            buf.append("\n");
            Arrays.stream(stacktraces.get(thread)).forEach(stackTraceElement -> buf.append("    ").append(stackTraceElement.toString()).append('\n'));
            buf.append('\n');
        });
        return buf.toString();
    }


    /**
     * A lastRunTime of 0 means the probe has not run yet. The probe's own monitor guards that
     * field and is also the one the watcher waits on.
     */
    private static class AliveTest implements Runnable {

        private final long createdTime = System.currentTimeMillis();
        private long lastRunTime;

        public final long getCreatedTime() {
            return createdTime;
        }

        /**
         * notify wakes the watcher that waits on this probe in start.
         */
        public synchronized void run() {
            lastRunTime = System.currentTimeMillis();
            notify();
        }

        /**
         * True only while the probe has not run and is younger than 5000 ms, which bounds how long
         * the watcher waits for one probe.
         */
        public final synchronized boolean isPending() {
            if (lastRunTime == 0) {
                long dt = System.currentTimeMillis() - createdTime;
                if (dt < 5000) return true;
            }
            return false;
        }

        public final synchronized boolean hasNotRun() {
            if (lastRunTime == 0) return true;
            return false;
        }
    }

    /**
     * Does not interrupt the thread; setRunning's notify ends a pause, and the probe wait checks
     * isRunning again within 1 s.
     */
    public void stop() {
        setRunning(false);
    }

    public synchronized boolean isRunning() {
        return running;
    }
     private synchronized void setRunning(boolean running) {
         this.running = running;
         notify();
     }
}
