package com.fenrerix.core.lang;

import com.fenrerix.core.NativeLibraryLoader;
import com.fenrerix.core.macos.MacOSIntegration;

/**
 * {@link SpellChecker} for macOS backed by the native spell checker.
 *
 */
public class SpellCheckerMacOS extends SpellChecker {

    static {
        // Must run before any native method in this class is called.
        NativeLibraryLoader.loadLibrary("core", MacOSIntegration.class);
    }

    @Override
    public Range check(final String str, final int startIndex, final String language) {
        if (str == null) throw new NullPointerException();
        if (startIndex < 0) throw new IllegalArgumentException("startIndex must be >= 0");
        if (startIndex >= str.length()) throw new IllegalArgumentException("startIndex must be < string length");
        final int[] misspelledWord = nativeCheck(str, startIndex, language);
        // Discard results that lie outside the checked string.
        if (misspelledWord == null || misspelledWord[0] < 0 || misspelledWord[0] + misspelledWord[1] > str.length()) {
            return null;
        }
        // create range;
        return new Range(misspelledWord[0], misspelledWord[1]);
    }

    @Override
    public String[] guesses(final String str, final Range range, final String language) {
        if (str == null) throw new NullPointerException();
        if (range != null && str.length() < range.getLocation() + range.getLength())
            throw new IllegalArgumentException("Range greater than string. String: " + str + ", " + range);
        // A null range asks for guesses on the whole string.
        return range == null ? nativeGuesses(str, 0, str.length(), language) : nativeGuesses(str, range.getLocation(), range.getLength(), language);
    }

    // ------------------------------------------------
    // Apple Specific
    // ------------------------------------------------

    /**
     * Checks the spelling using the native spell checker.
     *
     * @param str the string to check; the string should be a UTF-8 compatible String
     * @param fromIndex start location; may not be less than 0 and may not be greater or equal to str length
     * @param language  language to check
     * @return an int array with location and length of the misspelled word or null if there is no misspelled word.
     */
    private static synchronized native int[] nativeCheck(String str, int fromIndex, String language);

    /**
     * Gets spelling guesses from the native spell checker.
     *
     * @param str the string to check; the string should be a UTF-8 compatible String
     * @param wordLocation location of the (mis)spelled word
     * @param wordLength   length of the (mis)spelled word
     * @param language     language to check
     * @return array of guesses; an empty array, if there are no guesses
     */
    private static synchronized native String[] nativeGuesses(String str, int wordLocation, int wordLength, String language);
}
