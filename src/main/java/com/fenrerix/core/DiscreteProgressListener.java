package com.fenrerix.core;

/**
 * DiscreteProgressListener
 */
public interface DiscreteProgressListener {

    /**
     * Must be invoked when the length of the operation is known:
     * <p/>
     * <code>progress(current, of total)</code>
     *
     * @param source  task to which the listener listens
     * @param progressed how much progress has been performed
     * @param of    how much progress there is to make
     */
    public void progress(Object source, final int progressed, final int of);

    /**
     * Must be invoked when the length of the operation is unknown:
     * <p/>
     * <code>progress(count)</code>
     *
     * @param source  task to which the listener listens
     * @param progressed how much progress has been performed
     */
    public void progress(Object source, final int progressed);

}
