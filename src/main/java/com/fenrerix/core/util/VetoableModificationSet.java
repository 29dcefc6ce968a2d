/*
 * A set whose add and remove consult the overridable isAddable and isRemovable hooks before
 * changing its contents, returning false when either hook refuses. addAll, clear and iterator
 * removal go through the same checks. internalAdd and internalAddAll let subclasses insert
 * elements without the veto.
 */
package com.fenrerix.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.stream.Collectors;

/**
 * Base class for sets where adding or removing an element may be vetoed.
 *
 * @param <T> type of objects contained in this set
 */
public abstract class VetoableModificationSet<T> extends HashSet<T> {

    protected boolean internalAdd(T element) {
        return super.add(element);
    }

    protected boolean internalAddAll(Collection<? extends T> c) {
        boolean modified = false;
        for (T t : c) {
            if (internalAdd(t)) modified = true;
        }
        return modified;
    }

    public Iterator<T> iterator() {
        final Iterator<T> delegate = super.iterator();
        // Iterator remove silently leaves the element in place when isRemovable refuses it, and
        // after a removal it clears the remembered element.
        return new Iterator<T>() {

            private T lastReturned;

            public boolean hasNext() {
                return delegate.hasNext();
            }

            public T next() {
                lastReturned = delegate.next();
                return lastReturned;
            }

            public void remove() {
                if (isRemovable(lastReturned)) {
                    delegate.remove();
                    lastReturned = null;
                }
            }
        };
    }

    @Override
    public boolean add(T element) {
        if (isAddable(element)) {
            super.add(element);
            return true;
        }
        return false;
    }

    @Override
    public boolean remove(Object o) {
        if (isRemovable(o)) {
            super.remove(o);
            return true;
        }
        return false;
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        // Collecting into a set gives every element an add attempt before the check, and the
        // result is true if any add succeeded.
        return c.stream().map(this::add).collect(Collectors.toSet()).contains(Boolean.TRUE);
    }

    @Override
    public void clear() {
        // Each element is offered to remove first, so subclass veto or removal logic runs per
        // element before super.clear empties the set.
        new ArrayList<>(this).forEach(this::remove);
        super.clear();
    }

    /**
     * By default only elements not already present may be added, so add returns false for a
     * duplicate, as HashSet does.
     */
    protected boolean isAddable(T element) {
        if (!super.contains(element)) {
            return true;
        }
        return false;
    }

    protected boolean isRemovable(Object o) {
        return super.contains(o);
    }

    public String toString() {
        return getClass().getSimpleName() + "-" + super.toString();
    }
}
