/*
 * Orders values by a chain of comparators, each later one breaking ties left by the earlier ones.
 */
package com.fenrerix.core.util;

import java.util.Comparator;
import java.util.List;

public class MultiComparator<T> implements Comparator<T> {
    private final Comparator<T>[] comparators;

    public MultiComparator(List<Comparator<T>> comparators) {
        this(comparators.toArray(new Comparator[comparators.size()]));
    }

    public MultiComparator(Comparator<T>... comparators) {
        this.comparators = comparators;
    }

    /**
     * Returns the first non-zero result in array order, so later comparators never run; an empty
     * chain ranks every pair equal.
     */
    public int compare(T t1, T t2) {
        for (Comparator<T> comparator : comparators) {
            int comparison;
            if ((comparison = comparator.compare(t1, t2)) != 0)
                return comparison;
        }
        return 0;
    }

}
