/*
 * Checks the language helpers with fixed inputs: Snowball stemmers with their Porter fallback,
 * term frequencies over stemmed words, per-locale article and "and" tables, language display
 * names, Levenshtein distance and the look-alike letter normaliser.
 */
package com.fenrerix.core.lang;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LangTest {

    @Test
    void stemsByLanguageWithPorterFallback() {
        assertEquals("run", SnowballStemmer.create(Locale.ENGLISH).stem("running"));
        // Lowercased first; the German stemmer maps "häuser" to "haus".
        assertEquals("haus", SnowballStemmer.create(Locale.GERMAN).stem("Häuser".toLowerCase()));
        // Japanese has no Snowball stemmer: Porter takes over.
        assertEquals("connect", SnowballStemmer.create(Locale.JAPANESE).stem("connections"));
        final Stemmer[] all = SnowballStemmer.allStemmers();
        // Sixteen stemmers, and the last one stems "connections" to "connect" as the fallback
        // does.
        assertEquals(16, all.length);
        assertEquals("connect", all[all.length - 1].stem("connections"));
    }

    @Test
    void termFrequenciesCountStemmedWords() {
        // "cats" and "cat" both stem to "cat", so it takes 2 of the 3 words, with punctuation
        // dropped.
        final Map<String, TermFrequency> tf = TermFrequency.getTermFrequencies("cats, cat! dog", SnowballStemmer.create(Locale.ENGLISH));
        assertEquals(2f / 3, tf.get("cat").getFrequency(), 1e-6);
        assertEquals(1f / 3, tf.get("dog").getFrequency(), 1e-6);
        // Empty text gives an empty map even with a null stemmer.
        assertTrue(TermFrequency.getTermFrequencies("", null).isEmpty());
        assertThrows(IllegalArgumentException.class, () -> new TermFrequency("x", 0));
    }

    @Test
    void articlesAndAnd() {
        final Articles de = DefiniteArticles.getArticles(Locale.GERMAN);
        assertArrayEquals(new String[] {"der", "die", "das"}, de.getArticleStrings());
        assertTrue(de.isLengthDiffPossibleNumber(4));
        assertFalse(de.isLengthDiffPossibleNumber(3));
        assertTrue(IndefiniteArticles.getArticles(Locale.ENGLISH).isLengthDiffPossibleNumber(2));
        // A locale with a country gives null here, as it does for And below.
        assertNull(DefiniteArticles.getArticles(Locale.US));
        assertEquals("und", And.getAnd(Locale.GERMAN).getAnd());
        assertNull(And.getAnd(Locale.US));
    }

    @Test
    void languageNames() {
        // Three-letter codes match in any case; an unknown code comes back as given.
        assertEquals("German", Languages.getDisplayLanguage("DEU", Locale.ENGLISH));
        assertEquals("Deutsch", Languages.getDisplayLanguage("deu", Locale.GERMAN));
        assertEquals("xx", Languages.getDisplayLanguage("xx", Locale.ENGLISH));
        final Locale[] standard = Languages.getStandardLanguageLocales(Locale.ENGLISH);
        // The standard list for English starts with Chinese and ends with Spanish.
        assertEquals(Locale.CHINESE, standard[0]);
        assertEquals(new Locale("es"), standard[standard.length - 1]);
    }

    @Test
    void levenshtein() {
        assertEquals(3, Levenshtein.distance("kitten", "sitting"));
        assertEquals(4, Levenshtein.distance("", "abcd"));
        // Three edits over the longer length of 7 give 3/7; two empty strings give 0 and null
        // against "a" gives 1.
        assertEquals(3f / 7, Levenshtein.normDistance("kitten", "sitting"), 1e-6);
        assertEquals(0f, Levenshtein.normDistance("", ""));
        assertEquals(1f, Levenshtein.normDistance(null, "a"));
    }

    @Test
    void lookAlikeLettersNormalised() {
        // Cyrillic а and о inside Latin text
        assertEquals("paypal.com", WesternTextNormalizer.normalizeIfWestern("p\u0430yp\u0430l.c\u043em"));
        // Text that is mostly non-Latin is returned as the same instance, not a copy.
        final String russian = "\u043f\u0440\u0438\u0432\u0435\u0442";
        assertSame(russian, WesternTextNormalizer.normalizeIfWestern(russian));
        // Digits alone do not count as mostly Western.
        assertFalse(WesternTextNormalizer.isMostlyWestern("123"));
        final String plain = "plain";
        // Text with nothing to map is returned as the same instance.
        assertSame(plain, WesternTextNormalizer.normalize(plain));
    }
}
