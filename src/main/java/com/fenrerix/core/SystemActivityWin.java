/*
 * Keeps the system from sleeping while at least one activity is open, by counting activities and
 * holding a system-required execution state on one background thread. beginActivity raises the
 * shared count under LOCK and starts the worker when it goes from 0 to 1. endActivity lowers it
 * and wakes the worker at zero. The worker sets the state, waits on LOCK until the count is zero,
 * then clears the state in its finally block; off Windows it only waits.
 */
package com.fenrerix.core;

import java.util.concurrent.atomic.AtomicInteger;

import jnr.ffi.LibraryLoader;

class SystemActivityWin extends SystemActivity {

    // SetThreadExecutionState flags
    private static final int ES_CONTINUOUS = 0x80000000;
    private static final int ES_SYSTEM_REQUIRED = 0x00000001;

    private static final Kernel32 kernel32 = OperatingSystem.isWindows()
        ? LibraryLoader.create(Kernel32.class).load("kernel32")
        : null;

    private static final AtomicInteger activeCount = new AtomicInteger();
    private static final Object LOCK = new Object();
    private static volatile Thread worker;

    @Override
    public Activity beginActivity(String name) {
        synchronized (LOCK) {
            if (activeCount.getAndIncrement() == 0) {
                startWorker();
            }
        }
        return new WinActivity(name);
    }

    @Override
    public void endActivity(Activity activity) {
        synchronized (LOCK) {
            // Clamping to zero keeps an extra end call from leaving the count negative, since
            // beginActivity starts a worker only when it reads exactly 0.
            if (activeCount.decrementAndGet() <= 0) {
                activeCount.set(0);
                LOCK.notifyAll();
            }
        }
    }

    private static void startWorker() {
        if (worker != null && worker.isAlive()) {
            return;
        }
        Thread thread = new Thread(() -> {
            if (kernel32 != null) {
                kernel32.SetThreadExecutionState(ES_CONTINUOUS | ES_SYSTEM_REQUIRED);
            }
            try {
                synchronized (LOCK) {
                    // A begin that runs after notifyAll but before the worker wakes finds the
                    // worker alive and returns, so the loop re-checks and the same worker keeps
                    // holding the state.
                    while (activeCount.get() > 0) {
                        LOCK.wait();
                    }
                    // leaving under LOCK, so a beginActivity from now on starts a new worker
                    worker = null;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                if (kernel32 != null) {
                    kernel32.SetThreadExecutionState(ES_CONTINUOUS);
                }
            }
        }, "SystemActivity-Windows");
        thread.setDaemon(true);
        worker = thread;
        thread.start();
    }

    private class WinActivity extends Activity {

        WinActivity(String name) {
            super(SystemActivityWin.this, name);
        }
    }

    public interface Kernel32 {
        int SetThreadExecutionState(int state);
    }
}
