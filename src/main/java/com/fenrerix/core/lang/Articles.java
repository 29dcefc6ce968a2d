/*
 * Common view over the definite and indefinite article tables of one locale.
 */
package com.fenrerix.core.lang;

import java.util.Locale;

public interface Articles {

    boolean isLengthDiffPossibleNumber(Integer lengthDiff);
    String[] getArticleStrings();
    Locale getLocale();

}
