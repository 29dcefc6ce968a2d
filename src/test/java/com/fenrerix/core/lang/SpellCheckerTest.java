/*
 * Runs the platform SpellChecker from getInstance against its dictionaries and expects the Linux
 * implementation. check returns the Range of the first misspelt word at or after the start index,
 * or null when there is none. guesses lists suggestions for that range, or for the whole text when
 * the range is null.
 */
package com.fenrerix.core.lang;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class SpellCheckerTest {

    private final SpellChecker checker = SpellChecker.getInstance();

    @Test
    void findsAndGuessesMisspelledWordOnLinux() {
        assertInstanceOf(SpellCheckerLinux.class, checker);
        final Range range = checker.check("I saw teh cat", 0, "en");
        assertEquals(6, range.getLocation());
        assertEquals(3, range.getLength());
        assertTrue(List.of(checker.guesses("I saw teh cat", range, "en")).contains("the"));
        // ISO-639-2 codes name the same dictionary.
        assertNull(checker.check("I saw the cat", 0, "eng"));
    }

    @Test
    void germanWordsInTheDictionaryEncoding() {
        // "ger" selects German too, and the ß and ö words are accepted.
        assertNull(checker.check("Die Straße ist schön", 0, "ger"));
        // "Strase" starts after "Die " at 4 and is 6 long.
        final Range range = checker.check("Die Strase ist schön", 0, "de");
        assertEquals(4, range.getLocation());
        assertEquals(6, range.getLength());
        assertTrue(List.of(checker.guesses("Strase", null, "de")).contains("Straße"));
    }

    @Test
    void startIndexAndUnknownLanguage() {
        // Start index 7 skips the first "teh" at 4, so the next one at 12 is found, and without it
        // there is none.
        final Range range = checker.check("cat teh dog teh", 7, "en");
        assertEquals(12, range.getLocation());
        assertNull(checker.check("cat teh dog", 7, "en"));
        // An unknown language gives null and no guesses rather than an exception.
        assertNull(checker.check("teh", 0, "xx"));
        assertEquals(0, checker.guesses("teh", null, "xx").length);
    }

    @Test
    void rejectsBadIndexAndRange() {
        // The start index must lie in [0, length): both -1 and 3 on "abc" are rejected.
        assertThrows(IllegalArgumentException.class, () -> checker.check("abc", -1, "en"));
        assertThrows(IllegalArgumentException.class, () -> checker.check("abc", 3, "en"));
        assertThrows(NullPointerException.class, () -> checker.check(null, 0, "en"));
        // A range running past the end is rejected with its location and length in the message.
        final IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> checker.guesses("abc", new Range(2, 5), "en"));
        assertTrue(e.getMessage().contains("location=2, length=5"), e.getMessage());
    }
}
