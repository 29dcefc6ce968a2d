/*
 * Defines the wrapping contract for the proxy handler, with one overload per result shape; the
 * handler picks the overload from the result's runtime type.
 */
package com.fenrerix.core.wrap;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * {@code WrapperFactory} is responsible for wrapping results from the source.
 */
public interface WrapperFactory <T> {
    public T wrap(final T target);
    public Iterable<T> wrap(final Iterable<T> target);
    public Iterator<T> wrap(final Iterator<T> target);
    public ListIterator<T> wrap(final ListIterator<T> target);
    public Collection<T> wrap(final Collection<T> target);
    public List<T> wrap(final List<T> target);
}
