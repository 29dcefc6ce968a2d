package com.fenrerix.core;

import java.util.regex.Pattern;

/**
 * Matcher
 */
public interface Matcher<T, M> {
    /**
     * Returns <tt>true</tt> if the item matches the patterns.
     *
     * @param item item
     * @param patterns array of (regular expression) patterns
     * @param results results
     * @return true, if the item matches the patterns, false otherwise
     */
    public boolean match(T item, Pattern[] patterns, M results);
}
