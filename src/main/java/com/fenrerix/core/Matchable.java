package com.fenrerix.core;

import java.util.regex.Pattern;

/**
 * Matchable
 */
public interface Matchable<M> {
    /**
     * Returns <tt>true</tt> if this item matches the patterns.
     *
     * @param patterns array of (regular expression) patterns
     * @param results results
     * @return true, if the item matches the patterns, false otherwise
     */
    public boolean matches(Pattern[] patterns, M results);
}
