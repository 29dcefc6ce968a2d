/*
 * Lists the indefinite articles of six languages, keyed by locale the same way as the definite
 * table. Each constant turns its articles into a set of lengths plus one for quick length checks.
 * getArticles fills a private map on its first call and returns null when the locale does not
 * match a constant exactly.
 */
package com.fenrerix.core.lang;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public enum IndefiniteArticles implements Articles {

    ENGLISH(new String[] {"a", "an"}, Locale.ENGLISH),
    GERMAN(new String[] {"ein", "einer", "eine"}, Locale.GERMAN),
    SPANISH(new String[] {"un", "unos", "una", "unas"}, new Locale("es")),
    FRENCH(new String[] {"un", "une", "des"}, Locale.FRENCH),
    ITALIAN(new String[] {"uno", "un", "una", "una"}, Locale.ITALIAN),
    PORTUGUESE(new String[] {"um", "uns", "uma", "umas"}, new Locale("pt"));

    private String[] articleStrings;
    /**
     * English "a" gives 2 and "an" gives 3. Italian lists "una" twice, but the set still holds 4
     * only once.
     */
    private Set<Integer> lengthDiffs = new HashSet<Integer>();
    private Locale locale;

    private IndefiniteArticles(final String[] articleStrings, final Locale locale) {
        this.articleStrings = articleStrings;
        this.locale = locale;
        for (final String string : articleStrings) {
            lengthDiffs.add(string.length()+1);
        }
    }

    private static Map<Locale, IndefiniteArticles> articlesByLocale = new HashMap<Locale, IndefiniteArticles>();
    public static synchronized Articles getArticles(final Locale locale) {
        if (articlesByLocale.isEmpty()) {
            for (final IndefiniteArticles articles : IndefiniteArticles.values()) {
                articlesByLocale.put(articles.locale, articles);
            }
        }
        return articlesByLocale.get(locale);
    }

    @Override
    public final boolean isLengthDiffPossibleNumber(final Integer lengthDiff) {
        // The set compares boxed values with equals, so a null argument yields false rather than
        // an exception.
        return lengthDiffs.contains(lengthDiff);
    }

    @Override
    public final String[] getArticleStrings() {
        return articleStrings;
    }

    @Override
    public final Locale getLocale() {
        return locale;
    }
}
