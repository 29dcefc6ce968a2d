/*
 * Lists the definite articles of six languages and serves them by locale. Each constant also
 * stores every article's length plus one, so a caller can test a length difference against a set
 * instead of scanning the strings. getArticles builds its locale map on first use and returns null
 * for any locale without an exact match, including one with a country.
 */
package com.fenrerix.core.lang;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * DefiniteArticles.
 */
public enum DefiniteArticles implements Articles {

    ENGLISH(new String[] {"the"}, Locale.ENGLISH),
    GERMAN(new String[] {"der", "die", "das"}, Locale.GERMAN),
    SPANISH(new String[] {"el", "la", "lo", "los", "las"}, new Locale("es")),
    FRENCH(new String[] {"le", "la", "les"}, Locale.FRENCH),
    ITALIAN(new String[] {"lo", "gli", "il", "la"}, Locale.ITALIAN),
    PORTUGUESE(new String[] {"o", "a", "os", "as"}, new Locale("pt"));

    private String[] articleStrings;
    /**
     * Holds each article's length plus one. German "der", "die" and "das" all give 4, so GERMAN
     * stores the single value 4.
     */
    private Set<Integer> lengthDiffs = new HashSet<Integer>();
    private Locale locale;

    private DefiniteArticles(final String[] articleStrings, final Locale locale) {
        this.articleStrings = articleStrings;
        this.locale = locale;
        for (final String string : articleStrings) {
            lengthDiffs.add(string.length()+1);
        }
    }

    private static Map<Locale, DefiniteArticles> articlesByLocale = new HashMap<Locale, DefiniteArticles>();
    /**
     * Synchronized so the first caller fills the map completely before any other call reads it.
     */
    public static synchronized Articles getArticles(final Locale locale) {
        if (articlesByLocale.isEmpty()) {
            for (final DefiniteArticles articles : DefiniteArticles.values()) {
                articlesByLocale.put(articles.locale, articles);
            }
        }
        return articlesByLocale.get(locale);
    }

    @Override
    public final boolean isLengthDiffPossibleNumber(final Integer lengthDiff) {
        return lengthDiffs.contains(lengthDiff);
    }

    @Override
    public final String[] getArticleStrings() {
        // Returns the constant's own array, which every caller shares, so it must not be modified.
        return articleStrings;
    }

    @Override
    public final Locale getLocale() {
        return locale;
    }
}
