/*
 * Resolves three-letter ISO language codes to Locales and returns language lists sorted by display
 * name. A static block builds the code map and a master array of every ISO language once, when the
 * class loads. The list methods then sort clones for the requested display locale.
 * DisplayLanguageComparator orders locales by their language name in that locale.
 */
package com.fenrerix.core.lang;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Languages.
 */
public final class Languages {

    private final static Logger logger = LoggerFactory.getLogger(Languages.class);

    private final static Map<String, Locale> localesByIso3 = new HashMap<String, Locale>();
    private final static Locale[] isoLocales = new Locale[Locale.getISOLanguages().length];

    static {
        // Each two-letter ISO language becomes a language-only Locale in isoLocales. It is also
        // stored in localesByIso3 under its three-letter code. A language without a three-letter
        // form is logged and left out of the map, but it stays in the array. The array is then
        // sorted by US-English name.
        final String[] languages = Locale.getISOLanguages();
        for (int i=0; i<languages.length; i++) {
            final Locale locale = new Locale(languages[i]);
            isoLocales[i] = locale;
            try {
                final String iso3Language = locale.getISO3Language();
                localesByIso3.put(iso3Language, locale);
            } catch (final MissingResourceException e) {
                logger.error(e.toString(), e);
            }
        }
        Arrays.sort(isoLocales, new DisplayLanguageComparator());
    }

    private final static Locale[] standardLocales = new Locale[] {Locale.CHINESE, Locale.ENGLISH, Locale.FRENCH, Locale.GERMAN, Locale.ITALIAN, Locale.JAPANESE, Locale.KOREAN, new Locale("es")};

    private Languages() {
        // this is merely a util class
    }

    /**
     * Falls back to returning the input unchanged when no locale matches, including for null.
     */
    public static String getDisplayLanguage(final String language, final Locale displayLocale) {
        final Locale locale = getLocale(language);
        if (locale != null)
            return locale.getDisplayLanguage(displayLocale);
        else
            return language;
    }

    /**
     * Only three-letter codes match, after lower-casing: "DEU" finds German, while "de" returns
     * null.
     */
    public static Locale getLocale(final String isoCode) {
        if (isoCode == null) return null;
        return localesByIso3.get(isoCode.toLowerCase());
    }

    public static Locale[] getLanguageLocales(final Locale displayLocale) {
        // Sorting a clone leaves the shared isoLocales array in its load-time order.
        final Locale[] locales = isoLocales.clone();
        Arrays.sort(locales, new DisplayLanguageComparator(displayLocale));
        return locales;
    }

    public static Locale[] getStandardLanguageLocales(final Locale displayLocale) {
        final Locale[] locales = standardLocales.clone();
        Arrays.sort(locales, new DisplayLanguageComparator(displayLocale));
        return locales;
    }

    public static class DisplayLanguageComparator implements Comparator<Locale> {

        private Locale locale = null;

        public DisplayLanguageComparator() {
            this(Locale.US);
        }

        public DisplayLanguageComparator(final Locale locale) {
            this.locale = locale;
            // A null display locale falls back to US, so compare never passes null to
            // getDisplayLanguage.
            if (locale == null) this.locale = Locale.US;
        }

        @Override
        public int compare(final Locale locale1, final Locale locale2) {
            // Uses plain String ordering, not a Collator, so accented initials sort after 'z'. For
            // example, "Éwé" comes after "Zulu".
            return locale1.getDisplayLanguage(locale).compareTo(locale2.getDisplayLanguage(locale));
        }

    }


}
