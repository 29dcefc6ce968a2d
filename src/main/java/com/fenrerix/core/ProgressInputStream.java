package com.fenrerix.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * A <code>FilterInputStream</code>, that notifies <code>ProgressListener</code>s while reading.
 * <p>
 * If an <code>Operation</code> is set and has been cancelled, reading stops.
 */
public class ProgressInputStream extends FilterInputStream {

    /**
     * total is in bytes and is the divisor for progress; a total of zero yields NaN or Infinity.
     * count holds the bytes read or skipped so far.
     */
    private long total;
    private long count;
    private Operation operation;
    /**
     * A HashSet notifies a listener added twice only once, and the notification order is
     * unspecified.
     */
    private Set<ProgressListener> listeners = new HashSet<ProgressListener>();

    /**
     * Creates an instance of <code>FilterInputStream</code> based on a <code>File</code>.
     * To determine the eventual number of bytes read, the method will call
     * {@code file.length()}.
     *
     * @param file file
     * @throws java.io.FileNotFoundException when the file does not exist
     */
    public ProgressInputStream(final File file) throws FileNotFoundException {
        this(new FileInputStream(file), file.length());
    }

    /**
     * Creates an instance of <code>FilterInputStream</code> based on an
     * <code>InputStream</code>.
     *
     * @param in parent input stream
     * @param total number of bytes to be read
     */
    public ProgressInputStream(final InputStream in, final long total) {
        super(in);
        this.total = total;
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(final Operation operation) {
        this.operation = operation;
    }

    private boolean isOperationCancelled() {
        if (operation != null && operation.isCancelled()) return true;
        return false;
    }

    public void addProgressListener(final ProgressListener listener) {
        listeners.add(listener);
    }

    private void notifyListeners(final float percentage) {
        for (ProgressListener listener : listeners) {
            listener.progress(percentage);
        }
    }

    public int read() throws IOException {
        // After cancellation reads report end of stream, so the reader stops as if input had
        // ended.
        if (isOperationCancelled()) return -1;
        int c = super.read();
        if (c != -1) {
            count++;
            // Listeners are called on the reading thread for every successful read call, including
            // single-byte reads.
            notifyListeners(getProgress());
        }
        return c;
    }

    /**
     * Reads <code>len</code> bytes into <code>b</code>, starting at <code>off</code>.
     * Reading stops immediately, if the operation has been cancelled.
     *
     * @param b	   destination byte array
     * @param off  offset in b at which to start storing bytes
     * @param len  maximum number of bytes to be read into b
     * @return the total number of bytes read into the buffer or -1, if the
     *		   operation has been cancelled.
     * @throws IOException ...
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (isOperationCancelled()) return -1;
        int readCount = super.read(b, off, len);
        if (readCount != -1) {
            count += readCount;
            notifyListeners(getProgress());
        }
        return readCount;
    }

    /**
     * @param n number of bytes to skip
     * @throws IOException ...
     * @return number of skipped bytes
     */
    public long skip(long n) throws IOException {
        // discard bytes
        long skipCount = super.skip(n);
        if (skipCount != -1) {
            count += skipCount;
            notifyListeners(getProgress());
        }
        return skipCount;
    }

    /**
     * count grows on every read, so bytes read again after a reset would be counted twice.
     */
    public boolean markSupported() { return false; }

    private float getProgress() {
        // For example, 250 of 1000 bytes gives 0.25. A total that is too small pushes the value
        // past 1.
        return (float) count / (float) total;
    }

}
