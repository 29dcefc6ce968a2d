package com.fenrerix.core.lang;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for normalizing western text where mixed scripts may have crept in.
 * For example: Latin <b>a</b> (U+0061) and Cyrillic <b>а</b> (U+0430) look like the same, but represent
 * different characters.
 */
public final class WesternTextNormalizer {

    /**
     * Keys are decimal code points, e.g. 1072 is U+0430 as in the class comment. Every replacement
     * is a single BMP char.
     */
    private static final Map<Integer, Character> CHAR_MAP = new HashMap<>();

    static {
        // lower case
        CHAR_MAP.put(1072, 'a');   // а
        CHAR_MAP.put(1089, 'c');   // с
        CHAR_MAP.put(1281, 'd');   // ԁ
        CHAR_MAP.put(1077, 'e');   // е
        CHAR_MAP.put(1211, 'h');   // һ
        CHAR_MAP.put(1110, 'i');   // і
        CHAR_MAP.put(1112, 'j');   // ј
        CHAR_MAP.put(1231, 'l');   // ӏ
        CHAR_MAP.put(1086, 'o');   // о
        CHAR_MAP.put(1088, 'p');   // р
        CHAR_MAP.put(1109, 's');   // ѕ
        CHAR_MAP.put(1093, 'x');   // х
        CHAR_MAP.put(1091, 'y');   // у

        // upper case
        CHAR_MAP.put(1040, 'A');   // А
        CHAR_MAP.put(1042, 'B');   // В
        CHAR_MAP.put(1057, 'C');   // С
        CHAR_MAP.put(1280, 'D');   // Ԁ
        CHAR_MAP.put(1045, 'E');   // Е
        CHAR_MAP.put(1053, 'H');   // Н
        CHAR_MAP.put(1030, 'I');   // І
        CHAR_MAP.put(1050, 'K');   // К
        CHAR_MAP.put(1052, 'M');   // М
        CHAR_MAP.put(1054, 'O');   // О
        CHAR_MAP.put(1056, 'P');   // Р
        CHAR_MAP.put(1029, 'S');   // Ѕ
        CHAR_MAP.put(1058, 'T');   // Т
        CHAR_MAP.put(1061, 'X');   // Х
        CHAR_MAP.put(1059, 'Y');   // У

        // Greek to Latin
        CHAR_MAP.put(913, 'A');    // Α -> A
        CHAR_MAP.put(914, 'B');    // Β -> B
        CHAR_MAP.put(917, 'E');    // Ε -> E
        CHAR_MAP.put(918, 'Z');    // Ζ -> Z
        CHAR_MAP.put(919, 'H');    // Η -> H
        CHAR_MAP.put(921, 'I');    // Ι -> I
        CHAR_MAP.put(922, 'K');    // Κ -> K
        CHAR_MAP.put(924, 'M');    // Μ -> M
        CHAR_MAP.put(925, 'N');    // Ν -> N
        CHAR_MAP.put(927, 'O');    // Ο -> O
        CHAR_MAP.put(929, 'P');    // Ρ -> P
        CHAR_MAP.put(932, 'T');    // Τ -> T
        CHAR_MAP.put(933, 'Y');    // Υ -> Y
        CHAR_MAP.put(935, 'X');    // Χ -> X
        CHAR_MAP.put(953, 'i');    // ι -> i (small iota)
        CHAR_MAP.put(954, 'k');    // κ -> k
        CHAR_MAP.put(957, 'v');    // ν -> v
        CHAR_MAP.put(959, 'o');    // ο -> o
        CHAR_MAP.put(965, 'u');    // υ -> u
        CHAR_MAP.put(967, 'x');    // χ -> x

        // Armenian to Latin/ASCII
        CHAR_MAP.put(1382, 'q'); // զ -> q
        CHAR_MAP.put(1400, 'n'); // ո -> n
        CHAR_MAP.put(1405, 'u'); // ս -> u
        CHAR_MAP.put(1413, 'o'); // օ -> o
    }

    private WesternTextNormalizer() {
    }

    /**
     * Checks whether at least half of the letters in the text are Latin.
     *
     * @param input the input text.
     * @return {@code true} if at least half of the letters are Latin, {@code false} otherwise or for null/empty input.
     */
    public static boolean isMostlyWestern(final String input) {
        // Only letters count. For "Hello мир" 5 of the 8 letters are Latin, 5/8 = 0.625, so the
        // result is true. A text without letters, like "123", gives false.
        if (input == null || input.isEmpty()) return false;
        int nonWestern = 0;
        int letters = 0;
        // Iterates by code point so that supplementary letters are classified as one letter.
        for (int i = 0, len = input.length(); i < len; ) {
            final int codepoint = input.codePointAt(i);
            if (Character.isLetter(codepoint)) {
                ++letters;
                if (Character.UnicodeScript.of(codepoint) != Character.UnicodeScript.LATIN) {
                    ++nonWestern;
                }
            }
            i += Character.charCount(codepoint);
        }
        // letters counts all letters and nonWestern counts the non-Latin ones, so the difference
        // is the number of Latin letters.
        return letters > 0 && (float) (letters - nonWestern) / letters >= 0.5;
    }

    /**
     * Normalize the input text if the input text is mostly western.
     *
     * @param input the input text.
     * @return normalized text. If the input text is not mostly western, the input text is returned unchanged.
     */
    public static String normalizeIfWestern(final String input) {
        if (input == null) return null;
        if (isMostlyWestern(input)) {
            return normalize(input);
        } else {
            return input;
        }
    }

    /**
     * Normalize the input text to remove mixed scripts.
     *
     * @param input the input text.
     * @return normalized text.
     */
    public static String normalize(final String input) {
        if (input == null) return null;
        boolean touched = false;
        final StringBuilder sb = new StringBuilder(input.length());
        // Since each mapped code point becomes one char, the output is never longer than the
        // input.
        for (int i = 0, len = input.length(); i < len; ) {
            int codepoint = input.codePointAt(i);
            Character replacement = CHAR_MAP.get(codepoint);
            if (replacement != null) {
                sb.append(replacement.charValue());
                touched = true;
            } else {
                sb.appendCodePoint(codepoint);
            }
            i += Character.charCount(codepoint);
        }
        // Returns the same instance when nothing was replaced.
        return touched ? sb.toString() : input;
    }
}
