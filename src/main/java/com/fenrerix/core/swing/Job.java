package com.fenrerix.core.swing;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Example: <code>Job.runLater(new Runnable() {  public void run() { System.err.println("Hi"); } });</code>
 * <p>
 * <code>Job.runASAP()</code> makes sure, the job is run as soon as possible (i.e., ahead of pending default jobs),
 * causing LIFO behavior.
 * </p>
 * Depending on the ExecutorService that you supply via the constructor thread behavior can be completely determined.
 */
public class Job extends AbstractExecutorService {

    /**
     * Tasks sit in a PriorityBlockingQueue, which takes the smallest priority first. FIFO counts
     * up from 1 (1, 2, 3), so older tasks run first. LIFO counts down from 0 (0, -1, -2), so the
     * newest task runs first. In a shared queue every LIFO value (<= 0) precedes every FIFO value
     * (>= 1).
     */
    public enum Order {
        /**
         * The counter belongs to the enum constant, so all factories using the same Order share
         * one sequence.
         */
        LIFO { private final AtomicLong lifoCounter = new AtomicLong(0);
               public final long newPriority() { return lifoCounter.getAndDecrement(); }},
        FIFO { private final AtomicLong fifoCounter = new AtomicLong(1);
               public final long newPriority() { return fifoCounter.getAndIncrement(); }};
        public abstract long newPriority();
    };

    private ExecutorService executor;
    private static Job lifoJob;
    private static Job defaultJob;
    private Thread thread;
    private TaskFactory taskFactory;
    private final String name;

    /**
     * Constructs a new job with given executor service.
     * @param name name used for the worker threads
     * @param taskFactory factory to generate new tasks
     * @param executor executor service used to run this job
     */
    protected Job(String name, TaskFactory taskFactory, ExecutorService executor) {
        this.taskFactory = taskFactory;
        this.executor = executor;
        this.name = name;
    }

    /**
     * Constructs a new, single thread job with given name.
     * @param name name used for the worker thread
     * @param taskFactory factory to generate new tasks
     */
    protected Job(String name, TaskFactory taskFactory) {
        // The thread factory lambda writes the instance field thread, which cannot be referenced
        // in the this(...) call, so the executor is assigned afterwards.
        this(name, taskFactory, null);
        // One fixed worker with an unbounded queue: extra tasks queue instead of spawning threads.
        // Queued tasks must be PriorityFutureTask, because compareTo casts the other element. The
        // factory records the worker for interrupt() and isDefaultJobThread().
        this.executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>(), r -> {
            thread = new Thread(r, name + "-Job");
            return thread;
        });
    }

    private Job() {
        this("Default", new PriorityTaskFactory(Order.FIFO));
    }

    /**
     * Returns the human-readable name of this job.
     * @return job name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the number of completed tasks. If this job is <em>NOT</em> backed by a {@link ThreadPoolExecutor}, the
     * return value will always be -1.
     * @return number of completed tasks.
     * @see ThreadPoolExecutor#getCompletedTaskCount()
     * 
     */
    public long getCompletedTaskCount() {
        return executor instanceof ThreadPoolExecutor ? ((ThreadPoolExecutor)executor).getCompletedTaskCount() : -1L;
    }
    
    /**
     * Returns the underlying executor service for this job.
     * @return executor
     */
    public ExecutorService getExecutorService() {
        return executor;
    }

    /**
     * Interrupts this job's worker thread. Should not be used under normal circumstances.
     */
    public void interrupt() {
        // thread stays null until the executor creates its worker, and is never set for jobs built
        // with a supplied executor, such as the LIFO job.
        if (thread!=null)
            thread.interrupt();
    }
    
    /**
     * Determines, whether this thread is running on the default job's thread.
     * @return <code>true</code> if the current thread equals the default job's thread; false otherwise
     */
	public static boolean isDefaultJobThread() {
		// Returns false until the default job has started its worker thread.
		return Thread.currentThread() == getDefaultJob().thread;
	}

	/**
	 * Synchronously accesses the default job.
	 * @return the default job
	 * @see #runLater(Runnable)
	 */
	public synchronized static Job getDefaultJob()  {
	    // Created lazily under the class lock, so concurrent callers get a single instance.
	    if (defaultJob ==null)
	        defaultJob = new Job();
	    return defaultJob;
	}
	
	/**
	 * Synchronously accesses the job that is used to process jobs that should run as soon as the default job
	 * AFTER the currently running one (LIFO ~ last in, first out).
	 * @return job
	 * @see #runASAP(Runnable)
	 */
	public synchronized static Job getLIFOJob()  {
	    if (lifoJob ==null)
	        lifoJob = new Job("Lifo", new PriorityTaskFactory(Order.LIFO), getDefaultJob().getExecutorService());
	    return lifoJob;
	}

	/**
	 * Convenience method that minimizes typing. Dumps a runnable into the default job's queue for later processing.
	 * @param runnable task to run later (potentially after the currently running and all other pending tasks have ben completed)
	 * @see #getDefaultJob()
	 */
    public static void runLater(Runnable runnable) {
        getDefaultJob().submit(runnable);
    }

    /**
     * Convenience method that minimizes typing. Dumps a runnable into the LIFO job's queue. The runnable will be run
     * after the currently running task, ahead of tasks submitted via {@link #runLater(Runnable)}.
     * @param runnable task to run as soon as possible (i.e., after the currently running task)
     * @see #getLIFOJob()
     */
    public static void runASAP(Runnable runnable) {
        getLIFOJob().submit(runnable);
    }

    /**
     * submit() builds its tasks here, so the taskFactory decides each task's priority.
     */
    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable r, T value) {
        return taskFactory.newTaskFor(r, value);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        return taskFactory.newTaskFor(callable);
    }

    @Override
    public void shutdown() {
        // For the LIFO job this shuts down the shared executor, stopping the default job too.
        this.executor.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return this.executor.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return this.executor.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return this.executor.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return this.executor.awaitTermination(timeout, unit);
    }

    @Override
    public void execute(Runnable command) {
        // submit() passes tasks from newTaskFor; a plain runnable is wrapped the same way, so the
        // priority queue can compare it.
        this.executor.execute(command instanceof RunnableFuture ? command : newTaskFor(command, null));
    }

    @Override
    public String toString() {
        return "Job@" + System.identityHashCode(this) + "{" +
                "name=" + name +
                ", completedTaskCount=" + getCompletedTaskCount() +
                '}';
    }
    
    /**
     * A simple interface to generate {@link RunnableFuture} tasks.
     */
    public interface TaskFactory {

        /**
         * Generates a new task for the given runnable and default value.
         * @param runnable runnable
         * @param value value to use as result
         * @param <T> generics
         * @return task
         */
        <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value);

        /**
         * Generates a new task for the given callable.
         * @param callable callable
         * @param <T> generics
         * @return task
         */
        <T> RunnableFuture<T> newTaskFor(Callable<T> callable);
    }

    /**
     * A factory that generates priority tasks with given ordering.
     */
    public static class PriorityTaskFactory implements TaskFactory {

        private final Order order;

        /**
         * Creates a new task factory with given ordering.
         * @param order order to use
         */
        public PriorityTaskFactory(Order order) {
            this.order = order;
        }

        public <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
            return new PriorityFutureTask<T>(runnable, value, order);
        }

        public <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
            return new PriorityFutureTask<T>(callable, order);
        }
    }

    /**
     * A future task that needs to be put into a {@link PriorityBlockingQueue} as part of the underlying
     * {@link ThreadPoolExecutor}.
     *
     * @param <T> result type
     */
    private static class PriorityFutureTask<T> extends FutureTask<T> implements Comparable {

        private final long priority;

        private PriorityFutureTask(Callable<T> callable, Order order) {
            super(callable);
            this.priority = order.newPriority();
        }

        private PriorityFutureTask(Runnable runnable, T result, Order order) {
            super(runnable, result);
            this.priority = order.newPriority();
        }

        public int compareTo(Object o) {
            PriorityFutureTask t = (PriorityFutureTask)o;
            // Explicit comparisons avoid the overflow that subtracting two longs could cause.
            return priority < t.priority ? -1 : this.priority == t.priority ? 0 : 1;
        }
    }

}
