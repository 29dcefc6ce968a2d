/*
 * Maps each supported locale to its word for "and", looked up through a map that is built on first
 * use. Lookup needs an exact Locale match, so a locale that carries a country, such as en_US,
 * finds no entry and gets null.
 */
package com.fenrerix.core.lang;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum And {
    ENGLISH("and", Locale.ENGLISH),
    SPANISH("y", new Locale("es")),
    FRENCH("et", Locale.FRENCH),
    GERMAN("und", Locale.GERMAN),
    ITALIAN("ed", Locale.ITALIAN),
    DUTCH("en", new Locale("nl")),
    DANISH("og", new Locale("da")),
    FINNISH("ja", new Locale("fi")),
    SWEDISH("och", new Locale("sv")),
    NORWEGIAN("og", new Locale("no")),
    TURKISH("ve", new Locale("tr")),
    PORTUGUESE("e", new Locale("pt"));

    private String word;
    private Locale locale;

    private And(final String word, final Locale locale) {
        this.word = word;
        this.locale = locale;
    }

    public final String getAnd() {
        return word;
    }

    /**
     * Filled on the first getAnd(Locale) call. The method is synchronized, so one thread builds
     * the map and no caller reads it half built.
     */
    private static Map<Locale, And> andsByLocale = new HashMap<Locale, And>();
    public static synchronized And getAnd(final Locale locale) {
        if (andsByLocale.isEmpty()) {
            for (final And and : And.values()) {
                andsByLocale.put(and.locale, and);
            }
        }
        return andsByLocale.get(locale);
    }

}
