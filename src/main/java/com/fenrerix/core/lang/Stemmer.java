package com.fenrerix.core.lang;

/**
 * Stemmer interface.
 */
public interface Stemmer {

    /**
     * Returns the base form of the word <code>str</code>.
     *
     * @param str word
     * @return base form
     */
    String stem(String str);
}
