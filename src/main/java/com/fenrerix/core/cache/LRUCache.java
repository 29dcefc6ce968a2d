/*
 * Holds recently used entries in memory, up to maxSize, in front of an optional next cache. The
 * map keeps access order, so every get or put moves its key to the end. After each insert,
 * removeEldestEntry drops the least recently used key, and unless write-through is on, the dropped
 * data is put into the next cache. Misses, and entries whose data the garbage collector has
 * cleared, fall through to the next cache, and data found there is copied back in.
 */
package com.fenrerix.core.cache;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LRUCache.
 */
public class LRUCache implements Cache {

    private static final Logger logger = LoggerFactory.getLogger(LRUCache.class);

    private int maxSize;
    private Cache nextCache;
    private boolean writeThrough;

    /**
     * Access order (the true argument) is what makes eviction least-recently-used rather than
     * insertion order.
     */
    private Map<URL, Entry> entries = new LinkedHashMap<URL, Entry>(16, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry eldest) {
            // With the default maxSize of 100, the 101st distinct URL evicts the entry touched
            // longest ago.
            boolean result = size() > maxSize;
            // In write-through mode the next cache already got the data at put time, so nothing is
            // moved; data cleared by the garbage collector is simply lost.
            if (!writeThrough && result && nextCache != null) {
                try {
                    if (logger.isDebugEnabled()) logger.debug("Moving " + eldest.getKey() + " to next cache ("+nextCache+")");
                    if (((LRUCache.Entry)eldest.getValue()).getData() != null) nextCache.put((URL)eldest.getKey(), ((LRUCache.Entry)eldest.getValue()).getData());
                } catch (IOException e) {
                    logger.error(e.toString(), e);
                }
            }
            return result;
        }
    };

    public LRUCache(final int maxSize) {
        this.maxSize = maxSize;
    }

    public LRUCache() {
        this(100);
    }

    public boolean isWriteThrough() {
        return writeThrough;
    }

    public void setWriteThrough(boolean writeThrough) {
        this.writeThrough = writeThrough;
    }

    public Cache getNextCache() {
        return nextCache;
    }

    public void setNextCache(final Cache nextCache) {
        this.nextCache = nextCache;
    }

    public synchronized boolean isCached(final URL url, final long maxAge) throws IOException {
        Entry entry = entries.get(url);
        // An expired entry is removed without being passed to the next cache, and the next cache
        // is not consulted, even if it holds a fresher copy.
        if (entry != null && (maxAge >= 0 && (System.currentTimeMillis() - entry.getTimestamp()) > maxAge)) {
            entries.remove(url); // entry expired; remove silently
            // return false and do not check next cache!
            return false;
        }
        byte[] data = entry == null ? null : entry.getData();
        if (data != null) {
            return true;
        } else if (nextCache != null) {
            return nextCache.isCached(url, maxAge);
        }
        return false;
    }

    /**
     * Only the next cache is pruned; in-memory entries are left as they are, whatever their age.
     */
    public void clear(final long maxAge) {
        if (nextCache != null) nextCache.clear(maxAge);
    }

    public synchronized void clear() {
        entries.clear();
        if (nextCache != null) nextCache.clear();
    }

    public synchronized byte[] get(final URL url, final long maxAge) throws IOException {
        Entry entry = entries.get(url);
        if (entry != null && (maxAge >= 0 && (System.currentTimeMillis() - entry.getTimestamp()) > maxAge)) {
            entries.remove(url); // entry expired; remove silently
            if (logger.isDebugEnabled()) logger.debug("Miss for " + url + " [expired]");
            // return null and do not check next cache!
            return null;
        }
        byte[] data = entry == null ? null : entry.getData();
        if (logger.isDebugEnabled()) {
            if (data == null)
                logger.debug("Miss for " + url + " [not found]");
            else
                logger.debug("Hit for " + url);
        }
        if (data == null && nextCache != null) {
            data = nextCache.get(url, maxAge);
            // The copy gets a new timestamp, so its age here restarts, and inserting it can evict
            // the eldest entry into the next cache.
            if (data != null) {
                // keep the data from the next cache in this cache as well
                entries.put(url, new Entry(data));
            }
        }
        return data;
    }


    public synchronized void put(final URL url, final byte[] data) throws IOException {
        if (data == null) {
            // remove entry
            entries.remove(url);
        } else {
            entries.put(url, new Entry(data));
        }
        if (writeThrough && nextCache != null) {
            nextCache.put(url, data);
        }
    }

    private static class Entry {
        private long timestamp = System.currentTimeMillis();
        /**
         * Soft reference: under memory pressure the bytes may be cleared, after which getData
         * returns null and lookups behave as a miss.
         */
        private SoftReference<byte[]> data;

        public Entry(final byte[] data) {
            this.data = new SoftReference<byte[]>(data);
        }

        public final long getTimestamp() {
            return timestamp;
        }

        public final byte[] getData() {
            return data.get();
        }

    }
}
