/*
 * Hands out one lock per resource key, creating it on first request and keeping it only through a
 * soft reference. A lock that no caller still references can therefore be reclaimed, and it is
 * recreated on the next request. Requests for equal keys share the same lock while any caller
 * still holds it.
 */
package com.fenrerix.core.util;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Utility class that returns a soft-reference <code>Lock</code> for a particular resource.
 */
public class ResourceLock<L extends Lock> {

    /**
     * Each get first drops entries whose lock was reclaimed, so the map keeps no keys for dead
     * locks.
     */
    final Map<Object, SoftReference<L>> lockMap = new HashMap<>() {
        @Override
        public SoftReference<L> get(final Object key) {
            // kill any invalid soft-references prior to this get
            final Iterator<SoftReference<L>> i = lockMap.values().iterator();
            while (i.hasNext()) {
                final SoftReference<L> lockSoftReference = i.next();
                if (lockSoftReference.get() == null) i.remove();
            }
            return super.get(key);
        }
    };

    /**
     * The lock is acquired outside getLock's monitor, so a caller waiting on a busy resource does
     * not stop others from getting their locks.
     */
    public L lock(Object resource) {
        final L lock = getLock(resource);
        lock.lock();
        return lock;
    }

    public synchronized L getLock(Object resource) {
        L lock;
        final SoftReference<L> lockSoftReference;
        if ((lockSoftReference = lockMap.get(resource)) != null) {
            lock = lockSoftReference.get();
            if (lock == null) {
                lock = createLock(resource);
                lockMap.put(resource, new SoftReference<>(lock));
            }
        } else {
            lock = createLock(resource);
            lockMap.put(resource, new SoftReference<L>(lock));
        }
        return lock;
    }

    /**
     * Subclasses may override this to supply another Lock type; the default cast assumes L accepts
     * a ReentrantLock.
     */
    protected L createLock(Object resource) {
        return (L)new ReentrantLock() {
            public String toString() {
                final Thread t = getOwner();
                return "ResourceLock@" + Integer.toHexString(this.hashCode()) + (t==null ? "[Unlocked," : "[Locked by " + t.getName() + ",") + "resource " + resource + "]";
            }
        };
    }

}
