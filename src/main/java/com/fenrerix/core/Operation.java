package com.fenrerix.core;

/**
 * A named, optionally cancellable task. isCancelled only reports that cancel() was called; it does
 * not mean the work has stopped.
 */
public interface Operation {
    /**
     * A user visible name for this operation.
     *
     * @return name
     */
    String getName();

    /**
     * Called from user space to abort an operation.
     */
    void cancel();

    /**
     * Checks, if a cancel request may be issued.
     *
     * @return canBeCancelled
     */
    boolean canBeCancelled();

    /**
     * Checks, if this operation has already been cancelled.
     * <p>Note that for some operations, two cancel operations are needed to
     * completely stop all operations.
     * <p>If this operation does not support any kind cancelling, <code>false</code>
     * is returned.
     *
     * @return true, when cancel() has been called at least once.
     */
    boolean isCancelled();
}
