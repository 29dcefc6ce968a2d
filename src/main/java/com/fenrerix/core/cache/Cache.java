package com.fenrerix.core.cache;

import java.io.IOException;
import java.net.URL;

/**
 * Cache.
 */
public interface Cache {

    /**
     * Special maxAge value that ignores the entry's age.
     */
    public static final long IGNORE_AGE = -1L;

    /**
     * Return the contents associated with this URL. If the cache does not contain the data or data is older than
     * maxAge, <code>null</code> is returned.
     *
     * @param url URL
     * @param maxAge maximum number of milliseconds, the cached information is valid
     * @return data byte array or <code>null</code>
     * @throws IOException in case of I/O trouble
     */
    byte[] get(final URL url, final long maxAge) throws IOException;

    /**
     * Store data at URL in cache. If data is null, the entry for the URL is removed.
     *
     * @param url URL
     * @param data data byte array, may be <code>null</code>
     * @throws IOException in case of I/O trouble
     */
    void put(final URL url, final byte[] data) throws IOException;

    /**
     * Return the "next" cache.
     * If this cache does not have an entry for data requested by a call to
     * <code>get(url, maxAge)</code>, the "next" cache is asked. If
     * the "next" cache does return an entry, it is used by this
     * cache to return.<p/>
     * <p/>
     * Changes are not propagated to the "next" cache directly. For example, if an
     * entry is added to this cache via a call to <code>put(url, data)</code>,
     * the change ist <em>not</em> propagated to next cache, unless
     * <code>isWriteThrough()</code> is true.
     * If the new entry is evicted from the cache, it will be
     * put into the "next" cache. If the "next" cache is null, the
     * data is lost silently.
     * <p/>
     * If you want changes propagated immediately, see
     * <code>setWriteThrough(boolean writeThrough)</code>.
     *
     * @return next cache, could be null
     */
    Cache getNextCache();

    /**
     * Set the "next" cache.
     *
     * @see {@link #getNextCache()}
     *
     * @param nextCache new next cache. This can be null, if none. Switch
     *                  into write-through mode by calling <code>setWriteThrough(true);</code>.
     */
    void setNextCache(final Cache nextCache);

    /**
     * Is an entry in cache for this url and has it not expired?
     *
     * @param url URL to request
     * @param maxAge maximum number of milliseconds, the cached information is valid
     * @return <code>true</code>, if the entry is cached and not expired for maxAge
     * @throws IOException in case of I/O trouble
     */
    boolean isCached(final URL url, final long maxAge) throws IOException;

    /**
     * Delete entry's older than maxAge milliseconds.
     *
     * @param maxAge maximum number of milliseconds, an entry should stay in the cache
     */
    void clear(final long maxAge);

    /**
     * Delete all entries.
     */
    void clear();
}
