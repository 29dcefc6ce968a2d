package com.fenrerix.core;

/**
 * A listener that gets notified when a file (or stream) is loaded or saved.
 */
public interface ProgressListener {

    /**
     * The current percentage of the loading file read.
     *
     * @param percentage completion of the operations in percent (0 - 1)
     */
    void progress(float percentage);

}
