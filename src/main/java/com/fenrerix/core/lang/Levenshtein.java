package com.fenrerix.core.lang;

import org.jetbrains.annotations.NotNull;

/**
 * Levenshtein distance calculator.
 */
public class Levenshtein {

    /**
     * Distance scaled to 0..1 by the longer length; for example, "kitten" vs "sitting" is 3/7,
     * about 0.43. Null against non-null counts as 1.
     */
    public static float normDistance(final String a, final String b) {
        if (a == null && b == null) return 0;
        if (a == null || b == null) return 1;
        // Must come before the division, which would be 0/0 and give NaN for two empty strings.
        if (a.isEmpty() && b.isEmpty()) return 0;
        return (float) distance(a, b)/Math.max(a.length(), b.length());
    }

    /**
     * Calculates the "Levenshtein distance" for the two specified strings.
     * 
     * @param a first string
     * @param b second string
     * @return Levenshtein distance (the string length difference, if one of the strings is empty)
     */
    @SuppressWarnings("IfMayBeConditional")
    public static int distance(@NotNull String a, @NotNull String b) {
        final int aLength = a.length();
        final int bLength = b.length();
        // An empty string needs one insertion per char of the other.
        if(aLength == 0) return bLength;
        if(bLength == 0) return aLength;
        // Holds (aLength+1)*(bLength+1) ints, so memory grows with the product of the lengths.
        final int[][] distances = new int[aLength + 1][bLength + 1];
        // First column and first row: turning a prefix into the empty string, or back, costs its
        // length.
        for(int i = 0; i <= aLength; ++i) {
            distances[i][0] = i;
        }
        for(int j = 0; j <= bLength; ++j) {
            distances[0][j] = j;
        }
        for(int i = 1; i <= aLength; ++i) {
            // Compares UTF-16 chars, so a surrogate pair counts as two characters.
            final char ca = a.charAt(i-1);
            for(int j = 1; j <= bLength; ++j) {
                final char cb = b.charAt(j-1);
                final int cost;
                if (ca == cb) {
                    cost = 0;
                } else {
                    cost = 1;
                }
                // Deletion from a, insertion into a, or substitution, which keeps a matching char.
                final int deletion = distances[i-1][j]+1;
                final int insertion = distances[i][j-1]+1;
                final int substitution = distances[i-1][j-1]+cost;
                int min = deletion;
                if (insertion < min) {
                    min = insertion;
                }
                if (substitution < min) {
                    min = substitution;
                }

                distances[i][j] = min;
            }
        }
        return distances[aLength][bLength];
    }
}
